package cysaren;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 成交量均线 (indicator type 2): the volume bars and two moving averages of the volume. The 507
 * reply sends three series per bar: VOL, MAVOL(p1), MAVOL(p2) (p1, p2 = indicatorParams[3], [4]).
 */
final class VolumePanel extends IndicatorPanel {
	VolumePanel(KlineChartScreen owner) {
		super(owner);
		this.title = "";
		setLabels(new String[] { "VOL=", Config.indicatorParams[3] + "=", Config.indicatorParams[4] + "=" });
	}

	final void writeSettings(DataOutputStream out) {
		try {
			out.writeShort(2);
			out.writeShort((short) Config.indicatorParams[3]);
			out.writeShort((short) Config.indicatorParams[4]);
		} catch (Exception e) {
		}
	}

	// two parameters for three series
	final int getSettingsSize() {
		return 6;
	}

	// bars stand on the bottom line
	final void updateRange(int first, int end) {
		super.updateRange(first, end);
		this.minValue = 0;
		if (this.maxValue <= 0) {
			this.maxValue = 1;
		}
	}

	// volume bars like the candles (rising hollow red, falling filled green), then the two averages
	final void drawPanel(Graphics g, int first, int end) {
		int bw = (this.owner.indexToX(1) - this.owner.indexToX(0)) / 2 - 1;
		int y0 = scaleValue(0);
		for (int id = first; id < end; id++) {
			int x = this.owner.indexToX(id - first);
			int y = scaleValue(this.series[0].values[id]);
			if (this.owner.isRising(id)) {
				g.setColor(Config.upColor);
				g.drawRect(x - bw, y, bw << 1, y0 - y);
			} else {
				g.setColor(Config.downColor);
				g.fillRect(x - bw, y, (bw << 1) + 1, y0 - y + 1);
			}
		}
		for (int i = 1; i < this.count; i++) {
			drawLine(g, this.series[i], first, end, Config.seriesColors[i % Config.seriesColors.length]);
		}
	}
}
