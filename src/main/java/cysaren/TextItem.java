package cysaren;

import javax.microedition.lcdui.Graphics;

final class TextItem extends Component {

	private String text;

	TextItem(String s, int size) {
		textField = new TextField(size);
		text = s;
	}

	/**
	 * The range is kept in the field's minValue and maxValue, which getMinValue and getMaxValue
	 * read back; inputFlags is set to 2 here and reset returns it to 1.
	 */
	public final void setRange(int minValue, int maxValue) {
		textField.inputFlags = 2;
		textField.minValue = minValue;
		textField.maxValue = maxValue;
	}

	public final void reset() {
		if (textField != null) {
			textField.inputFlags = 1;
		}
	}

	public final int getMinValue() {
		return textField.minValue;
	}

	public final int getMaxValue() {
		return textField.maxValue;
	}

	public final void setBounds(int x, int y, int totalW, int totalH) {
		// The item is inset 2 pixels from x, and the field below is drawn 3 pixels shorter than
		// the row.
		bounds.setBounds(x + 2, y, totalW - 2, totalH);
		// The field starts right after the label text.
		int textW = Config.font.stringWidth(text);
		textField.setBounds(bounds.left + textW + 2, y, bounds.right, totalH - 3);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		Config.drawText(g, text, bounds.left, bounds.top + Config.baseline, 20, Config.textColor, 0);
		textField.paint(g);
	}

	public final boolean handleKey(int keyCode) {
		return textField.handleKey(keyCode);
	}
}
