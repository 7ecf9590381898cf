/*
 * Defines the moving-average indicator panel: its three line labels come from the first three
 * Config.indicatorParams, writeSettings sends a count of 3 followed by those periods as shorts,
 * and scaleValue maps values to screen rows through the owning chart's priceToY.
 */
package cysaren;

import java.io.DataOutputStream;

/**
 * An indicator panel for the three moving-average periods in Config.indicatorParams.
 */
final class MovingAveragePanel extends IndicatorPanel
{
 private final KlineChartScreen owner;

 MovingAveragePanel(KlineChartScreen parent)
 {
  super(parent);
  owner = parent;
  title = "MA ";
  String[] labels = new String[3];
  for (int i = 0; i < 3; ++i)
   labels[i] = Config.indicatorParams[i] + "=";
  setLabels(labels);
 }
 
 final void writeSettings(DataOutputStream dos)
 {
  try
  {
   dos.writeShort(3);
   for (int i = 0; i < 3; ++i)
    dos.writeShort((short) Config.indicatorParams[i]);
  }
  catch (Exception e) {}
 }
 
 final int scaleValue(int index)
 {
  return owner.priceToY(index);
 }
}
