package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 分时走势 / 实时曲线: the day's intraday chart of one stock (popup 104 "走势(05)", soft key 即, typed
 * "05", "03" 上证指数, "04" 深证成指). 241 minute slots (0 = 9:30 ... 120 = 11:30/13:00 ... 240 =
 * 15:00, StockQuote.toClockTime); the price line and the average-price line over the previous
 * close in the upper area, the minute volumes below, a cursor with time, price, average and volume.
 * The server sends every value; the client computes none.
 *
 * Request 503 (main server, level 0, 18 bytes):
 *   int code; int prevClose values[0], or -1 while the name is unknown (asks for the name block);
 *   int last price values[2], or -1 before the first minutes; int total volume values[5], or -1;
 *   short minutes held (0 = send all).
 * Reply 504:
 *   int code (must match); byte hasData (0 = nothing, stop); byte flags (0x01 name block follows,
 *   0x02 fetch the alert list once); int time HHMMSS; [0x01: String name, int prevClose];
 *   int price; int total volume; int amount; short start; short end (start <= minutes held,
 *   start <= end <= 241); then for each minute start..end-1: int price, int average price,
 *   int volume of that minute. Prices in thousandths of a yuan, volumes in shares.
 */
public final class ChartScreen extends KLinePanel {
	// 每分钟的价格, 均价, 成交量
	private int[] _pp = new int[241];
	private int[] _ap = new int[241];
	private int[] _vp = new int[241];
	// 已有的分钟数
	private int minuteCount = 0;

	public ChartScreen(BaseScreen parent) {
		super(parent);
		if (Config.fullMenu) {
			onResume();
		}
	}

	public final int getSoftKeyCode() {
		return 3;
	}

	protected final void prepareData() {
		this.height = Config.lineGap << 1;
		if (this.height < BaseScreen.barHeight) {
			this.height = BaseScreen.barHeight;
		}
		this.top = this.height;
		this.bottom = (BaseScreen.screenHeight - BaseScreen.barHeight) - Config.lineGap - 1;
		int v = (this.top + (this.bottom << 1)) / 3;
		this.upperTop = this.top + 1;
		this.upperBottom = v - 1;
		this.lowerTop = v + 1;
		this.lowerBottom = this.bottom - 1;
	}

	// HHMM -> "H:MM"
	protected final String label(int value) {
		return new StringBuffer().append(String.valueOf(value / 100)).append(':').append(
				Config.padNumber(value % 100, 2)).toString();
	}

	protected final int getCount() {
		return this.minuteCount;
	}

	protected final void drawContent(Graphics g) {
		super.drawContent(g);
		g.setStrokeStyle(Graphics.SOLID);
		int prev = this.prices[2];
		for (int i = 0; i < this.minuteCount; i++) {
			int x = indexToX(i);
			g.setColor(this._pp[i] >= prev ? Config.upColor : Config.downColor);
			g.drawLine(x, volumeToY(this._vp[i]), x, this.lowerBottom);
			prev = this._pp[i];
		}
		g.setColor(Config.titleColor);
		for (int i = 1; i < this.minuteCount; i++) {
			if (this._ap[i - 1] > 0 && this._ap[i] > 0) {
				g.drawLine(indexToX(i - 1), priceToY(this._ap[i - 1]), indexToX(i), priceToY(this._ap[i]));
			}
		}
		g.setColor(Config.textColor);
		for (int i = 1; i < this.minuteCount; i++) {
			g.drawLine(indexToX(i - 1), priceToY(this._pp[i - 1]), indexToX(i), priceToY(this._pp[i]));
		}
		int ty = this.bottom + 1;
		Config.drawText(g, label(930), this.left, ty, Graphics.TOP | Graphics.LEFT, Config.textColor, 2);
		Config.drawText(g, label(1130), (this.left + this.right) / 2, ty, Graphics.TOP | Graphics.HCENTER, Config.textColor, 2);
		Config.drawText(g, label(1500), this.right, ty, Graphics.TOP | Graphics.RIGHT, Config.textColor, 2);
		drawKeypad(g);
	}

	// 光标: a vertical line and a box at the left with time, price, average and volume
	protected final void drawKeypad(Graphics g) {
		int i = this.selectedIndex2;
		if (i < 0 || i >= this.minuteCount) {
			return;
		}
		int x = indexToX(i);
		g.setColor(Config.textColor);
		g.drawLine(x, this.upperTop, x, this.upperBottom);
		g.drawLine(x, this.lowerTop, x, this.lowerBottom);
		int y = this.upperTop + 1;
		g.setColor(0);
		g.fillRect(0, y - 1, this.left - 1, (Config.rowHeight + Config.lineGap + 2) * 4);
		g.setColor(Config.borderColor);
		g.drawRect(0, y - 1, this.left - 1, (Config.rowHeight + Config.lineGap + 2) * 4);
		CellValue cell = new CellValue();
		cell.decimals = 2;
		cell.market = this.session.code;
		cell.subType = this.session.values[0];
		String[] names = new String[] { "时", "价", "均", "量" };
		for (int row = 0; row < 4; row++) {
			Config.drawText(g, names[row], 2, y, Graphics.TOP | Graphics.LEFT, Config.textColor, 1);
			y += Config.rowHeight + 1;
			if (row == 0) {
				Config.drawText(g, label(StockQuote.toClockTime(i)), this.left - 1, y, Graphics.TOP | Graphics.RIGHT, Config.textColor, 2);
			} else {
				cell.type = (short) (row == 3 ? 5 : 2);
				cell.rawValue = row == 1 ? this._pp[i] : row == 2 ? this._ap[i] : this._vp[i];
				cell.draw(g, this.left - 1, y, Graphics.TOP | Graphics.RIGHT);
			}
			y += Config.lineGap + 1;
		}
	}

	protected final void onActivate() {
		this.minuteCount = 0;
		this.latestTime = 0;
		this.selectedIndex2 = -1;
		updateSoftKeys();
		recomputeRange();
	}

	// price grid symmetric around the previous close (at least +-1%), volume grid from 0
	private void recomputeRange() {
		int pc = this.session.values[0];
		if (pc <= 0 && this.minuteCount > 0) {
			pc = this._pp[0];
		}
		int d = 0;
		int maxVol = 0;
		for (int i = 0; i < this.minuteCount; i++) {
			if (d < Math.abs(this._pp[i] - pc)) {
				d = Math.abs(this._pp[i] - pc);
			}
			if (this._ap[i] > 0 && d < Math.abs(this._ap[i] - pc)) {
				d = Math.abs(this._ap[i] - pc);
			}
			if (maxVol < this._vp[i]) {
				maxVol = this._vp[i];
			}
		}
		if (d < pc / 100) {
			d = pc / 100;
		}
		if (d < 20) {
			d = 20;
		}
		this.prices[0] = pc + d;
		this.prices[1] = pc + d / 2;
		this.prices[2] = pc;
		this.prices[3] = pc - d / 2;
		this.prices[4] = pc - d;
		if (maxVol <= 0) {
			maxVol = 1;
		}
		this.pivots[0] = maxVol;
		this.pivots[1] = maxVol / 2;
		this.pivots[2] = 0;
		this.left = measureWidth() + 1;
		this.right = BaseScreen.screenWidth - 2;
	}

	protected final void handleCommand(String label) {
		if (label.equals("01")) {
			TickListPage s = new TickListPage(this.parent);
			s.setSession(this.session);
			MainCanvas.instance.setScreen(s);
		} else if (label.equals("02")) {
			KlineChartScreen s = new KlineChartScreen(this.parent);
			s.setSession(this.session);
			MainCanvas.instance.setScreen(s);
		} else {
			super.handleCommand(label);
		}
	}

	public final short getCommand() {
		return 503;
	}

	public final int getRequestSize() {
		return 18;
	}

	public final void saveState(DataOutputStream out) {
		try {
			out.writeInt(this.session.code);
			if (this.session.name.length() == 0) {
				out.writeInt(-1);
			} else {
				out.writeInt(this.session.values[0]);
			}
			if (this.minuteCount > 0) {
				out.writeInt(this.session.values[2]);
				out.writeInt(this.session.values[5]);
			} else {
				out.writeInt(-1);
				out.writeInt(-1);
			}
			out.writeShort(this.minuteCount);
		} catch (Exception e) {
		}
	}

	public final boolean loadState(DataInputStream in, HttpWorker worker) {
		try {
			if (in.readInt() == this.session.code && in.readByte() != 0) {
				int ft = in.readByte();
				this.session.quoteTime = in.readInt();
				if ((ft & 1) != 0) {
					this.session.name = Config.readString(in);
					Config.saveName(this.session.code, this.session.name);
					this.session.values[0] = in.readInt();
				}
				if ((ft & 2) != 0) {
					worker.heartbeatMode = true;
				}
				this.session.values[2] = in.readInt();
				this.session.values[5] = in.readInt();
				this.session.values[6] = in.readInt();
				if (this.session.values[2] > 0 && this.session.values[0] > 0) {
					this.session.values[41] = this.session.values[2] - this.session.values[0];
					this.session.values[42] = (int) (10000L * this.session.values[2] / this.session.values[0] - 10000L);
				} else {
					this.session.values[41] = 0;
					this.session.values[42] = 0;
				}
				int si = in.readShort();
				int n = in.readShort();
				if (si >= 0 && si <= this.minuteCount && n >= si && n <= 241) {
					for (int i = si; i < n; i++) {
						this._pp[i] = in.readInt();
						this._ap[i] = in.readInt();
						this._vp[i] = in.readInt();
					}
					this.minuteCount = n;
					this.latestTime = n > 0 ? StockQuote.toClockTime(n - 1) : 0;
				}
			}
		} catch (Exception e) {
		}
		recomputeRange();
		return true;
	}

	protected final void onResume() {
		this.okLabel = "菜";
		this.cancelLabel = "返";
		this.customItems = new MenuItem2[7];
		this.customItems[0] = new MenuItem2(this, Config.keySoftLeft, "菜");
		this.customItems[1] = new MenuItem2(this, 1, "键");
		this.customItems[2] = new MenuItem2(this, 101, "操");
		this.customItems[3] = new MenuItem2(this, 103, "行");
		this.customItems[4] = new MenuItem2(this, 106, "细");
		this.customItems[5] = new MenuItem2(this, 105, "K");
		this.customItems[6] = new MenuItem2(this, Config.keySoftRight, "返");
		computeItemGap();
	}
}
