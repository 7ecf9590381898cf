package cysaren;

import java.io.DataOutputStream;

/**
 * RSI (indicator type 5): two lines, RSI(p1) and RSI(p2) (p1, p2 = indicatorParams[12], [13]),
 * sent by the server in thousandths (0..100000).
 */
final class RsiPanel extends IndicatorPanel {
	RsiPanel(KlineChartScreen owner) {
		super(owner);
		this.title = "RSI ";
		setLabels(new String[] { Config.indicatorParams[12] + "=", Config.indicatorParams[13] + "=" });
	}

	final void writeSettings(DataOutputStream out) {
		try {
			out.writeShort(2);
			out.writeShort((short) Config.indicatorParams[12]);
			out.writeShort((short) Config.indicatorParams[13]);
		} catch (Exception e) {
		}
	}

	// 0..100 like KDJ
	final void updateRange(int first, int end) {
		this.hasValues = true;
		this.maxValue = 100000;
		this.minValue = 0;
	}
}
