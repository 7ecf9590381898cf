/*
 * Form item that draws its label and then a square box just right of the label, with a √ centred
 * in the box while checked; only the fire key changes its state.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

final class CheckItem
	extends FormItem
{
	private String text;
	private int normalColor;
	private int focusColor;
	protected boolean checked;
	protected int checkX;
	protected int checkY;
	
	CheckItem(String s) 
	{
		this.checked = false;
		
		this.text = s;
		this.focusColor = Config.highlightColor;
		this.normalColor = Config.normalColor;
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
		int boxSize = BaseScreen.barHeight / 2;
		
		// The box position is recomputed on every paint from the label width, so checkX and checkY
		// stay 0 until the first paint.
		this.checkX = this.bounds.left + 4 + Config.font.stringWidth(this.text);
		this.checkY = this.bounds.top + BaseScreen.barHeight / 4;
		
		Config.drawText(g, this.text, this.bounds.left + 2, this.bounds.top + Config.baseline, Graphics.TOP | Graphics.LEFT, Config.highlightColor, 0);
		if (this.selected) {
			Config.drawBox(g, this.checkX, this.checkY, boxSize, boxSize, this.focusColor);
		} else {
			Config.drawBox(g, this.checkX, this.checkY, boxSize, boxSize, this.normalColor);
		}
		
		if (this.checked) {
			g.setColor(Config.highlightColor);
			g.drawString("√", this.checkX + (boxSize - Config.font.stringWidth("√")) / 2, this.checkY + (boxSize - Config.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public final boolean handleKey(int key)
	{
		// Returns false for every other key so the caller can handle it.
		if (key == Config.keyFire) {
			this.checked = !this.checked;
			return true;
		}
		return false;
	}
}
