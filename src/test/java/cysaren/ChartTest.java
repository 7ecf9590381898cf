package cysaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Issue 5: intraday chart, K-line chart with its indicators, indicator parameters (J8-J10). */
public class ChartTest {
  private static boolean loggedIn;

  @Before
  public void home() throws Exception {
    if (!loggedIn) {
      Emulator.login();
      loggedIn = true;
    }
    BaseScreen.inputBox.textField.directInput = true;
    MainCanvas.instance.setScreen(null);
    Emulator.waitFor(MainMenu.class, 5000);
  }

  static Object get(Object o, String name) throws Exception {
    java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** Opens the popup and fires the entries with these labels, a submenu first. */
  static void pick(String... labels) throws Exception {
    Emulator.key(Config.keySoftLeft);
    MenuItem m = Emulator.screen().popupMenu;
    for (String label : labels) {
      int i = 0;
      while (((MenuItem) m.items.elementAt(i)).label.indexOf(label) < 0) {
        i++;
      }
      for (int k = 0; k < i; k++) {
        Emulator.key(Config.keyDown);
      }
      m = (MenuItem) m.items.elementAt(i);
      Emulator.key(Config.keyFire);
    }
  }

  /** Waits until the chart holds data again after its last reset. */
  static KLinePanel loaded(Class type) throws Exception {
    KLinePanel c = (KLinePanel) Emulator.waitFor(type, 5000);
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
    QuotePage page = quote("600000");
    pick("图形", "走势");
    ChartScreen c = (ChartScreen) loaded(ChartScreen.class);
    assertSame(page.session, c.session);
    int n = c.getCount();
    assertEquals(StockQuote.toClockTime(n - 1), c.count);
    assertEquals(c.session.values[2], ints(c, "_pp")[n - 1]);
    assertTrue(ints(c, "_ap")[n - 1] > 0 && ints(c, "_vp")[n - 1] > 0);
    assertEquals(c.session.values[0], c.prices[2]); // the grid centres on the previous close
    Emulator.key(Config.keyLeft);
    Emulator.paint("j8_intraday");
    assertEquals(n - 1, c.selectedIndex2);
    Config.refreshInterval = 1;
    c.session.values[2] = 0; // a stale price is replaced by the next poll
    for (int i = 0; i < 100 && c.session.values[2] == 0; i++) {
      Thread.sleep(50);
    }
    Config.refreshInterval = 10;
    assertEquals(ints(c, "_pp")[n - 1], c.session.values[2]);
  }

  @Test
  public void klineChartPeriodsIndicatorsZoomCursor() throws Exception {
    quote("600000");
    pick("图形", "Ｋ线");
    KlineChartScreen k = (KlineChartScreen) loaded(KlineChartScreen.class);
    assertEquals(1, k.kMode);
    IndicatorPanel ma = (IndicatorPanel) get(k, "mainIndicator");
    IndicatorPanel sub = (IndicatorPanel) get(k, "subIndicator");
    int last = k.getCount() - 1;
    assertEquals(Config.indicatorParams[0], ma.series[0].param);
    assertTrue(Math.abs(ma.series[0].values[last] - ints(k, "_cp")[last]) < ints(k, "_cp")[last] / 5);
    assertTrue(sub instanceof VolumePanel && sub.series[0].values[last] > 0 && sub.series[2].values[last] > 0);
    pick("周期", "60分钟");
    loaded(KlineChartScreen.class);
    assertEquals((short) 103, k.period);
    int tp = ints(k, "_tp")[k.getCount() - 1];
    assertTrue(tp % 10000 <= 1500 && tp / 10000 <= 1231); // MMDDHHMM
    Emulator.type("08");
    Emulator.key(Config.keyFire);
    loaded(KlineChartScreen.class);
    assertEquals((short) 0, k.period);
    assertTrue(ints(k, "_tp")[0] > 19900000);
    pick("指标", "KDJ");
    loaded(KlineChartScreen.class);
    assertTrue(get(k, "subIndicator") instanceof KdjPanel);
    Emulator.type("07");
    Emulator.key(Config.keyFire);
    k = (KlineChartScreen) loaded(KlineChartScreen.class);
    sub = (IndicatorPanel) get(k, "subIndicator");
    assertTrue(sub instanceof RsiPanel && sub.series[1].values[k.getCount() - 1] > 0);
    Emulator.key(Config.zoomIn);
    assertEquals(10, get(k, "barWidth"));
    Emulator.key(Config.keyLeft);
    Emulator.paint("j9_cursor");
    assertEquals(k.getCount() - 1, k.selectedIndex2);
  }

  @Test
  public void tradingLineOnlyOnOpenCodesAndFundLine() throws Exception {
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
    MainCanvas.instance.setScreen(null);
    quote("600000");
    pick("特色功能", "操盘线");
    Emulator.waitFor(MessageScreen.class, 5000);
    MainCanvas.instance.homeScreen.openItem(1061101);
    Emulator.waitFor(SortedStockScreen.class, 5000);
    Thread.sleep(1500);
    Emulator.key(Config.keyFire);
    k = (KlineChartScreen) loaded(KlineChartScreen.class);
    Emulator.paint("j9_fund");
    assertEquals((byte) 1, get(k, "simpleMode"));
    assertEquals(ints(k, "_cp")[0], ints(k, "_hp")[0]);
    Emulator.type("07");
    Emulator.key(Config.keyFire);
    assertEquals("缩", k.customItems[2].label);
  }

  @Test
  public void indicatorParamsChangeTheChartAndAreKept() throws Exception {
    quote("600000");
    pick("图形", "Ｋ线");
    KlineChartScreen k = (KlineChartScreen) loaded(KlineChartScreen.class);
    pick("指标参数");
    IndicatorParamsScreen p = (IndicatorParamsScreen) Emulator.waitFor(IndicatorParamsScreen.class, 5000);
    Emulator.key(Config.keyLeft); // 成交量均线 -> K线均线
    Emulator.key(Config.keyDown);
    Emulator.key(Config.keySoftRight); // clears the 5
    Emulator.type("7");
    Emulator.paint("j10_params");
    Emulator.key(Config.keySoftLeft);
    assertSame(k, loaded(KlineChartScreen.class));
    IndicatorPanel ma = (IndicatorPanel) get(k, "mainIndicator");
    assertEquals(7, ma.series[0].param);
    assertEquals("7=", ma.series[0].label);
    Config.indicatorParams[0] = 5;
    Config.loadSettings(); // as at the next start
    assertEquals(7, Config.indicatorParams[0]);
    // out of bounds: 999 is cut to 365; a field at 0 leaves on the right soft key without saving
    pick("指标参数");
    Emulator.waitFor(IndicatorParamsScreen.class, 5000);
    Emulator.key(Config.keyDown);
    Emulator.type("999");
    assertEquals("365", ((TextItem) ((FormItem[]) get(Emulator.screen(), "items"))[1]).getText());
    Emulator.key(Config.keySoftRight);
    Emulator.key(Config.keySoftRight);
    assertSame(k, Emulator.waitFor(KlineChartScreen.class, 5000));
    assertEquals(5, Config.indicatorParams[3]);
    Config.indicatorParams[0] = 5;
    Config.saveSettings();
  }
}
