/*
 * An indicator panel with three series labelled DIF, DEA and MACD. It draws the first two as lines
 * in the first two series colors and the third as a histogram, and draws nothing unless exactly
 * three series are present.
 */
package cysaren;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

final class MacdPanel extends IndicatorPanel {

	MacdPanel(KlineChartScreen parent) {
		super(parent);
		title = "";
		setLabels(new String[] { "DIF=", "DEA=", "MACD=" });
	}

	/**
	 * Writes a count of 3, then entries 6 to 8 of Config.indicatorParams as shorts.
	 */
	final void writeSettings(DataOutputStream dos) {
		try {
			dos.writeShort(3);
			for (int i = 0; i < 3; i++) {
				dos.writeShort((short) Config.indicatorParams[i + 6]);
			}
		} catch (Exception ex) {
		}
	}

	final void drawPanel(Graphics g, int yTop, int height) {
		if (series != null && series.length == 3) {
			drawLine(g, series[0], yTop, height, Config.seriesColors[0]);
			drawLine(g, series[1], yTop, height, Config.seriesColors[1]);
			drawHistogram(g, series[2], yTop, height);
		}
	}
}
