/*
 * Draws an on-screen keypad for entering stock codes: a display row showing the edited text above
 * a 3 by 4 grid of keys. A touch press highlights a key, and the release turns it into a key code
 * for onKeyPressed. onKeyPressed handles confirm and cancel itself and forwards everything else to
 * the parent screen, so the parent does the actual editing. The static stock field points at the
 * component being edited, which is the base inputBox or the search box of a BrokerListScreen
 * parent. reset re-enables what the constructor disabled.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

public final class TradeKeyboard extends BaseScreen {
	private String title = "\u64cd\u76d8\u624b\u952e\u76d8";
	
	private int margin = 4;
	private int keyHeight;
	private int keyWidth;
	private int top;
	private int bottom;
	/**
	 * Index 0 to 11 of the key held down by touch, or -1 when no key is held.
	 */
	private int selectedKey = -1;
	
	/**
	 * Shared across instances: the component whose text is shown and edited.
	 */
	private static Component stock = null;
	
	public TradeKeyboard(BaseScreen parent) {
        super(parent);
        
        // Calculate dimensions.
		this.top = barHeight + 1;
		this.bottom = screenHeight - barHeight;
		this.margin = 4;
		// Five rows of equal height share the space between the bars: the display row and four key
		// rows. With barHeight 20 and screenHeight 208, top is 21, bottom is 188 and keyHeight is
		// (188 - 21 - 4) / 5 - 4 = 28. A width of 176 gives keyWidth (176 - 8) / 3 = 56.
		this.keyHeight = ((bottom - top - margin) / 5) - margin;
		this.keyWidth = (screenWidth - (margin << 1)) / 3;
		
        inputSuppressed = true;
        stock = inputBox;
        inputBox.active = false;
        // A BrokerListScreen parent supplies its own search box, and its text is edited instead of
        // inputBox.
        if (this.parent instanceof BrokerListScreen) {
        	BrokerListScreen pbls = (BrokerListScreen)this.parent;
        	stock = pbls.searchBox;
        }
        onResume();
    }
    
	protected final void drawContent(Graphics g) {
		g.setColor(Config.titleColor);
    	g.drawString(title, (screenWidth - Config.font.stringWidth(title)) / 2, 3, Graphics.LEFT | Graphics.TOP);		
		
		g.setColor(0xc0c0c0);
    	// The display row spans all three key columns plus the two gaps between them.
    	g.drawRect(0, top + margin, (keyWidth * 3) + (margin<<1) - 1, keyHeight);
    	g.setColor(0x808080);
    	g.fillRect(1, top + margin + 1, (keyWidth * 3) + (margin<<1) - 2, keyHeight - 1);
    	
		for (int j = 0; j < 4; ++j) {
			for (int i = 0; i < 3; ++i) {
				int lx = (keyWidth + margin) * i;
				// Key rows start one row below the display row, hence j + 1.
				int ly = top + margin + ((keyHeight + margin) * (j + 1));
				// Draw key rectangle
				g.setColor(0xc0c0c0);
				g.drawRect(lx, ly, keyWidth - 1, keyHeight);
				if (this.selectedKey == (j * 3) + i) {
					g.setColor(0xFFffFF);
				} else {
					g.setColor(0x606060);
				}
				g.fillRect(lx + 1, ly + 1, keyWidth - 2, keyHeight - 1);
				// Draw main key label
				String txt = null;
				String txt2 = null;
				// Rows 0 to 2 hold digits 1 to 9 (index + 1), and digits 2 to 9 also show a
				// secondary label from keyLetters at index digit - 2; the bottom row is *, 0 and
				// #.
				if (j < 3) {
					txt = String.valueOf((j * 3) + i + 1);
					int x = (j * 3) + i + 1;
					if (x >= 2) {
						txt2 = Config.keyLetters[x - 2];
					}
				} else if (i == 0) {
					txt = "*";
				} else if (i == 1) {
					txt = "0";
				} else {
					txt = "#";
				}
				if (this.selectedKey == (j * 3) + i) {
					g.setColor(0x000000);
				} else {
					g.setColor(0xFFffFF);
				}
				g.drawString(txt, lx + margin, ly + margin, Graphics.TOP | Graphics.LEFT);
				if (txt2 != null) {
					g.setColor(0xc0c0c0);
					g.drawString(txt2, lx + keyWidth - margin, ly + keyHeight - margin, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
		}		
	}
	
	protected final void drawInputBox(Graphics g) {
		g.setFont(Config.font);
		g.setColor(Config.inputColor);
		int y = top + margin + (keyHeight / 2) - (Config.fontHeight / 2);
		int x = margin;

        String txt = "";
	    if (stock.getLength() > 0) {
	    	txt = stock.getText();
	    }	    
	    // Modes 0 and 1 add a market prefix; any other mode shows the bare text.
	    if (stock.getMode() == 0) {
	    	txt = "SH " + txt;
	    } else if (stock.getMode() == 1) {
	    	txt = "SZ " + txt;
	    }

        g.setColor(Config.titleColor);
        g.drawString(txt, x, y, Graphics.LEFT | Graphics.TOP);
        
        // draw caret
        g.setColor(Config.textColor);
        x += Config.font.stringWidth(txt);
        g.drawLine(x, y + 1, x, y + (Config.fontHeight) - 1);
        // draw number/letter switch indicator
        if (stock.textField.directInput) {
        	// Anchor 0x18 is TOP | RIGHT, so the input indicator is right-aligned against the key
        	// grid's edge.
        	g.drawString("数字 ", (keyWidth * 3) + margin - 2, y, 0x18);
        } else {
        	g.drawString("字母 ", (keyWidth * 3) + margin - 2, y, 0x18);
        }
	}
	
	public final void onKeyPressed(int key) {
		// Fire confirms only when text has been entered, while soft-left and '*' confirm even on
		// empty text. Confirming returns to the previous screen and, unless that screen is a
		// BrokerListScreen, sends it the fire key so it acts on the code.
		if (stock.getLength() > 0 && key == Config.keyFire || key == Config.keySoftLeft || key == '*') {
			MainCanvas.instance.goBackAndRefresh();
			if (MainCanvas.instance.currentScreen != null && !(MainCanvas.instance.currentScreen instanceof BrokerListScreen)) {
				MainCanvas.instance.currentScreen.onKeyPressed(Config.keyFire);
			}
		} else if (key == Config.keySoftRight) {
			MainCanvas.instance.goBackAndRefresh();
        } else {
    		// Digits, '#' and clear are edited by the parent screen.
    		parent.onKeyPressed(key);
        }
	}
	
	protected final void handlePress(int x, int y) {
		if (updateFocus(x, y)) return;
		
		// Inverse of the drawing layout: with keyHeight 28 and margin 4, y 65 gives (65 - 21 - 4)
		// / 32 - 1 = 0, the first key row. Row -1 is the display row, where a touch toggles
		// between digit and letter input.
		int col = x / (keyWidth + margin);
		int row = (y - top - margin) / (keyHeight + margin) - 1;
		
		if (row == -1) {
			stock.textField.directInput = !stock.textField.directInput;
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		} else {
			int key = (row * 3) + col;

			if (key >= 0 && key < 12) {
				selectedKey = key;
				MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
			}
		}
	}
	
	protected final void handleRelease(int x, int y) {
		if (selectedKey >= 0 && selectedKey < 12) {
			// Keypress
			if (selectedKey < 9) {
				// 49 is '1', so indexes 0 to 8 send '1' to '9'; the grid's '*' key goes on to
				// confirm.
				onKeyPressed(49 + selectedKey);
			} else if (selectedKey == 9) {
				onKeyPressed('*');
			} else if (selectedKey == 10) {
				onKeyPressed('0');
			} else {
				onKeyPressed('#');
			}
			selectedKey = -1;
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		} else {
			super.handleRelease(x, y);
		}
	}
	
	protected final void onResume() {
		okLabel = "\u786e\u8ba4";
        cancelLabel = "\u8fd4\u56de";
        
        customItems = new MenuItem2[4];
        customItems[0] = new MenuItem2(this, Config.keySoftLeft, okLabel);
        // Action codes 0x2711 and 0x2712 are handled in onMenuAction; the outer two items use the
        // soft-key codes.
        customItems[1] = new MenuItem2(this, 0x2711, "\u5e02\u573a");
        customItems[2] = new MenuItem2(this, 0x2712, "\u9000\u683c");
        customItems[3] = new MenuItem2(this, Config.keySoftRight, cancelLabel);
        
        computeItemGap();
    }
	
	protected final void reset() {
        super.reset();
        // Undoes the constructor's deactivation: stock becomes active again, and so does inputBox
        // when stock is a search box instead.
        if (!stock.active) {
        	stock.active = true;
        }
        if (inputBox != null && !stock.equals(inputBox)) {
        	inputBox.active = true;
        }
    }
	
	protected final void onMenuAction(int action) {
		if (action == 0x2711) {
			// Cycles the shared exchange setting through -1, 0, 1 and back to -1.
			TextField.exchange++;
			if (TextField.exchange > 1) {
				TextField.exchange = -1;
			}
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		} else if (action == 0x2712) {
			// Delete goes through onKeyPressed as the clear key, so the parent performs it.
			onKeyPressed(Config.keyClear);
		} else {
	        super.onMenuAction(action);
		}
	}
}
