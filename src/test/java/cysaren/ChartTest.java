/*
 * Drives the intraday and K-line chart screens, both from the quote page's menus and by typed
 * shortcut codes, and reads their arrays and panels by field name to check the data drawn. Before
 * each test, home logs in and resets the default period, the refresh interval and the screen, so a
 * period chosen in one test does not carry into the next. The last four tests build the chart
 * screens directly to check the request layout written by saveState, the dropping of oversize
 * replies in loadState, and the price and indicator scaling.
 */
package cysaren;

import static cysaren.Emulator.get;
import static cysaren.Emulator.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Issue 5: intraday chart, K-line chart with its indicators, indicator parameters (J8-J10). */
public class ChartTest {
  @Before
  public void home() throws Exception {
    Emulator.login();
    BaseScreen.inputBox.textField.directInput = true;
    Config.defaultPeriod = 0; // the 周期 menu keeps the last choice
    // The intraday test lowers this to 1 when it needs the next poll to come soon.
    Config.refreshInterval = 10;
    MainCanvas.instance.setScreen(null);
    Emulator.waitFor(MainMenu.class, 5000);
  }

  /** Waits until the chart holds data again after its last reset. */
  static KLinePanel loaded(Class type) throws Exception {
    KLinePanel c = (KLinePanel) Emulator.waitFor(type, 5000);
    // Polls every 50 ms for up to 8 seconds (160 × 50 ms) until the chart has bars and is not
    // connecting, then waits another 100 ms.
    for (int i = 0; i < 160 && (c.getCount() == 0 || c.connecting); i++) {
      Thread.sleep(50);
    }
    assertTrue(type.getName() + " empty", c.getCount() > 0);
    Thread.sleep(100);
    return c;
  }

  static QuotePage quote(String code) throws Exception {
    Emulator.type(code);
    Emulator.key(Config.keyFire);
    QuotePage page = (QuotePage) Emulator.waitFor(QuotePage.class, 5000);
    // The session name stays empty until the quote reply arrives, and the same 8-second limit
    // applies.
    for (int i = 0; i < 160 && page.session.name.length() == 0; i++) {
      Thread.sleep(50);
    }
    return page;
  }

  static int[] ints(Object o, String name) throws Exception {
    return (int[]) get(o, name);
  }

  @Test
  public void intradayChartFromQuotePageWithCursorAndRefresh() throws Exception {
    QuotePage page = quote("600036"); // no minute prices in the data: drawn from the day's bar
    pick(true, "图形", "走势");
    ChartScreen c = (ChartScreen) loaded(ChartScreen.class);
    assertSame(page.session, c.session);
    int n = c.getCount();
    // latestTime is the clock time of the last of the n minutes. The price line runs from
    // session.values[1] at the first minute to values[2] at the last.
    assertEquals(StockQuote.toClockTime(n - 1), c.latestTime);
    assertEquals(c.session.values[1], ints(c, "_pp")[0]);
    assertEquals(c.session.values[2], ints(c, "_pp")[n - 1]);
    assertTrue(ints(c, "_ap")[n - 1] > 0 && ints(c, "_vp")[n - 1] > 0);
    assertEquals(c.session.values[0], c.prices[2]); // the grid centres on the previous close
    // Left with no cursor shown places the cursor on the last minute.
    Emulator.key(Config.keyLeft);
    Emulator.paint("j8_intraday");
    assertEquals(n - 1, c.selectedIndex2);
    Config.refreshInterval = 1;
    c.session.values[2] = 0; // a stale price is replaced by the next poll
    for (int i = 0; i < 100 && c.session.values[2] == 0; i++) {
      Thread.sleep(50);
    }
    // The poll must rewrite the session price and the last point of the price line with the same
    // value.
    assertEquals(ints(c, "_pp")[n - 1], c.session.values[2]);
  }

  @Test
  public void klineChartPeriodsIndicatorsZoomCursor() throws Exception {
    quote("600000");
    pick(true, "图形", "Ｋ线");
    KlineChartScreen k = (KlineChartScreen) loaded(KlineChartScreen.class);
    assertEquals(1, k.kMode);
    IndicatorPanel ma = (IndicatorPanel) get(k, "mainIndicator");
    IndicatorPanel sub = (IndicatorPanel) get(k, "subIndicator");
    int last = k.getCount() - 1;
    assertEquals(Config.indicatorParams[0], ma.series[0].param);
    // The first moving average must be within a fifth of the last close: a close of 1000 allows
    // 801 to 1199.
    assertTrue(Math.abs(ma.series[0].values[last] - ints(k, "_cp")[last]) < ints(k, "_cp")[last] / 5);
    assertTrue(sub instanceof VolumePanel && sub.series[0].values[last] > 0 && sub.series[2].values[last] > 0);
    pick(true, "周期", "60分钟");
    loaded(KlineChartScreen.class);
    // 60分钟 sets period 103. Its times have at most 1500 in the low four digits and at most 1231 in
    // the high part.
    assertEquals((short) 103, k.period);
    int tp = ints(k, "_tp")[k.getCount() - 1];
    assertTrue(tp % 10000 <= 1500 && tp / 10000 <= 1231); // MMDDHHMM
    // Shortcut 08 brings back period 0, whose times are full dates above 19900000.
    Emulator.type("08");
    Emulator.key(Config.keyFire);
    loaded(KlineChartScreen.class);
    assertEquals((short) 0, k.period);
    assertTrue(ints(k, "_tp")[0] > 19900000);
    pick(true, "指标", "KDJ");
    loaded(KlineChartScreen.class);
    assertTrue(get(k, "subIndicator") instanceof KdjPanel);
    // Shortcut 07 yields a new chart screen, so k is fetched again. Its lower panel is RSI.
    Emulator.type("07");
    Emulator.key(Config.keyFire);
    k = (KlineChartScreen) loaded(KlineChartScreen.class);
    sub = (IndicatorPanel) get(k, "subIndicator");
    assertTrue(sub instanceof RsiPanel && sub.series[1].values[k.getCount() - 1] > 0);
    // One zoom step sets the bar width to 10.
    Emulator.key(Config.zoomIn);
    assertEquals(10, get(k, "barWidth"));
    Emulator.key(Config.keyLeft);
    Emulator.paint("j9_cursor");
    assertEquals(k.getCount() - 1, k.selectedIndex2);
  }

  @Test
  public void tradingLineOnlyOnOpenCodesAndFundLine() throws Exception {
    // Shortcut 03 opens the intraday chart, and 02 then opens the K-line chart in mode 0. At least
    // one bar must carry a mark of 1 or -1 in _sg.
    Emulator.type("03");
    Emulator.key(Config.keyFire);
    loaded(ChartScreen.class);
    Emulator.type("02");
    Emulator.key(Config.keyFire);
    KlineChartScreen k = (KlineChartScreen) loaded(KlineChartScreen.class);
    Emulator.paint("j9_signals");
    assertEquals(0, k.kMode);
    byte[] sg = (byte[]) get(k, "_sg");
    boolean marks = false;
    for (int i = 0; i < k.getCount(); i++) {
      marks |= sg[i] == 1 || sg[i] == -1;
    }
    assertTrue(marks);
    pick(true, "周期", "5分钟"); // kept for the fund's chart below
    loaded(KlineChartScreen.class);
    MainCanvas.instance.setScreen(null);
    quote("600000");
    // For 600000, 操盘线 only shows a message screen.
    pick(true, "特色功能", "操盘线");
    Emulator.waitFor(MessageScreen.class, 5000);
    // Opens list item 1061101 and waits up to 5 seconds for rows before firing on the first one.
    MainCanvas.instance.homeScreen.openItem(1061101);
    BaseScreen list = Emulator.waitFor(SortedStockScreen.class, 5000);
    for (int i = 0; i < 100 && ((Integer) get(list, "rowCount")).intValue() == 0; i++) {
      Thread.sleep(50);
    }
    Emulator.key(Config.keyFire);
    k = (KlineChartScreen) loaded(KlineChartScreen.class);
    Emulator.paint("j9_fund");
    assertEquals((byte) 1, get(k, "simpleMode"));
    assertEquals((short) 100, k.period); // a fund's net values are daily whatever the period
    assertTrue(ints(k, "_tp")[0] > 19900000);
    // The fund chart's first bar must have its close equal to its high.
    assertEquals(ints(k, "_cp")[0], ints(k, "_hp")[0]);
    boolean restricted = BaseScreen.restricted;
    // The switch to full access lasts only for the 07 shortcut. The old value is put back before
    // the assertion.
    BaseScreen.restricted = false; // full access: 操/K replace the third item of the K-line menu only
    Emulator.type("07");
    Emulator.key(Config.keyFire);
    BaseScreen.restricted = restricted;
    assertEquals("缩", k.customItems[2].label);
  }

  @Test
  public void indicatorParamsChangeTheChartAndAreKept() throws Exception {
    quote("600000");
    pick(true, "图形", "Ｋ线");
    KlineChartScreen k = (KlineChartScreen) loaded(KlineChartScreen.class);
    pick(true, "指标参数");
    IndicatorParamsScreen p = (IndicatorParamsScreen) Emulator.waitFor(IndicatorParamsScreen.class, 5000);
    Emulator.key(Config.keyLeft); // 成交量均线 -> K线均线
    Emulator.key(Config.keyDown);
    Emulator.key(Config.keySoftRight); // clears the 5
    Emulator.type("7");
    Emulator.paint("j10_params");
    // Saving returns to the same chart, which reloads with MA 7 and the label 7=.
    Emulator.key(Config.keySoftLeft);
    assertSame(k, loaded(KlineChartScreen.class));
    IndicatorPanel ma = (IndicatorPanel) get(k, "mainIndicator");
    assertEquals(7, ma.series[0].param);
    assertEquals("7=", ma.series[0].label);
    // Setting 5 in memory and then loading the settings must bring back 7, which proves the new
    // value was saved.
    Config.indicatorParams[0] = 5;
    Config.loadSettings(); // as at the next start
    assertEquals(7, Config.indicatorParams[0]);
    // out of bounds: 999 is cut to 365; a field at 0 leaves on the right soft key without saving
    pick(true, "指标参数");
    Emulator.waitFor(IndicatorParamsScreen.class, 5000);
    Emulator.key(Config.keyDown);
    Emulator.type("999");
    assertEquals("365", ((TextItem) ((FormItem[]) get(Emulator.screen(), "items"))[1]).getText());
    // Two right soft keys leave without saving, so indicatorParams[3] keeps 5.
    Emulator.key(Config.keySoftRight);
    Emulator.key(Config.keySoftRight);
    assertSame(k, Emulator.waitFor(KlineChartScreen.class, 5000));
    assertEquals(5, Config.indicatorParams[3]);
    // Puts back and saves the default 5 so that later tests and starts see it.
    Config.indicatorParams[0] = 5;
    Config.saveSettings();
  }

  static KlineChartScreen chart(int code, int type) throws Exception {
    KlineChartScreen k = new KlineChartScreen(MainCanvas.instance.homeScreen);
    k.setStockCode(code);
    // setIndicator is private, so it is called by reflection with the indicator type as a short.
    java.lang.reflect.Method m = KlineChartScreen.class.getDeclaredMethod("setIndicator", short.class);
    m.setAccessible(true);
    m.invoke(k, new Object[] {Short.valueOf((short) type)});
    return k;
  }

  @Test
  public void klineRequestLayoutForEveryPeriodAndIndicator() throws Exception {
    short[] periods = {0, 1, 2, 100, 101, 102, 103};
    int[] subParams = {2, 3, 3, 2, 1, 1}; // VOL MACD KDJ RSI WR VR
    for (int type = 2; type <= 7; type++) {
      for (int i = 0; i < periods.length; i++) {
        KlineChartScreen k = chart(600000, type);
        k.period = periods[i];
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        k.saveState(new java.io.DataOutputStream(b));
        // The request must be exactly getRequestSize bytes. It holds a leading 0 byte, the code,
        // the period, half the screen width, and -1 for the name. After skipped bytes come the
        // main block (1, 3, MA parameter), then the lower panel's type and the short its
        // writeSettings puts first, which for WR is 1.
        assertEquals(k.getRequestSize(), b.size());
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(b.toByteArray()));
        assertEquals(0, in.readByte());
        assertEquals(600000, in.readInt());
        assertEquals(periods[i], in.readShort());
        assertEquals(BaseScreen.screenWidth / 2, in.readShort());
        assertEquals(-1, in.readInt()); // no name yet: ask for it
        in.skipBytes(12);
        assertEquals(1, in.readShort());
        assertEquals(3, in.readShort());
        assertEquals(Config.indicatorParams[0], in.readShort());
        in.skipBytes(4);
        assertEquals(type, in.readShort());
        assertEquals(subParams[type - 2], in.readShort());
      }
    }
    // Code 519001 sends a shorter, 25-byte request whose first byte is 1.
    KlineChartScreen fund = chart(519001, 2);
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    fund.saveState(new java.io.DataOutputStream(b));
    assertEquals(25, b.size());
    assertEquals(1, b.toByteArray()[0]);
  }

  @Test
  public void repliesWithMoreBarsOrMinutesThanHeldAreIgnored() throws Exception {
    KlineChartScreen k = chart(519001, 2);
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    java.io.DataOutputStream out = new java.io.DataOutputStream(b);
    // Builds a reply for 519001 that carries 321 daily bars. loadState must drop the whole reply,
    // leaving the count at 0.
    out.writeByte(1);
    out.writeInt(519001);
    out.writeShort(0);
    out.write(new byte[] {1, 0});
    out.writeInt(0);
    out.writeInt(1000);
    out.writeShort(0);
    out.writeShort(321);
    for (int i = 0; i < 321; i++) {
      out.writeInt(20260101 + i);
      out.writeInt(1000);
    }
    k.loadState(new java.io.DataInputStream(new java.io.ByteArrayInputStream(b.toByteArray())), null);
    assertEquals(0, k.getCount());
    // The intraday chart likewise ignores a reply that announces 242 minutes of 12 bytes each.
    ChartScreen c = new ChartScreen(MainCanvas.instance.homeScreen);
    c.setStockCode(600000);
    b.reset();
    out.writeInt(600000);
    out.write(new byte[] {1, 0});
    out.writeInt(0);
    out.write(new byte[12]);
    out.writeShort(0);
    out.writeShort(242);
    out.write(new byte[242 * 12]);
    c.loadState(new java.io.DataInputStream(new java.io.ByteArrayInputStream(b.toByteArray())), null);
    assertEquals(0, c.getCount());
  }

  @Test
  public void panelRangesAndScaling() throws Exception {
    KlineChartScreen k = chart(600000, 2);
    // With prices[0]=2000 at y 10 and prices[4]=1000 at y 110, a price of 1500 lands half way, at
    // 60.
    k.upperTop = 10;
    k.upperBottom = 110;
    k.prices[0] = 2000;
    k.prices[4] = 1000;
    assertEquals(10, k.priceToY(2000));
    assertEquals(60, k.priceToY(1500));
    assertEquals(110, k.priceToY(1000));
    assertEquals(10, k.priceToY(9000)); // clamped to the area
    assertEquals(110, k.priceToY(-5));
    IndicatorPanel[] panels = {new VolumePanel(k), new MacdPanel(k), new KdjPanel(k), new RsiPanel(k),
        new WrPanel(k), new VrPanel(k)};
    for (int p = 0; p < panels.length; p++) {
      for (int s = 0; s < panels[p].count; s++) {
        for (int i = 0; i < 4; i++) {
          // Every series is set flat at -700 over bars 0 to 3, so updateRange sees no spread and
          // only negative values.
          panels[p].series[s].values[i] = -700; // flat, and below zero
        }
      }
      panels[p].updateRange(0, 4);
      assertTrue(panels[p].hasValues && panels[p].maxValue > panels[p].minValue);
    }
    assertEquals(0, panels[0].minValue); // volume bars stand on zero
    assertEquals(-700, panels[1].minValue);
    for (int p = 2; p <= 4; p++) {
      assertEquals(0, panels[p].minValue); // KDJ, RSI and WR: 0..100
      assertEquals(100000, panels[p].maxValue);
    }
    k.lowerTop = 200;
    k.lowerBottom = 260;
    // VR's range over the same flat data becomes the pivots, so -699 must land on the top edge,
    // 200, and -700 on the bottom edge, 260.
    k.pivots[0] = panels[5].maxValue;
    k.pivots[2] = panels[5].minValue;
    assertEquals(200, k.volumeToY(-699));
    assertEquals(260, k.volumeToY(-700));
    k.pivots[0] = 100;
    k.pivots[2] = 0;
    // With pivots 100 and 0 over 200 to 260, the value 50 is half way down: 200 + 60 / 2 = 230.
    assertEquals(230, k.volumeToY(50));
  }
}
