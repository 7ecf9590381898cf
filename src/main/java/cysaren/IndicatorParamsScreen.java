/*
 * Lets the user pick one of seven indicator types and edit its one to three integer parameters.
 * The constructor copies the first 30 values of Config.indicatorParams into paramValues, three
 * slots per type at typeIndex * 3. It builds one selector row plus three text rows, and
 * paramCounts decides how many text rows are painted, hit-tested and reachable by up/down. Edits
 * go into paramValues only. The left soft key or * copies them back to Config, saves, calls the
 * parent chart's resetIndicators and returns.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

public final class IndicatorParamsScreen
	extends BaseScreen
{
	/**
	 * Index into items of the focused row: 0 is the type selector, and 1 to 3 are the text fields.
	 */
	private int selectedIndex6;
	private String[] paramNames;
	private int[] paramCounts;
	
	private int[] paramValues;
	private FormItem[] items;
	private OptionSelector typeSelector;
	private TextItem param1Field;
	private TextItem param2Field;
	private TextItem param3Field;

	public IndicatorParamsScreen(BaseScreen owner, short indicatorType)
	{
		super(owner);
		/* begin 成员变量初始化 */
		this.selectedIndex6 = 0;
		this.paramNames = new String[] {
			"K线均线参数", //0
			"成交量均线参数", //1
			"MACD参数", //2
			"KDJ参数", //3
			"RSI参数", //4
			"WR参数", //5
			"VR参数" //6
		};
		this.paramCounts = new int[] {3, 2, 3, 3, 2, 1, 1};
		// Ten groups of three are allocated although only seven types exist; the copy loop below
		// needs Config.indicatorParams to hold at least 30 entries.
		this.paramValues = new int[10 * 3];
		this.items = null;
		this.typeSelector = null;
		this.param1Field = null;
		this.param2Field = null;
		this.param3Field = null;
		/* end 成员变量初始化 */
		
		int i, y, selectedType;
		
		for (i = 0; i < this.paramValues.length; i++)
			this.paramValues[i] = Config.indicatorParams[i];
		
		// indicatorType counts from 1, so 4 opens type 3 (KDJ) with its fields filled from
		// paramValues[9..11].
		selectedType = indicatorType - 1;
		
		this.items = new FormItem[4];
		this.typeSelector = new OptionSelector(new int[] {
			0,
			1,
			2,
			3,
			4,
			5,
			6
		}, this.paramNames);
		this.typeSelector.select(selectedType);
		this.items[0] =  this.typeSelector;
		this.param1Field = new TextItem("指标参数1:", 3);
		this.items[1] =  this.param1Field;
		this.param2Field = new TextItem("指标参数2:", 3);
		this.items[2] =  this.param2Field;
		this.param3Field = new TextItem("指标参数3:", 3);
		this.items[3] =  this.param3Field;
		
		y = 0;
		for (i = 0; i < this.items.length; i++) {
			// Rows are stacked one bar height plus 4 px apart, leaving the first bar for the
			// title, so row i starts at (i + 1) * (barHeight + 4).
			y += barHeight + 4;
			this.items[i].setBounds(0, y, screenWidth, y +  barHeight - 1);
			
			// Items 1 to 3 are the TextItem fields. onKeyPressed reads their getMinValue() and
			// getMaxValue() back as the bounds checked before the right soft key is passed on.
			if (i > 0)
			{
				((TextItem) this.items[i]).setRange(0, 365);
				((TextItem) this.items[i]).setText(
					"" + this.paramValues[selectedType * 3 + i - 1]);
			}
		}
		
		this.items[0].setFocused(true);
		this.okLabel = "保存";
		this.allowKeyboard = false;
	}

	protected final void drawContent(Graphics g)
	{
		int i;
		
		g.setFont(Config.font);
		g.setColor(Config.textColor);
		g.drawString("设置指标参数", titleIconWidth, Config.baseline, Graphics.TOP | Graphics.LEFT);
		
		// Only the selector and the current type's fields are painted, so WR shows two rows and
		// MACD shows four.
		for (i = 0; i <= this.paramCounts[this.typeSelector.getValue()]; i++)
			this.items[i].paint(g);
	}

	public final void onKeyPressed(int keyCode)
	{
		int i, typeIndex, value, minValue, maxValue;
		boolean processed;
		TextItem param;
		
		// Key code 42 is Canvas.KEY_STAR and 35 below is KEY_POUND, so * and # mirror the two soft
		// keys.
		if (keyCode == Config.keySoftLeft || keyCode == 42) {
			/* Save and close */
			if (keyCode == Config.keySoftLeft || keyCode == 42)
			{
				Config.settingsDirty = true;
				for (i = 0; i < this.paramValues.length; i++)
					Config.indicatorParams[i] = this.paramValues[i];
				Config.saveSettings();
			}
			((KlineChartScreen) this.parent).resetIndicators();
			// The parent is cast to KlineChartScreen, so this screen must be opened from one.
			MainCanvas.instance.goBackAndRefresh();
			return;
		}
		if (keyCode == Config.keySoftRight || keyCode == 35) {
			/* Action */
			processed = false;
			if (this.selectedIndex6 > 0 && this.items[this.selectedIndex6] !=  null)
			{
				String ts = ((TextItem) this.items[this.selectedIndex6]).getText();
				value = Integer.valueOf(ts);
				minValue = ((TextItem) this.items[this.selectedIndex6]).getMinValue();
				maxValue = ((TextItem) this.items[this.selectedIndex6]).getMaxValue();
				
				// With the 0..365 range set in the constructor, only 1 to 365 passes, so a field
				// holding 0 never gets the key here.
				if(value > minValue && value <= maxValue){
					processed = this.items[this.selectedIndex6].handleKey(keyCode);
				}
				
				if (processed)
				{
					// Stores the field's text into the slot for the current type and field; for
					// example, type 2 with field 3 writes paramValues[8].
					this.paramValues[this.typeSelector.getValue() * 3 + this.selectedIndex6 - 1] = Integer.parseInt(((TextItem) this.items[this.selectedIndex6]).getText());
					MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
					return;
				}
			}
			// The screen closes without saving when the selector is focused, when softKeyMode is
			// non-zero, or when the focused field's stored value is 0.
			if (this.selectedIndex6 == 0 || Config.softKeyMode != 0
					|| Config.softKeyMode == 0 && this.selectedIndex6 > 0 && this.paramValues[this.typeSelector.getValue() * 3 + this.selectedIndex6 - 1] == 0) {
				MainCanvas.instance.goBackAndRefresh();
				return;
			}
			/* Otherwise the key goes on to the focused item */
		}
		if (keyCode == Config.keyUp || keyCode == Config.keyDown) {
			/* Forward or backward */
			this.items[this.selectedIndex6].setFocused(false);
			if (keyCode == Config.keyUp) {
				this.selectedIndex6--;
				// Focus wraps between the selector and the last visible field; for example, up
				// from 0 on KDJ lands on 3.
				if (this.selectedIndex6 < 0)
					this.selectedIndex6 = this.paramCounts[this.typeSelector.getValue()];
			} else {
				this.selectedIndex6++;	
				if (this.selectedIndex6 > this.paramCounts[this.typeSelector.getValue()])
					this.selectedIndex6 = 0;
			}
			this.items[this.selectedIndex6].setFocused(true);
			// The on-screen keypad is offered only for text fields.
			if (Config.keypadEnabled && this.selectedIndex6 > 0)
				this.showKeypad = true;
			else
				this.showKeypad = false;
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		} else {
			if (this.items[this.selectedIndex6].handleKey(keyCode)) {
				// A handled key on the selector means the type may have changed, so the visible
				// fields are reloaded from that type's slots. A handled key on a field writes its
				// text back into paramValues at once.
				if (this.selectedIndex6 == 0) {
					for(i = 1; i <= this.paramCounts[this.typeSelector.getValue()]; i++) {
						param = (TextItem) this.items[i];
						typeIndex = this.typeSelector.getValue();
						param.setText("" + this.paramValues[typeIndex * 3 + i - 1]);
					}
				} else {
					param = (TextItem) this.items[this.selectedIndex6];
					typeIndex = this.typeSelector.getValue();
					this.paramValues[typeIndex * 3 + this.selectedIndex6 - 1] = Integer.valueOf(param.getText());
				}
				MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
			}
		}
	}
	
	protected final boolean onPointerReleased(int x, int y)
	{
		if (super.onPointerReleased(x, y))
			return true;
		int i, index = -1;

		for (i = 0; i <= this.paramCounts[this.typeSelector.getValue()]; i++) {
			// Bounds are tested strictly, so taps on a row's top or bottom edge line miss it.
			if (y > this.items[i].bounds.top && y < this.items[i].bounds.bottom) {
				index = i;
				break;
			}
		}

		if (index >= 0) {
			// Taps within barHeight of either side act as left/right on the selector. This check
			// uses the focus before it moves, so it applies to whichever visible row was hit while
			// the selector is focused.
			if (this.items[this.selectedIndex6] == this.typeSelector) {
				if (x < barHeight)
					onKeyPressed(Config.keyLeft);
				else if (x > screenWidth - barHeight)
					onKeyPressed(Config.keyRight);
				MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
			}
			if (this.selectedIndex6 != index) {
				this.items[this.selectedIndex6].setFocused(false);
				this.selectedIndex6 = index;
				this.items[this.selectedIndex6].setFocused(true);
				if (Config.keypadEnabled && this.selectedIndex6 > 0)
					this.showKeypad = true;
				else
					this.showKeypad = false;
				MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
			}
			// Any hit on a visible row consumes the event, even when focus is unchanged.
			return true;
		}
		return false;
	} 
}
