/*
 * Indicator panel with K=, D=, J= labels. writeSettings writes a count of 3 and then
 * indicatorParams[9..11], the KDJ slot in IndicatorParamsScreen. updateRange fixes the range to
 * 0..100000.
 */
package cysaren;

import java.io.DataOutputStream;

final class KdjPanel
	extends IndicatorPanel
{
	KdjPanel(KlineChartScreen owner)
	{
		super(owner);
		
		this.title = "";
		this.setLabels(new String[] {
			"K=", "D=", "J="
		});
	}

	final void writeSettings(DataOutputStream dos)
	{
		int index;
		
		try {
			dos.writeShort(3);
			for (index = 0; index < 3; index++)
				dos.writeShort((short) Config.indicatorParams[index + 9]);
		} catch (Exception e) { return; }
	}

	final void updateRange(int k, int j)
	{
		this.hasValues = true;
		this.maxValue = 100000;
		this.minValue = 0;
	}
}
