/*
 * Lists the stocks that match a query and opens the chosen one. Until a reply is read, getCommand
 * asks for command 201 and saveState sends the type byte, a length byte and the query bytes.
 * loadState then fills matches and sets pending. The list shows one page of names with their
 * codes, and the selection moves by keys, scroller or pointer and wraps at both ends.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class StockMatchScreen extends BaseScreen {

	/**
	 * The query bytes. Their length goes out as a single byte, so the request holds data.length +
	 * 2 bytes.
	 */
	protected byte[] data = null;
	protected byte type = -1;
	private LabeledValue[] matches = null;
	/**
	 * Index into matches. The page shown starts at selected / rowsPerPage * rowsPerPage.
	 */
	private int selected = 0;
	private String title = "匹配股票";

	public StockMatchScreen(BaseScreen parent) {
		super(parent);
		scroller.fixedRange = true;
		loading = false;
		okLabel = "选择";
		cancelLabel = "返回";
	}

	protected final void drawContent(Graphics g) {
		int count;
		if (matches != null) {
			count = matches.length;
		} else {
			count = 0;
		}
		g.setColor(Config.titleColor);
		g.drawString(title, (screenWidth - Config.font.stringWidth(title)) / 2, Config.baseline, 20);
		g.setColor(Config.textColor);
		// pending stays false until loadState runs, so the waiting message shows until then.
		if (!pending) {
			g.drawString("正在匹配股票, 请稍等...", 0, barHeight, 20);
		} else if (count == 0) {
			g.drawString("没有匹配到相关股票!", 0, barHeight, 20);
		} else if (count > 0) {
			// For example, with 5 rows per page and selected 7, the page starts at 5.
			int firstIdx = selected / rowsPerPage * rowsPerPage;
			CellValue cellVal;
			(cellVal = new CellValue()).type = -2;
			for (int i = 0; i < rowsPerPage; i++) {
				int idx = firstIdx + i;
				if (idx >= count) {
					break;
				}
				int yTop = barHeight * (i + 1);
				if (selected == idx) {
					g.setColor(Config.highlightColor);
					g.fillRect(0, yTop, screenWidth, barHeight);
				}
				int textY = yTop + Config.baseline;
				g.setColor(Config.textColor);
				if (matches[idx] == null) {
					return;
				}
				g.drawString(matches[idx].text, 0, textY, 20);
				cellVal.rawValue = matches[idx].code;
				cellVal.market = matches[idx].code;
				cellVal.draw(g, clipRect.right, textY, 24);
			}
		}
	}

	protected final void handleKey(int key) {
		if (key == Config.keyUp || key == Config.keyDown || key == Config.keyLeft || key == Config.keyRight) {
			int count;
			if (matches != null) {
				count = matches.length;
			} else {
				count = 0;
			}
			// With one match or none, the movement keys do nothing.
			if (count > 1) {
				int old = selected;
				if (key == Config.keyUp) {
					selected--;
					if (selected < 0) {
						selected = count - 1;
					}
				} else if (key == Config.keyDown) {
					selected++;
					if (selected >= count) {
						selected = 0;
					}
				} else if (key == Config.keyLeft) {
					// Page jumps wrap to the other end. For example, with 5 rows, left from index
					// 2 reaches -3 and goes to the last match, and right past the end returns to
					// 0.
					selected -= rowsPerPage;
					if (selected < 0) {
						selected = count - 1;
					}
				} else {
					selected += rowsPerPage;
					if (selected >= count) {
						selected = 0;
					}
				}
				if (old != selected) {
					if (scrolling) {
						scroller.setPosition(selected);
					}
					MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
				}
			}
		} else if (key == Config.keyFire || key == Config.keySoftLeft || key == 42) {
			if (matches != null) {
				int count = matches.length;
				// Only an existing, non-null entry opens a quote page.
				if (selected >= 0 && selected < count && matches[selected] != null) {
					QuotePage page = new QuotePage(this);
					page.setStockCode(matches[selected].code);
					MainCanvas.instance.setScreen(page);
				}
			}
		} else if (key == Config.keySoftRight || key == 35) {
			// Going back also refreshes the previous screen.
			MainCanvas.instance.goBackAndRefresh();
		} else {
			super.handleKey(key);
		}
	}

	/**
	 * Reply: an int count, then an int code and a string per entry, each pair also registered with
	 * Config. A read error midway leaves null entries, where drawing stops and which do not open;
	 * what was read is shown and true is returned either way.
	 */
	public final boolean loadState(DataInputStream dis, HttpWorker w) {
		try {
			matches = null;
			int count = dis.readInt();
			matches = new LabeledValue[count];
			for (int i = 0; i < count; i++) {
				matches[i] = new LabeledValue(dis.readInt(), Config.readString(dis));
				// Fills an empty watchlist name only: a match is not a viewed stock (最近浏览).
				int pos = Config.indexOf(Config.favorites, matches[i].code);
				if (pos >= 0 && ((LabeledValue) Config.favorites.elementAt(pos)).text.length() == 0) {
					((LabeledValue) Config.favorites.elementAt(pos)).text = matches[i].text;
				}
			}
			// A selection left over from a longer list is reset to the top.
			if (selected >= count) {
				selected = 0;
			}
			// The scroller gets the selection and the new count.
			updateScroll(selected, count);
			pending = true;
			w.stopped = true;
		} catch (Exception ex) {
			pending = true;
		}
		return true;
	}

	public final void saveState(DataOutputStream dos) {
		try {
			dos.writeByte(type);
			int len = data.length;
			dos.writeByte(len);
			dos.write(data, 0, len);
		} catch (Exception ex) {
		}
	}

	public final int getRequestSize() {
		return data.length + 2;
	}

	public final short getCommand() {
		// Once a reply has been loaded, no further request is made.
		if (pending) {
			return 0;
		}
		return 201;
	}

	protected final void onScroll(int idx) {
		if (selected != idx) {
			selected = idx;
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		}
	}

	protected final boolean onPointerReleased(int x, int y) {
		if (super.onPointerReleased(x, y)) {
			return true;
		}
		// Rows begin one bar below the top, under the title. For example, with bars 20 high, a tap
		// at y 65 gives 65 / 20 - 1 = 2, the third row of the page.
		int idx = y / barHeight - 1;
		if (idx >= 0 && idx < rowsPerPage) {
			idx = idx + selected / rowsPerPage * rowsPerPage;
			if (matches != null && idx < matches.length) {
				if (selected != idx) {
					selected = idx;
					if (scrolling) {
						scroller.setPosition(selected);
					}
				}
				// A tap on a listed row both selects that match and opens it, like the fire key.
				handleKey(Config.keyFire);
				return true;
			}
		}
		return false;
	}
}
