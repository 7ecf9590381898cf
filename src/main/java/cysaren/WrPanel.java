package cysaren;

import java.io.DataOutputStream;

/**
 * WR (indicator type 6, menu "WR", "WR参数"): one line, WR(p) (p = indicatorParams[15]), sent by
 * the server in thousandths (0..100000).
 */
final class WrPanel extends IndicatorPanel {
	WrPanel(KlineChartScreen owner) {
		super(owner);
		this.title = "WR ";
		setLabels(new String[] { Config.indicatorParams[15] + "=" });
	}

	final void writeSettings(DataOutputStream out) {
		try {
			out.writeShort(1);
			out.writeShort((short) Config.indicatorParams[15]);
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
