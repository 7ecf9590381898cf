package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 明日提示(02): the server's hints for the next bar of one stock in one K-line period (popup 102,
 * typed "02" on the K-line chart). Each row is a ChartLabel: a text, and a price (code, in
 * thousandths of a yuan; 0 = a text-only row) shown at the right. The period menu 周期(08)
 * (15201..15207) asks again for another period.
 *
 * Request 509 (main server, level 0, 10 bytes):
 *   int code; short period (0 day, 1 week, 2 month, 100/101/102/103 = 5/15/30/60 minutes);
 *   int prevClose values[0], or -1 while the name is unknown (asks for the name block).
 * Reply 510:
 *   int code (must match); short period (must match); byte flags (0x01 name block follows);
 *   [0x01: String name, int prevClose]; short n (0..50); n x { String text, int price }.
 * One reply is enough: the screen then stops asking until the stock or the period changes.
 */
public final class TomorrowHintScreen extends MenuScreen {
	private static final short[] PERIODS = new short[] { 0, 1, 2, 100, 101, 102, 103 };
	private static final String[] PERIOD_NAMES = new String[] { "日线", "周线", "月线", "5分钟线", "15分钟线", "30分钟线", "60分钟线" };
	private short period = 0;
	// 栏目 (ChartLabel)
	private Vector rows = new Vector();
	// 第一行的序号
	private int first = 0;

	public TomorrowHintScreen(BaseScreen parent, short period) {
		super(parent);
		this.period = period;
		this.loading = true;
		this.okLabel = "菜单";
	}

	public final int getSoftKeyCode() {
		return 1;
	}

	protected final void onActivate() {
		this.pending = false;
		this.rows.removeAllElements();
		this.first = 0;
		updateSoftKeys();
	}

	public final short getCommand() {
		return (short) (this.pending ? 0 : 509);
	}

	public final int getRequestSize() {
		return 10;
	}

	public final void saveState(DataOutputStream out) {
		try {
			out.writeInt(this.session.code);
			out.writeShort(this.period);
			if (this.session.name.length() == 0) {
				out.writeInt(-1);
			} else {
				out.writeInt(this.session.values[0]);
			}
		} catch (Exception e) {
		}
	}

	public final boolean loadState(DataInputStream in, HttpWorker worker) {
		try {
			if (in.readInt() == this.session.code && in.readShort() == this.period) {
				byte flags = in.readByte();
				if ((flags & 1) != 0) {
					this.session.name = Config.readString(in);
					Config.saveName(this.session.code, this.session.name);
					this.session.values[0] = in.readInt();
				}
				short n = in.readShort();
				if (n >= 0 && n <= 50) {
					Vector v = new Vector();
					for (int i = 0; i < n; i++) {
						String text = Config.readString(in);
						v.addElement(new ChartLabel(this, in.readInt(), text));
					}
					this.rows = v;
				}
				this.pending = true;
			}
		} catch (Exception e) {
		}
		return true;
	}

	// 周期 menu: 15201..15203 day/week/month, 15204..15207 minutes
	public final boolean handleKeyEvent(int k) {
		if (k < 15201 || k > 15207) {
			return super.handleKeyEvent(k);
		}
		short tp = PERIODS[k - 15201];
		if (this.period != tp) {
			this.period = tp;
			onActivate();
		}
		startHeartbeat();
		MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		return true;
	}

	// up/down scroll the rows by one
	protected final void handleKey(int key) {
		if ((key == Config.keyUp && this.first > 0) || (key == Config.keyDown && this.first + BaseScreen.rowsPerPage < this.rows.size())) {
			this.first += key == Config.keyUp ? -1 : 1;
			MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			return;
		}
		super.handleKey(key);
	}

	protected final void drawContent(Graphics g) {
		g.setFont(Config.font);
		CellValue cell = new CellValue();
		cell.market = this.session.code;
		cell.subType = this.session.values[0];
		int x = BaseScreen.titleIconWidth;
		if (this.session.name.length() != 0) {
			g.setColor(Config.titleColor);
			g.drawString(this.session.name, x, Config.baseline, 20);
			x += Config.font.stringWidth(this.session.name);
		} else {
			cell.type = -2;
			cell.rawValue = this.session.code;
			cell.draw(g, x, Config.baseline, 20);
			x += Config.font.stringWidth(cell.format());
		}
		String p = "";
		for (int i = 0; i < PERIODS.length; i++) {
			if (PERIODS[i] == this.period) {
				p = PERIOD_NAMES[i];
			}
		}
		g.setColor(Config.titleColor);
		g.drawString(" 明日提示 " + p, x, Config.baseline, 20);
		g.setColor(Config.textColor);
		if (!this.pending) {
			g.drawString("正在下载数据, 请稍等...", 0, BaseScreen.barHeight, 20);
			return;
		}
		Vector v = this.rows;
		if (v.size() == 0) {
			g.drawString("没有相关信息!", 0, BaseScreen.barHeight, 20);
			return;
		}
		cell.type = 2;
		for (int i = this.first; i < v.size() && i < this.first + BaseScreen.rowsPerPage; i++) {
			ChartLabel row = (ChartLabel) v.elementAt(i);
			int y = BaseScreen.barHeight * (i - this.first + 1) + Config.baseline;
			g.setColor(Config.textColor);
			g.drawString(row.text, 0, y, 20);
			if (row.code != 0) {
				cell.rawValue = row.code;
				cell.draw(g, this.clipRect.right, y, 24);
			}
		}
	}
}
