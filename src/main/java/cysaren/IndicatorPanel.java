package cysaren;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 指标: base of the K-line chart's indicators (MA on the price area; VOL, MACD, KDJ, RSI, WR, VR in
 * the lower area). The client computes nothing: the 507 reply carries one value per bar for every
 * series, which KlineChartScreen.loadState stores in series[i].values. A subclass names its series
 * with setLabels and writes its parameters in writeSettings; getSettingsSize must equal the bytes
 * writeSettings writes (it goes into the request size).
 */
abstract class IndicatorPanel {
	// 一条指标线: 名称, 参数, 每根 K 线一个值 (KlineChartScreen holds at most 320 bars)
	static final class Series {
		String label = "";
		short param = 0;
		int[] values = new int[320];
	}

	KlineChartScreen owner;
	String title = "";
	Series[] series = null;
	// 指标线条数
	int count = 0;
	boolean hasValues = false;
	int maxValue = 0;
	int minValue = 0;

	IndicatorPanel(KlineChartScreen owner) {
		this.owner = owner;
	}

	void setLabels(String[] labels) {
		this.count = labels.length;
		this.series = new Series[this.count];
		for (int i = 0; i < this.count; i++) {
			this.series[i] = new Series();
			this.series[i].label = labels[i];
		}
	}

	abstract void writeSettings(DataOutputStream out);

	// short count, then count shorts
	int getSettingsSize() {
		return 2 + 2 * this.count;
	}

	/**
	 * Range of every series over the bars first..end-1. maxValue stays above minValue, because
	 * KLinePanel.volumeToY divides by their difference.
	 */
	void updateRange(int first, int end) {
		this.hasValues = false;
		for (int i = 0; i < this.count; i++) {
			for (int id = first; id < end; id++) {
				int v = this.series[i].values[id];
				if (!this.hasValues || v > this.maxValue) {
					this.maxValue = v;
				}
				if (!this.hasValues || v < this.minValue) {
					this.minValue = v;
				}
				this.hasValues = true;
			}
		}
		if (this.hasValues && this.maxValue <= this.minValue) {
			this.maxValue = this.minValue + 1;
		}
	}

	// y of a value: the lower area by default
	int scaleValue(int value) {
		return this.owner.volumeToY(value);
	}

	void drawPanel(Graphics g, int first, int end) {
		for (int i = 0; i < this.count; i++) {
			drawLine(g, this.series[i], first, end, Config.seriesColors[i % Config.seriesColors.length]);
		}
	}

	void drawLine(Graphics g, Series s, int first, int end, int color) {
		g.setColor(color);
		int px = 0;
		int py = 0;
		for (int id = first; id < end; id++) {
			int x = this.owner.indexToX(id - first);
			int y = scaleValue(s.values[id]);
			if (id > first) {
				g.drawLine(px, py, x, y);
			}
			px = x;
			py = y;
		}
	}

	// 柱状线: from the zero line to the value, red above zero and green below
	void drawHistogram(Graphics g, Series s, int first, int end) {
		int y0 = scaleValue(0);
		for (int id = first; id < end; id++) {
			int x = this.owner.indexToX(id - first);
			g.setColor(s.values[id] >= 0 ? Config.upColor : Config.downColor);
			g.drawLine(x, y0, x, scaleValue(s.values[id]));
		}
	}

	/**
	 * One small-font line whose bottom is y: the title, then "label value" of each series at bar
	 * index in its line colour, the value formatted as CellValue type cellType. With index < 0
	 * only the title is drawn.
	 */
	void drawLegend(Graphics g, int x, int y, int index, short cellType) {
		x += Config.drawText(g, this.title, x, y, Graphics.BOTTOM | Graphics.LEFT, Config.textColor, 2);
		if (index < 0 || this.series == null) {
			return;
		}
		CellValue cell = new CellValue();
		cell.type = cellType;
		cell.market = this.owner.session.code;
		cell.decimals = 2;
		for (int i = 0; i < this.count; i++) {
			cell.rawValue = this.series[i].values[index];
			x += Config.drawText(g, this.series[i].label + cell.format() + " ", x, y, Graphics.BOTTOM | Graphics.LEFT,
					Config.seriesColors[i % Config.seriesColors.length], 2);
		}
	}
}
