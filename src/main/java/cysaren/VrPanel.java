/*
 * VR indicator panel with one period parameter, indicatorParams[18], labelled and sent to the
 * server.
 */
package cysaren;

import java.io.DataOutputStream;

final class VrPanel extends IndicatorPanel {
	VrPanel(final KlineChartScreen chart) {
		super(chart);
		title = "VR ";
		final String[] paramLabels = new String[1];
		paramLabels[0] = new StringBuffer().append(String.valueOf(Config.indicatorParams[18])).append('=').toString();
		setLabels(paramLabels);
	}
	
	final void writeSettings(final DataOutputStream w) {
		try {
			w.writeShort(1);
			w.writeShort((short)Config.indicatorParams[18]);
		} catch (final Exception ignored) {}
	}

	/**
	 * Four bytes: the count short plus one period short.
	 */
	final int getSettingsSize() {
		return 4;
	}
}
