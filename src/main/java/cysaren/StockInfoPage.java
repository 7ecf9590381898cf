/*
 * Text page for a news item. stock.text is wrapped into infoLines, and the notice goes into
 * noticeLines. The notice is either preset through the notice field or fetched from the server.
 * Both lists are drawn as one sequence paged by rowsPerPage. onActivate decides whether a fetch is
 * needed: a preset notice sets pending, which keeps getCommand at 0; otherwise getCommand returns
 * 1003 until loadState stores the reply. saveState and loadState exchange the item's four
 * identifying fields, so a reply meant for another item is recognised.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StockInfoPage extends BaseScreen {
	protected final void drawContent(final Graphics g) {
		final int firstLineCount = infoLines.size();
		final int totalLines = firstLineCount + noticeLines.size();
		g.setColor(Config.titleColor);
		// A positive session code takes priority over the title string.
		if (session.code > 0) {
			if (session.name.length() != 0) {
				g.setColor(Config.titleColor);
				g.drawString(session.name, titleIconWidth, Config.baseline, Graphics.LEFT | Graphics.TOP);
			} else {
				// no name known yet, draw the security code instead
				final CellValue drawer = new CellValue();
				drawer.market = session.code;
				drawer.type = -2;
				drawer.rawValue = session.code;
				drawer.draw(g, titleIconWidth, Config.baseline, Graphics.LEFT | Graphics.TOP);
			}
		} else if (title != null) {
			g.drawString(title, (screenWidth - Config.font.stringWidth(title)) / 2, Config.baseline, Graphics.LEFT | Graphics.TOP);
		}
		int y = 0;
		// Draws up to rowsPerPage lines from scrollIndex, info lines first and then notice lines
		// offset by firstLineCount; line i sits at baseline+(i+1)*barHeight, below the title bar.
		for (int i = 0; i < rowsPerPage && scrollIndex + i < totalLines; ++i) {
			y = Config.baseline + (i + 1) * barHeight;
			if (scrollIndex + i < firstLineCount) {
				g.setColor(Config.infoColor);
				g.drawString((String)infoLines.elementAt(scrollIndex + i), 0, y, Graphics.LEFT | Graphics.TOP);
			} else {
				g.setColor(Config.noticeColor);
				g.drawString((String)noticeLines.elementAt(scrollIndex + i - firstLineCount), 0, y, Graphics.LEFT | Graphics.TOP);
			}
		}
		// The status line goes one row below the last line drawn, or in the first row if no lines
		// were drawn.
		y += barHeight;
		if (pending) {
			if (noticeLines.size() == 0) {
				g.drawString("没有相关信息!", 0, y, Graphics.LEFT | Graphics.TOP);
			}
		} else {
			g.drawString("正在下载信息, 请稍等...", 0, y, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Writes 2+4+4+4 = 14 bytes, which matches getRequestSize; the page stays disabled until a
	 * reply arrives.
	 */
	public final void saveState(final DataOutputStream w) {
		try {
			enabled = false;
			w.writeShort(stock.category);
			w.writeInt(stock.stockCode);
			w.writeInt(stock.serial);
			w.writeInt(stock.date);
		} catch (final Exception ignored) {
		}
	}

	public final boolean loadState(final DataInputStream r, final HttpWorker worker) {
		try {
			final short secondId = r.readShort();
			final int securityCode = r.readInt();
			final int orderId = r.readInt();
			final int startDate = r.readInt();
			// A reply for a different item is dropped without stopping the worker.
			if (stock.category != secondId || stock.stockCode != securityCode
				|| stock.serial != orderId || stock.date != startDate) {
				return true;
			}
		
			final byte code = r.readByte();
			// If the status byte has its high bit set, the rest is an error text, shown in a
			// MessageScreen over the parent.
			if ((code & 0x80) != 0) {
				enabled = true;
				pendingText = Config.readString(r);
				pending = true;
				worker.stopped = true;
				MainCanvas.instance.setScreen(new MessageScreen(parent, 101, pendingText));
				return true;
			}

			final String text = Config.readString(r);
			pending = true;
			noticeLines.removeAllElements();
			// The new notice replaces the old one, and the scroll range is recomputed for the new
			// total.
			wrapText(text, noticeLines);
			final int totalLines = infoLines.size() + noticeLines.size();
			updateScroll(scrollIndex, totalLines);
			worker.stopped = true;
		} catch (final Exception ignored) {
			// A failed read still ends the pending state, so the status line stops saying
			// downloading.
			pending = true;
		}
		return true;
	}
	
	public final int getRequestSize() {
		return 14;
	}
	
	public final short getCommand() {
		return (short)(pending ? 0 : 1003);
	}
	
	protected final boolean onPointerReleased(final int x, final int y) {
		if (super.onPointerReleased(x, y))
			return true;
		final int i = y / barHeight - 1;
		if (i >= 0 && i < rowsPerPage) {
			// Maps the tapped row into the current page: with rowsPerPage 10, scrollIndex 13 and
			// row 2, index is 10+2 = 12.
			final int index = i + (scrollIndex / rowsPerPage) * rowsPerPage;
			if (index < infoLines.size() + noticeLines.size()) {
				scrollIndex = index;
				if (scrolling)
					scroller.setPosition(scrollIndex);
				// The tap then acts as fire and opens the quote page.
				handleKey(Config.keyFire);
				return true;
			}
		}
		return false;
	}
	
	protected final void handleKey(final int keyCode) {
		if (keyCode == Config.keyUp || keyCode == Config.keyDown) {
			final int count = infoLines.size() + noticeLines.size();
			if (count <= rowsPerPage) {
				return;
			}
			final int index = scrollIndex;
			if (keyCode == Config.keyUp) {
				// Paging wraps: with 25 lines and 10 per page, Up from 0 goes to 20, and Down from
				// 20 goes to 0.
				scrollIndex -= rowsPerPage;
				if (scrollIndex < 0)
					scrollIndex = ((count - 1) / rowsPerPage) * rowsPerPage;
			} else {
				scrollIndex += rowsPerPage;
				if (scrollIndex >= count)
					scrollIndex = 0;
			}
			if (index != scrollIndex) {
				if (scrolling)
					scroller.setPosition(scrollIndex);
				MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
			}
		}
		else if (keyCode == Config.keyFire || keyCode == Config.keySoftLeft || keyCode == '*') {
			// Only an item with a positive stock code leads to a quote page.
			if (stock.stockCode > 0) {
				final QuotePage nextPage = new QuotePage(parent);
				nextPage.setStockCode(stock.stockCode);
				MainCanvas.instance.setScreen(nextPage);
			}
		}
		else
			super.handleKey(keyCode);
	}
	
	/**
	 * onActivate, saveState and loadState all read this item, so it has to be set before the page
	 * is shown.
	 */
	protected NewsItem stock;
	protected String title;
	protected String notice = null;
	private int scrollIndex = 0;
	private Vector infoLines = new Vector();
	private Vector noticeLines = new Vector();
	protected final void onActivate() {
		enabled = false;
		// A page reused for another marquee item (BaseScreen, '*') starts at its top.
		scrollIndex = 0;
		infoLines.removeAllElements();
		noticeLines.removeAllElements();
		wrapText(stock.text, infoLines);
		// A preset notice means no fetch is made, because pending true makes getCommand return 0.
		if (notice != null) {
			pending = true;
			wrapText(notice, noticeLines);
			// The preset text belongs to this item only.
			notice = null;
		} else
			pending = false;
		final int totalLines = infoLines.size() + noticeLines.size();
		// The left label appears only when there is a stock code to open.
		okLabel = stock.stockCode > 0 ? "个股行情" : "";
		updateScroll(scrollIndex, totalLines);
	}
	
	public StockInfoPage(final BaseScreen parent) {
		super(parent);
		scrollIndex = 0;
		loading = false;
		okLabel = "";
		cancelLabel = "返回";
	}

	/**
	 * Called when the scroll bar moves; it repaints only if the position actually changes.
	 */
	protected final void onScroll(final int index) {
		if (scrollIndex != index) {
			scrollIndex = index;
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		}
	}
}
