/*
 * Draws a stock's candlestick chart, or a close-price line for funds, with a moving-average
 * overlay above and a switchable indicator panel below. loadState parses a server reply into
 * parallel per-bar arrays capped at 320 bars, then recomputeRange derives the price and indicator
 * scales that drawContent and drawKeypad use. saveState writes the matching request: mode, stock
 * code, period, half the screen width and the last bar's time, and loadState accepts a start index
 * so only bars from that index are overwritten. Period, indicator and zoom commands reset or
 * rescale the data and restart the heartbeat to refetch.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

// K 线 / 折线 图屏
public final class KlineChartScreen extends KLinePanel {
	//k 线
	private int[] _tp;
	/**
	 * _op, _hp, _lp and _cp are drawn as each bar's open, high, low and close; in line mode
	 * loadState stores the single value in all four.
	 */
	private int[] _op;
	private int[] _hp;
	private int[] _lp;
	private int[] _cp;
	/**
	 * Per-bar signal: a positive value selects the up colour in signal mode, 1 adds a B marker
	 * below the low and -1 an S marker above the high.
	 */
	private byte[] _sg;
	// 数据个数
	private int count2 = 0;
	// 列宽度
	private int barWidth = 6;
	// 周期
	public short period = 0;
	// 0 显示买卖信号, 1 普通K线
	public int kMode = 0;
	// 主指标
	private MovingAveragePanel mainIndicator = new MovingAveragePanel(this);
	// 辅指标类型
	private short indicatorType = 0;
	// 辅指标
	private IndicatorPanel subIndicator = null;
	// 0 K线, 1 折线
	private byte simpleMode = 0;
	// 操盘线未开通 (reply flag 0x80)
	private boolean alertPending = false;

	public KlineChartScreen(BaseScreen parent) {
		super(parent);
		// Every array holds 320 entries, the same cap loadState enforces on the bar count.
		this._tp = new int[320];
		this._op = new int[320];
		this._hp = new int[320];
		this._lp = new int[320];
		this._cp = new int[320];
		this._sg = new byte[320];
		this.hasSplit = true;
		setIndicator((short) 2);
		this.period = (short) Config.defaultPeriod;
		// Menu items are built here only in full-menu mode; otherwise updateLayoutMode sets just
		// the OK label.
		if (Config.fullMenu) {
			onResume();
		}
	}

	public final void relayout() {
		super.relayout();
		// Dropping the bars and clearing the name makes the next saveState send -1 for the
		// previous close and a zero last time, so the following reply rebuilds the chart from
		// scratch.
		if (this.count2 > 0) {
			this.session.name = "";
			this.count2 = 0;
			this.startHeartbeat();
		}
	}

	protected final void prepareData() {
		this.height = Config.lineGap << 1;
		if (this.height < BaseScreen.barHeight) {
			this.height = BaseScreen.barHeight;
		}
		this.top = this.height;
		this.bottom = (BaseScreen.screenHeight - BaseScreen.barHeight) - Config.lineGap
				- 1;
		if (this.simpleMode == 0) {
			// The split sits two thirds of the way down: top 20 and bottom 290 give v = (20 + 580)
			// / 3 = 200, so the upper panel ends at 199 and the lower starts below a one-line gap.
			int v = ((this.top + (this.bottom << 1)) / 3);
			this.upperTop = this.top + Config.lineGap + 2;
			this.upperBottom = v - 1;
			this.lowerTop = v + Config.lineGap + 2;
			this.lowerBottom = this.bottom - 1;
			return;
		}
		// Line mode uses one panel over the whole area; the lower panel collapses to a single row.
		this.upperTop = this.top + 1;
		this.upperBottom = this.bottom - 1;
		this.lowerTop = this.upperBottom;
		this.lowerBottom = this.upperBottom;
	}

	protected final String label(int value) {
		// Splits value into value / 100 and value % 100: 1015 gives 10 and 15, joined by '/' for
		// day, week and month periods and by ':' for the minute periods numbered 100 and up.
		if (this.period < 100) {
			return new StringBuffer().append(String.valueOf(value / 100)).append(
					'/').append(Config.padNumber(value % 100, 2)).toString();
		}
		return new StringBuffer().append(String.valueOf(value / 100)).append(
				':').append(Config.padNumber(value % 100, 2)).toString();
	}

	protected final void drawKeypad(Graphics g) {
		// Legends show the selected bar when it is in view, otherwise the newest bar.
		int idx = this.count2 - 1;
		if (this.selectedIndex2 >= this.scrollOffset
				&& this.selectedIndex2 < this.count2) {
			idx = this.selectedIndex2;
		}
		if (this.simpleMode == 0) {
			this.mainIndicator.drawLegend(g, 2, this.upperTop - 1,
					idx, (short) 2);
			if (this.subIndicator != null) {
				this.subIndicator.drawLegend(g, 2, this.lowerTop - 1,
						idx, this.lineStyle);
			}
		}
		if (this.selectedIndex2 >= this.scrollOffset
				&& this.selectedIndex2 < this.count2) {
			int selX = indexToX(this.selectedIndex2 - this.scrollOffset);
			g.setColor(Config.textColor);
			g.drawLine(selX, this.upperTop, selX, this.upperBottom);
			g.drawLine(selX, this.lowerTop, selX, this.lowerBottom);
			int labelY = this.upperTop + 1;
			// The info box has six rows (time, O, H, L, C, change) for candles and three (time, C,
			// change) for the line chart.
			int count4 = this.simpleMode == 0 ? 6 : 3;
			g.setColor(0);
			g.fillRect(0, labelY - 1, this.left - 1,
					(Config.rowHeight + Config.lineGap + 2)
							* count4);
			g.setColor(Config.borderColor);
			g.drawRect(0, labelY - 1, this.left - 1, (Config.rowHeight
					+ Config.lineGap + 2)
					* count4);
			if (this.period < 100) {
				Config.drawText(g, "RQ", 2, labelY, 20, Config.textColor,
						1);
			} else {
				Config.drawText(g, "sT", 2, labelY, 20, Config.textColor,
						1);
			}
			int rowY = labelY + (Config.rowHeight + 1);
			// The last four digits of the bar time are split by label into two two-digit parts.
			Config.drawText(g, label(this._tp[this.selectedIndex2] % 10000),
					this.left - 1, rowY, 24, Config.textColor, 2);
			rowY += Config.lineGap + 1;
			CellValue cell = new CellValue();
			cell.decimals = 2;
			cell.market = this.session.code;
			// The reference price for the change is the previous bar's close, or the bar's own
			// open when it is the first bar.
			if (this.selectedIndex2 > 0) {
				cell.subType = this._cp[this.selectedIndex2 - 1];
			} else {
				cell.subType = this._op[this.selectedIndex2];
			}
			cell.type = 0;
			if (this.simpleMode == 0) {
				Config.drawText(g, "O", 2, rowY, 20, Config.textColor,
						1);
				rowY += Config.rowHeight + 1;
				cell.rawValue = this._op[this.selectedIndex2];
				cell.draw(g, this.left - 1, rowY, 24);
				rowY += Config.lineGap + 1;
				Config.drawText(g, "H", 2, rowY, 20, Config.textColor,
						1);
				rowY += Config.rowHeight + 1;
				cell.rawValue = this._hp[this.selectedIndex2];
				cell.draw(g, this.left - 1, rowY, 24);
				rowY += Config.lineGap + 1;
				Config.drawText(g, "L", 2, rowY, 20, Config.textColor,
						1);
				rowY += Config.rowHeight + 1;
				cell.rawValue = this._lp[this.selectedIndex2];
				cell.draw(g, this.left - 1, rowY, 24);
				rowY += Config.lineGap + 1;
			}
			Config.drawText(g, "C", 2, rowY, 20, Config.textColor,
					1);
			rowY += Config.rowHeight + 1;
			cell.rawValue = this._cp[this.selectedIndex2];
			cell.draw(g, this.left - 1, rowY, 24);
			rowY += Config.lineGap + 1;
			Config.drawText(g, "ZD", 2, rowY, 20, Config.textColor,
					1);
			rowY += Config.rowHeight + 1;
			cell.type = 42;
			// Change is in hundredths of a percent: close 1100 against reference 1000 gives 10000
			// * 100 / 1000 = 1000; the long product keeps large prices from overflowing, and a
			// non-positive reference shows 0.
			if (cell.subType > 0) {
				cell.rawValue = (int) (10000L * (this._cp[this.selectedIndex2] - cell.subType) / cell.subType);
			} else {
				cell.rawValue = 0;
			}
			cell.draw(g, this.left - 1, rowY, 24);
		}
	}

	protected final void drawContent(Graphics g) {
		int prevX;
		int prevY;
		super.drawContent(g);
		g.setStrokeStyle(0);
		// Half the body width less one: barWidth 6 gives 2, so a body spans centre minus 2 to
		// centre plus 2.
		int bw = this.barWidth / 2 - 1;
		// Only the newest bars that fit are drawn: width 180 with barWidth 6 fits 30, so 100 bars
		// start at offset 70.
		this.rows = (this.right - this.left) / this.barWidth;
		this.scrollOffset = this.count2 - this.rows;
		if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		}
		if (this.simpleMode == 0) {
			this.mainIndicator.drawPanel(g, this.scrollOffset, this.count2);
			this.subIndicator.drawPanel(g, this.scrollOffset, this.count2);
		}
		int px = -1;
		int py = -1;
		g.setColor(Config.gridColor);
		for (int id = this.scrollOffset; id < this.count2; id++) {
			int px2 = indexToX(id - this.scrollOffset);
			if (this.simpleMode == 0) {
				int op = priceToY(this._op[id]);
				int hp = priceToY(this._hp[id]);
				int lp = priceToY(this._lp[id]);
				int cp = priceToY(this._cp[id]);
				// Signal mode colours by the signal byte, not by price direction: signalled bars
				// use the up colour and the rest the down colour; a pending alert falls back to
				// plain candles.
				if (this.kMode == 0 && !this.alertPending) {
					if (this._sg[id] > 0) {
						// Screen y grows downward, so a rising bar has cp above op and the hollow
						// body runs from cp to op, with wicks from high to close and from low to
						// open.
						if (this._cp[id] >= this._op[id]) {
							g.setColor(Config.upColor);
							if (cp == op) {
								g.drawLine(px2 - bw, cp, px2 + bw, cp);
							} else {
								g.drawRect(px2 - bw, cp, bw << 1, op - cp);
							}
							g.drawLine(px2, hp, px2, cp);
							g.drawLine(px2, lp, px2, op);
						} else {
							g.setColor(Config.downColor);
							if (cp > op) {
								g.fillRect(px2 - bw + 1, op + 1, bw << 1, cp - op);
							}
							g.setColor(Config.upColor);
							if (cp == op) {
								g.drawLine(px2 - bw, cp, px2 + bw, cp);
							} else {
								g.fillRect(px2 - bw, op, (bw << 1) + 1, cp - op + 1);
							}
							g.drawLine(px2, hp, px2, op);
							g.drawLine(px2, lp, px2, cp);
						}
					} else {
						g.setColor(Config.downColor);
						if (this._cp[id] >= this._op[id]) {
							if (cp == op) {
								g.drawLine(px2 - bw, cp, px2 + bw, cp);
							} else {
								g.drawRect(px2 - bw, cp, bw << 1, op - cp);
							}
							g.drawLine(px2, hp, px2, cp);
							g.drawLine(px2, lp, px2, op);
						} else {
							if (cp == op) {
								g.drawLine(px2 - bw, cp, px2 + bw, cp);
							} else {
								g.fillRect(px2 - bw, op, (bw << 1) + 1, cp - op + 1);
							}
							g.drawLine(px2, hp, px2, op);
							g.drawLine(px2, lp, px2, cp);
						}
					}
					// Anchor 20 is TOP|LEFT and 36 BOTTOM|LEFT, so B hangs below the low and S
					// sits above the high, both centred on the bar.
					if (this._sg[id] == 1) {
						g.setFont(Config.font);
						g.setColor(Config.highlightColor);
						Config.drawSignal(g, this._sg[id], px2, lp + 2);
						g.drawString("B", px2 - (Config.font.stringWidth("B") / 2), lp + 6, 20);
					} else if (this._sg[id] == -1) {
						g.setFont(Config.font);
						g.setColor(Config.sellColor);
						Config.drawSignal(g, this._sg[id], px2, hp - 2);
						g.drawString("S", px2 - (Config.font.stringWidth("S") / 2), hp - 6, 36);
					}
				} else if (this._cp[id] >= this._op[id]) {
					g.setColor(Config.upColor);
					if (cp == op) {
						g.drawLine(px2 - bw, cp, px2 + bw, cp);
					} else {
						g.drawRect(px2 - bw, cp, bw << 1, op - cp);
					}
					g.drawLine(px2, hp, px2, cp);
					g.drawLine(px2, lp, px2, op);
				} else {
					g.setColor(Config.downColor);
					if (cp == op) {
						g.drawLine(px2 - bw, cp, px2 + bw, cp);
					} else {
						g.fillRect(px2 - bw, op, (bw << 1) + 1, cp - op + 1);
					}
					g.drawLine(px2, hp, px2, op);
					g.drawLine(px2, lp, px2, cp);
				}
			} else {
				int py2 = priceToY(this._cp[id]);
				// px and py start at -1, so the first visible point begins the line at itself;
				// later, if either is negative, the segment restarts from the previous bar's
				// point.
				if (px < 0 || py < 0) {
					if (id > this.scrollOffset) {
						prevX = indexToX((id - this.scrollOffset) - 1);
						prevY = priceToY(this._cp[id - 1]);
					} else {
						prevX = px2;
						prevY = py2;
					}
					px = prevX;
					py = prevY;
				}
				g.drawLine(px, py, px2, py2);
				px = px2;
				py = py2;
			}
		}
		int py3 = bottom + 1;
		// Period codes 1 and 2 and 100 to 103 get their own tags; every other code, including 0,
		// is tagged as daily.
		String label = this.period == 1 ? " W "
				: this.period == 2 ? " M "
				: this.period == 100 ? " 5 "
				: this.period == 101 ? " 15 "
				: this.period == 102 ? " 30 "
				: this.period == 103 ? " 60 "
				: " D ";
		int labelWidth = Config.measureText(label, 2);
		g.setColor(Config.borderColor);
		g.fillRect(0, py3, labelWidth, Config.lineGap);
		Config.drawText(g, label, 0, py3, 20, Config.highlightColor, 2);
		int lastMonth = 0;
		int lastYear = 0;
		int prevRight = this.left;
		for (int id2 = this.scrollOffset; id2 < this.count2; id2++) {
			int px3 = indexToX(id2 - this.scrollOffset);
			// Day periods group by _tp / 100 and minute periods by _tp / 10000; the group's
			// leading part (curMonth / 100) is printed only when it changes, otherwise just its
			// last two digits.
			int curMonth = this.period < 100 ? this._tp[id2] / 100 : this._tp[id2] / 10000;
			// A tick is drawn only where the group changes and the previous label has ended, so
			// labels never overlap.
			if (lastMonth != curMonth && px3 >= prevRight) {
				g.setColor(Config.borderColor);
				g.drawLine(px3, py3, px3, (py3 + Config.lineGap) - 1);
				int tx = px3 + 1;
				if (lastYear != curMonth / 100) {
					int lineYear = curMonth / 100;
					label = new StringBuffer().append(
							String.valueOf(lineYear)).append('/').append(
							Config.padNumber(curMonth % 100, 2)).toString();
					lastYear = lineYear;
				} else {
					label = Config.padNumber(curMonth % 100, 2);
				}
				// Labelling stops at the first label that would run past the screen edge.
				if (tx + Config.measureText(label, 2) >= BaseScreen.screenWidth) {
					break;
				}
				int labelWidth2 = Config.drawText(g, label, tx, py3, 20, Config.textColor, 2);
				prevRight = tx + labelWidth2;
				lastMonth = curMonth;
			}
		}
		drawKeypad(g);
	}

	protected final int indexToX(int id) {
		// Centre of a column: left 30, barWidth 6 and id 2 give 30 + 12 + 3 = 45.
		return this.left + (this.barWidth * id) + (this.barWidth / 2);
	}

	protected final void handleKey(int command) {
		// Key code 42 is the star key; it and the left soft key do nothing in line mode.
		if (command == Config.keySoftLeft || command == 42) {
			if (this.simpleMode == 0) {
				super.handleKey(command);
				return;
			}
			return;
		} else if ((command != Config.zoomIn && command != Config.zoomOut)
				|| this.selectedIndex2 >= 0) {
			super.handleKey(command);
			return;
		} else {
			int oldWidth = this.barWidth;
			// Widths step through 2, 4, 6 and 10; zooming past either end leaves the width
			// unchanged and skips the redraw.
			if (command == Config.zoomIn) {
				if (this.barWidth == 2) {
					this.barWidth = 4;
				} else if (this.barWidth == 4) {
					this.barWidth = 6;
				} else if (this.barWidth == 6) {
					this.barWidth = 10;
				}
			} else if (command == Config.zoomOut) {
				if (this.barWidth == 10) {
					this.barWidth = 6;
				} else if (this.barWidth == 6) {
					this.barWidth = 4;
				} else if (this.barWidth == 4) {
					this.barWidth = 2;
				}
			}
			if (this.barWidth != oldWidth) {
				// Rescales to the bars that fit at the new width without moving the left margin.
				recomputeRange(false);
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
				return;
			}
			return;
		}
	}

	protected final void handleCommand(String label) {
		if (label.equals("05")) {
			ChartScreen s = new ChartScreen(this.parent);
			s.setSession(this.session);
			MainCanvas.instance.setScreen(s);
		} else if ((!BaseScreen.restricted && !this.session.isWatched()) || !label.equals("02")) {
			if (label.equals("08")) {
				// Period cycles 0, 1, 2, 100, 101, 102, 103 and back to 0.
				if (this.period == 2) {
					this.period = 100;
				} else if (this.period == 103) {
					this.period = 0;
				} else {
					this.period = (short) (this.period + 1);
				}
				onActivate();
				startHeartbeat();
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			} else if (label.equals("07")) {
				this.indicatorType = (short) (this.indicatorType + 1);
				// Indicator type cycles through 2 to 7.
				if (this.indicatorType > 7) {
					this.indicatorType = 2;
				}
				setIndicator(this.indicatorType);
				onActivate();
				startHeartbeat();
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			} else {
				super.handleCommand(label);
			}
		} else {
			TomorrowHintScreen s = new TomorrowHintScreen(this.parent, this.period);
			s.setSession(this.session);
			MainCanvas.instance.setScreen(s);
		}
	}

	protected final void onActivate() {
		// Clearing the count makes the next request fetch the full history for the new period or
		// indicator.
		this.count2 = 0;
		updateSoftKeys();
		recomputeRange(true);
	}

	private void recomputeRange(boolean all) {
		int lowVal;
		int highVal;
		if (all) {
			// With all set the range covers every loaded bar; otherwise only as many of the newest
			// bars as fit the current width.
			this.rows = this.count2;
		} else {
			this.rows = ((this.right - this.left) + 1) / this.barWidth;
		}
		int firstId2 = this.count2 - this.rows;
		if (firstId2 < 0) {
			firstId2 = 0;
		}
		// With no bars both extremes stay 0 and the minimum span below turns the scale into 0 to
		// 40.
		int highVal3 = 0;
		int lowVal3 = 0;
		for (int id = firstId2; id < this.count2; id++) {
			if (id == firstId2 || highVal3 < this._hp[id]) {
				highVal3 = this._hp[id];
			}
			if (id == firstId2 || lowVal3 > this._lp[id]) {
				lowVal3 = this._lp[id];
			}
		}
		if (this.simpleMode == 0) {
			this.mainIndicator.updateRange(firstId2, this.count2);
			if (this.mainIndicator.hasValues) {
				if (highVal3 < this.mainIndicator.maxValue) {
					highVal3 = this.mainIndicator.maxValue;
				}
				if (lowVal3 > this.mainIndicator.minValue) {
					lowVal3 = this.mainIndicator.minValue;
				}
			}
		}
		this.subIndicator.updateRange(firstId2, this.count2);
		if (this.subIndicator.hasValues) {
			highVal = this.subIndicator.maxValue;
			lowVal = this.subIndicator.minValue;
		} else {
			// Without indicator values the lower scale defaults to 0 to 100.
			highVal = 100;
			lowVal = 0;
		}
		// Price scale: high 1200 and low 1000 give grid values 1200, 1150, 1100, 1050 and 1000;
		// any span under 40 is stretched to 40.
		if (highVal3 - lowVal3 < 40) {
			highVal3 = lowVal3 + 40;
		}
		this.prices[0] = highVal3;
		this.prices[1] = ((highVal3 * 3) + lowVal3) / 4;
		this.prices[2] = (highVal3 + lowVal3) / 2;
		this.prices[3] = (highVal3 + (lowVal3 * 3)) / 4;
		this.prices[4] = lowVal3;
		this.pivots[0] = highVal;
		this.pivots[2] = lowVal;
		this.pivots[1] = (this.pivots[0] + this.pivots[2]) / 2;
		if (all) {
			// The left margin is measured only on a full pass, so loadState runs the full pass
			// first and then rescales to the visible window.
			this.left = measureWidth() + 1;
			this.right = BaseScreen.screenWidth - 2;
		}
	}

	public final int getSoftKeyCode() {
		// Packs the state into one number: indicator 3, period 101 and kMode 1 give 3000000 +
		// 101000 + 4 = 3101004.
		return this.kMode == 1
				? (this.indicatorType * 1000000) + (this.period * 1000) + 4
				: (this.indicatorType * 1000000) + (this.period * 1000);
	}

	public final boolean loadState(DataInputStream in, HttpWorker worker) {
		int i;
		try {
			byte flag = in.readByte();
			int stockId = in.readInt();
			short p = in.readShort();
			// The reply must echo the requested mode, stock code and period and carry a nonzero
			// byte, or the current bars stay untouched.
			if (flag == this.simpleMode && stockId == this.session.code
					&& p == this.period && (i = in.readByte()) != 0) {
				int ft = in.readByte();
				this.session.quoteTime = in.readInt();
				// Flag bits: 0x80 marks the signal feature as unavailable, 1 adds name and
				// previous close, 2 switches the worker to heartbeat mode.
				if ((ft & 128) != 0) {
					this.alertPending = true;
				}
				if ((ft & 1) != 0) {
					this.session.name = Config.readString(in);
					Config.saveName(this.session.code, this.session.name);
					this.session.values[0] = in.readInt();
				}
				if ((ft & 2) != 0) {
					worker.heartbeatMode = true;
				}
				this.session.values[2] = in.readInt();
				if (flag == 0) {
					this.session.values[5] = in.readInt();
					this.session.values[6] = in.readInt();
				}
				// With close 1100 and previous close 1000, values[41] becomes 100 and values[42]
				// becomes 1000, the change in hundredths of a percent.
				if (this.session.values[2] > 0 && this.session.values[0] > 0) {
					this.session.values[41] = this.session.values[2]
							- this.session.values[0];
					this.session.values[42] = (int) (10000L * this.session.values[2] / this.session.values[0] - 10000L);
				} else {
					this.session.values[41] = 0;
					this.session.values[42] = 0;
				}
				short t = 0;
				short n = 2;
				short mtp = 0;
				if (flag == 0) {
					short pType2;
					// Candle replies must carry moving-average type 1, and parameter counts larger
					// than the panels' series counts are rejected.
					if ((pType2 = in.readShort()) != 1) {
						throw new Exception("indMA Type error");
					}
					t = in.readShort();
					if (t > this.mainIndicator.count) {
						throw new Exception("indMA Exp error");
					}
					for (int i2 = 0; i2 < t; i2++) {
						this.mainIndicator.series[i2].param = in.readShort();
					}
					n = in.readShort();
					mtp = in.readShort();
					if (mtp > this.subIndicator.count) {
						throw new Exception("pInd Exp error");
					}
					for (int i3 = 0; i3 < mtp; i3++) {
						short param = in.readShort();
						// Sub-indicator data for a type other than the current one is still read,
						// to keep the stream aligned, but discarded.
						if (this.indicatorType == n && this.subIndicator != null) {
							this.subIndicator.series[i3].param = param;
						}
					}
				}
				int si = in.readShort();
				int newCount = in.readShort();
				// Bars are written from index si on; a start beyond the loaded count or more than
				// 320 bars skips the update.
				if (si >= 0 && si <= this.count2 && newCount >= si && newCount <= 320) {
					this.count2 = newCount;
					for (int id = si; id < this.count2; id++) {
						this._tp[id] = in.readInt();
						if (flag == 0) {
							this._op[id] = in.readInt();
							this._hp[id] = in.readInt();
							this._lp[id] = in.readInt();
							this._cp[id] = in.readInt();
							this._sg[id] = in.readByte();
							for (int i4 = 0; i4 < t; i4++) {
								this.mainIndicator.series[i4].values[id] = in.readInt();
							}
							for (int i5 = 0; i5 < mtp; i5++) {
								i = in.readInt();
								if (this.indicatorType == n && this.subIndicator != null) {
									this.subIndicator.series[i5].values[id] = i;
								}
							}
						} else {
							// Line mode sends one value per bar, copied into all four price
							// arrays.
							i = in.readInt();
							this._cp[id] = i;
							this._lp[id] = i;
							this._hp[id] = i;
							this._op[id] = i;
						}
					}
					if (this.count2 > 0) {
						this.latestTime = this._tp[this.count2 - 1] % 10000;
					} else {
						this.latestTime = 0;
					}
					recomputeRange(true);
					recomputeRange(false);
				}
			}
		} catch (Exception e) {
			// Any parse error clears the chart rather than leaving partly filled arrays.
			this.count2 = 0;
		}
		// Shows a message screen when the reply flagged the signal feature unavailable while
		// signal candles are shown.
		if (this.alertPending && this.kMode == 0 && this.simpleMode == 0) {
			MainCanvas.instance.setScreen(new MessageScreen(this.parent, 101, "此功能需拨打4001234567开通。操盘线，犹如股票的X光线，剖析个股涨跌的趋势，明确提示个股B点买、S点卖提示信号，抓上涨避下跌！"));
		}
		return true;
	}

	public final void saveState(DataOutputStream out) {
		try {
			// Clearing the flag here means only a reply that sets it again brings the message
			// back.
			this.alertPending = false;
			out.writeByte(this.simpleMode);
			out.writeInt(this.session.code);
			out.writeShort(this.period);
			out.writeShort((short) (BaseScreen.screenWidth / 2));
			// -1 in place of the previous close asks for the name and close again, since loadState
			// reads them only under flag bit 1.
			if (this.session.name.length() == 0) {
				out.writeInt(-1);
			} else {
				out.writeInt(this.session.values[0]);
			}
			int lastTime = 0;
			if (this.count2 > 0) {
				lastTime = this._tp[this.count2 - 1];
			}
			if (lastTime > 0) {
				out.writeInt(this.session.values[2]);
				out.writeInt(this.session.values[5]);
				out.writeInt(lastTime);
			} else {
				// With no bars, -1, -1 and time 0 are sent, and the reply's start index must then
				// be 0.
				out.writeInt(-1);
				out.writeInt(-1);
				out.writeInt(0);
			}
			if (this.simpleMode == 0) {
				out.writeShort(1);
				this.mainIndicator.writeSettings(out);
				// Type 0 is sent when there is no lower indicator panel.
				if (this.subIndicator == null) {
					out.writeShort(0);
					return;
				}
				out.writeShort(this.indicatorType);
				this.subIndicator.writeSettings(out);
			}
		} catch (Exception e) {
		}
	}

	public final int getRequestSize() {
		// The fixed part is 25 bytes: a byte, an int, two shorts and four ints as written by
		// saveState; candles add 4 for the two type shorts.
		int size = 25;
		if (this.simpleMode == 0) {
			size = 25 + 4 + this.mainIndicator.getSettingsSize();
			if (this.subIndicator != null) {
				size += this.subIndicator.getSettingsSize();
			}
		}
		return size;
	}

	public final short getCommand() {
		return 507;
	}

	private void setIndicator(short t) {
		this.indicatorType = t;
		this.subIndicator = null;
		// Type 2 is volume with line style 5; types 3 to 7 use style -100; any other type leaves
		// no lower panel.
		if (this.indicatorType == 2) {
			this.showVolume = true;
			this.lineStyle = (byte) 5;
			this.subIndicator = new VolumePanel(this);
		} else if (this.indicatorType == 3) {
			this.showVolume = false;
			this.lineStyle = (byte) -100;
			this.subIndicator = new MacdPanel(this);
		} else if (this.indicatorType == 4) {
			this.showVolume = true;
			this.lineStyle = (byte) -100;
			this.subIndicator = new KdjPanel(this);
		} else if (this.indicatorType == 5) {
			this.showVolume = true;
			this.lineStyle = (byte) -100;
			this.subIndicator = new RsiPanel(this);
		} else if (this.indicatorType == 6) {
			this.showVolume = true;
			this.lineStyle = (byte) -100;
			this.subIndicator = new WrPanel(this);
		} else if (this.indicatorType == 7) {
			this.showVolume = false;
			this.lineStyle = (byte) -100;
			this.subIndicator = new VrPanel(this);
		}
	}

	protected final int getCount() {
		return this.count2;
	}

	// 第 id 根 K 线收盘不低于开盘 (成交量柱的颜色)
	final boolean isRising(int id) {
		return this._cp[id] >= this._op[id];
	}

	public final void setStockCode(int code) {
		super.setStockCode(code);
		updateLayoutMode();
	}

	protected final void setSession(StockQuote s) {
		super.setSession(s);
		updateLayoutMode();
	}

	private void updateLayoutMode() {
		byte oldMode = this.simpleMode;
		// Funds switch to the line chart; a mode change rebuilds the menu in full-menu mode or
		// only relabels the OK key.
		if (this.session.isFund()) {
			this.simpleMode = 1;
		} else {
			this.simpleMode = 0;
		}
		if (this.simpleMode != oldMode) {
			if (Config.fullMenu) {
				onResume();
			} else if (this.simpleMode == 0) {
				this.okLabel = "菜单";
			} else {
				this.okLabel = "";
			}
		}
	}

	protected final void onResume() {
		this.okLabel = "菜";
		this.cancelLabel = "返";
		if (this.simpleMode == 0) {
			// Slot 2 toggles between codes 105 and 101 so updateSoftKeys can swap it as kMode
			// changes; line mode gets four items and no toggle.
			this.customItems = new MenuItem2[8];
			this.customItems[0] = new MenuItem2(this, Config.keySoftLeft, "菜");
			if (this.kMode == 1) {
				this.customItems[1] = new MenuItem2(this, 1, "键");
				this.customItems[2] = new MenuItem2(this, 101, "操");
				this.customItems[3] = new MenuItem2(this, 103, "行");
				this.customItems[4] = new MenuItem2(this, 104, "即");
			} else {
				this.customItems[1] = new MenuItem2(this, 1, "键");
				this.customItems[2] = new MenuItem2(this, 105, "K");
				this.customItems[3] = new MenuItem2(this, 103, "行");
				this.customItems[4] = new MenuItem2(this, 104, "即");
			}
			this.customItems[5] = new MenuItem2(this, Config.zoomIn, "放");
			this.customItems[6] = new MenuItem2(this, Config.zoomOut, "缩");
			this.customItems[7] = new MenuItem2(this, Config.keySoftRight, "返");
		} else {
			this.customItems = new MenuItem2[4];
			this.customItems[0] = new MenuItem2(this, 1, "键");
			this.customItems[1] = new MenuItem2(this, Config.zoomIn, "放");
			this.customItems[2] = new MenuItem2(this, Config.zoomOut, "缩");
			this.customItems[3] = new MenuItem2(this, Config.keySoftRight, "返");
		}
		computeItemGap();
	}

	protected final void updateSoftKeys() {
		if (this.customItems != null && this.simpleMode == 0 && (!BaseScreen.restricted || this.session.isWatched() || this.session.isSmeBoard())) {
			if (this.kMode == 1) {
				// kMode 1 offers 101 to go back to signal candles, kMode 0 offers 105 for plain
				// candles.
				this.customItems[2].update(101, "操");
			} else {
				this.customItems[2].update(105, "K");
			}
		}
	}

	public final boolean handleKeyEvent(int k) {
		short tp;
		if (k != 101 && k != 105) {
			// Codes 15101 to 15106 map to indicator types 2 to 7; the data is cleared only when
			// the type changes, but the heartbeat always restarts.
			if (k >= 15101 && k <= 15106) {
				short tp2 = (short) ((k - 15101) + 2);
				if (this.indicatorType != tp2) {
					setIndicator(tp2);
					onActivate();
				}
				startHeartbeat();
				return true;
			} else if (k == 53) {
				MainCanvas.instance.setScreen(new IndicatorParamsScreen(this, this.indicatorType));
				return true;
			} else if (k < 15201 || k > 15207) {
				return super.handleKeyEvent(k);
			} else {
				// Codes 15201 to 15203 give periods 0 to 2 and 15204 to 15207 give 100 to 103:
				// 15205 gives 101, also saved as the default period.
				if (k <= 15203) {
					tp = (short) (k - 15201);
				} else {
					tp = (short) ((k - 15204) + 100);
				}
				if (this.period != tp) {
					this.period = tp;
					Config.defaultPeriod = this.period;
					onActivate();
				}
				startHeartbeat();
				return true;
			}
		} else if (k == 105) {
			// Code 105 selects plain candles and 101 returns to signal mode; neither clears the
			// loaded bars.
			this.kMode = 1;
			updateSoftKeys();
			startHeartbeat();
			return true;
		} else {
			this.kMode = 0;
			updateSoftKeys();
			startHeartbeat();
			return true;
		}
	}

	public final void resetIndicators() {
		this.count2 = 0;
		// Fresh panels drop any series parameters loaded from earlier replies.
		this.mainIndicator = new MovingAveragePanel(this);
		setIndicator(this.indicatorType);
	}
}
