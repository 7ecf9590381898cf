package cysaren;

import static cysaren.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Issue 6: rankings and lists (J13), the watchlist (J14), recently viewed stocks (J15). */
public class ListsTest {
  private static boolean loggedIn;
  private static int versionAtLogin;

  @Before
  public void home() throws Exception {
    if (!loggedIn) {
      Emulator.login();
      versionAtLogin = Config.versionMajor; // the login reply carries the server's watchlist version
      loggedIn = true;
    }
    Emulator.home();
  }

  /** Types an entry number of a menu and confirms it as the user does. */
  static void pick(String number) throws Exception {
    t(number);
    k(Config.keySoftLeft);
    if (Emulator.screen().popupMenu.isOpen()) {
      k(Config.keyFire); // 选择
    }
  }

  static SortedStockScreen list(String title) throws Exception {
    SortedStockScreen s = (SortedStockScreen) Emulator.waitFor(SortedStockScreen.class, 5000);
    Emulator.settle(5000);
    long end = System.currentTimeMillis() + 5000;
    while (((Integer) get(s, "rowCount")).intValue() == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertEquals(title, get(s, "title"));
    return s;
  }

  static int rowCount(SortedStockScreen s) throws Exception {
    return ((Integer) get(s, "rowCount")).intValue();
  }

  static StockQuote row(SortedStockScreen s, int i) throws Exception {
    return ((StockQuote[]) get(s, "rows"))[i];
  }

  static short[] columns(SortedStockScreen s) throws Exception {
    return (short[]) get(s, "columnKeys");
  }

  /** The rows follow the sort key: positive descending, negative ascending. */
  static void assertSorted(SortedStockScreen s, int key) throws Exception {
    for (int i = 1; i < rowCount(s); i++) {
      int a = row(s, i - 1).values[Math.abs(key)], b = row(s, i).values[Math.abs(key)];
      assertTrue(key > 0 ? a >= b : a <= b);
    }
  }

  @Test
  public void rankingSortsScrollsColumnsAndKeepsTheColumnOrder() throws Exception {
    pick("3");
    pick("1");
    SortedStockScreen s = list("沪深Ａ股");
    assertEquals(16, rowCount(s));
    assertSorted(s, ((Short) get(s, "sortKey")).shortValue());
    choose("成交量");
    s = list("沪深Ａ股");
    assertEquals(5, ((Short) get(s, "sortKey")).shortValue());
    assertEquals(5, columns(s)[0]); // the sorted column comes first
    assertSorted(s, 5);
    choose("跌幅");
    s = list("沪深Ａ股");
    assertSorted(s, -42);
    Emulator.paint("ranking");
    k(Config.keyRight);
    assertEquals(1, ((Integer) get(s, "firstColumn")).intValue());
    k(Config.keyLeft);
    assertEquals(0, ((Integer) get(s, "firstColumn")).intValue());
    choose("设置指标顺序");
    Emulator.waitFor(IndicatorOrderMenu.class, 3000);
    k(Config.keyDown); // the second column, 最新, becomes 震幅
    choose("震幅");
    choose("保存");
    k(Config.keySoftRight);
    assertEquals(46, columns(list("沪深Ａ股"))[1]);
    // the next start reads the order back from RMS
    assertEquals(46, columns(new SortedStockScreen(null, (short) 3, "", (short) 0))[1]);
    short[] kept = new short[10];
    assertTrue(IndicatorOrderMenu.loadFromStore("STOCKCol", kept));
    assertEquals(46, kept[1]);
  }

  @Test
  public void columnOrderPressOnAnEmptyRowMovesNothingAndADragStillMoves() throws Exception {
    IndicatorOrderMenu m = new IndicatorOrderMenu(MainCanvas.instance.homeScreen, new short[] {1, 2, 3},
        new String[] {"a", "b", "c"});
    if (screen().showingMessage) {
      key(Config.keySoftRight); // the pushed message
    }
    MainCanvas.instance.setScreen(m);
    int h = BaseScreen.barHeight;
    MainCanvas.instance.pointerPressed(20, h * 5 + 1); // the fourth row is empty
    MainCanvas.instance.pointerReleased(20, h * 5 + 1);
    assertEquals(3, ((short[]) get(m, "codes"))[2]);
    MainCanvas.instance.pointerPressed(20, h + 1); // the first column dropped on the third row
    MainCanvas.instance.pointerDragged(20, h * 3 + 2);
    MainCanvas.instance.pointerReleased(20, h * 3 + 2);
    assertEquals(1, ((short[]) get(m, "codes"))[2]);
  }

  @Test
  public void boardsSwitchAndOpenTheirStocksAndIndex() throws Exception {
    pick("4");
    pick("1");
    SortedStockScreen s = list("概念板块");
    assertEquals(2001, row(s, 0).code / 1000);
    choose("行业板块");
    s = list("行业板块");
    assertEquals(3, rowCount(s));
    assertEquals(2002, row(s, 0).code / 1000);
    int board = row(s, 0).code;
    String name = row(s, 0).name;
    k(Config.keyFire); // 板块细节
    SortedStockScreen members = list(name);
    assertTrue(rowCount(members) > 0);
    assertEquals(-15, ((Short) get(members, "category")).shortValue());
    Emulator.paint("board");
    k(Config.keySoftRight);
    assertEquals(s, Emulator.waitFor(SortedStockScreen.class, 3000));
    choose("板块指数");
    QuotePage index = (QuotePage) Emulator.waitFor(QuotePage.class, 5000);
    assertEquals(board, index.session.code);
    assertEquals(-15, index.mode);
  }

  @Test
  public void marketAnalysisAndFundValuesOpen() throws Exception {
    pick("2");
    SortedStockScreen s = list("大盘分析");
    assertEquals(8, rowCount(s));
    assertEquals(1, row(s, 0).code);
    home();
    pick("6");
    pick("11");
    pick("1");
    s = list("开放基金净值");
    assertEquals(3, rowCount(s));
    assertEquals(519, row(s, 0).code / 1000);
    int fund = row(s, 0).code;
    k(Config.keyFire); // 净值曲线
    assertEquals(fund, ((KlineChartScreen) Emulator.waitFor(KlineChartScreen.class, 5000)).session.code);
  }

  static int favorite(int i) {
    return ((LabeledValue) Config.favorites.elementAt(i)).code;
  }

  /** Moves the selected watchlist row two rows down (移动自选股) and leaves the list: the save prompt. */
  static int moveAndLeave(SortedStockScreen s) throws Exception {
    int moved = favorite(((Integer) get(s, "selectedRow")).intValue());
    choose("移动自选股");
    k(Config.keyDown);
    k(Config.keyDown);
    k(Config.keyFire);
    k(Config.keySoftRight);
    Emulator.waitFor(MessageScreen.class, 3000);
    return moved;
  }

  @Test
  public void watchlistAddsRemovesMovesAndKeepsTheListOnPhoneAndServer() throws Exception {
    pick("1");
    SortedStockScreen s = list("我的自选");
    int n = rowCount(s);
    choose("添加自选股");
    Emulator.waitFor(WatchlistDialog.class, 3000);
    t("600036");
    k(Config.keySoftLeft); // the code box's 确认
    k(Config.keySoftLeft); // 确定: kept and uploaded (2903), then back to the list
    s = list("我的自选");
    assertEquals(n + 1, rowCount(s));
    assertEquals("招商银行", row(s, n).name);
    assertEquals(Config.versionMinor, Config.storedVersionMinor);
    Emulator.paint("watchlist");
    int row = ((Integer) get(s, "selectedRow")).intValue();
    int moved = moveAndLeave(s);
    assertEquals(moved, favorite(row + 2));
    k(Config.keySoftRight); // 取消: the list kept on the phone comes back
    s = (SortedStockScreen) Emulator.waitFor(SortedStockScreen.class, 3000);
    assertEquals(moved, favorite(row));
    moveAndLeave(s);
    int version = Config.versionMinor;
    k(Config.keySoftLeft); // 保存
    Emulator.waitFor(SortedStockScreen.class, 5000);
    Emulator.settle(3000);
    assertEquals(version + 1, Config.versionMinor);
    Config.favorites.removeAllElements();
    Config.loadSettings(); // a restart reads "ZXG"
    assertEquals(moved, favorite(row + 2));
    Config.storedVersionMinor = 0; // the server's version differs: 2901 brings back what was kept there
    home();
    pick("1");
    list("我的自选");
    assertEquals(moved, favorite(row + 2));
    assertEquals(n + 1, Config.favorites.size());
    // 从自选股中删除 in a ranking list
    home();
    pick("3");
    pick("1");
    s = list("沪深Ａ股");
    while (row(s, ((Integer) get(s, "selectedRow")).intValue()).code != 600036) {
      k(Config.keyDown);
    }
    choose("从自选股中删除");
    Emulator.waitFor(WatchlistDialog.class, 3000);
    k(Config.keyFire);
    Emulator.waitFor(SortedStockScreen.class, 5000);
    assertEquals(-1, Config.indexOf(Config.favorites, 600036));
    k(Config.keyFire); // 加入到自选股 in its quote page
    Emulator.waitFor(QuotePage.class, 5000);
    choose("加入到自选股");
    Emulator.waitFor(WatchlistDialog.class, 3000);
    k(Config.keyFire);
    Emulator.waitFor(QuotePage.class, 5000);
    assertTrue(Config.indexOf(Config.favorites, 600036) >= 0);
  }

  @Test
  public void watchlistTouchesMoveTheChosenEntryAndACancelledMoveKeepsTheSavePrompt() throws Exception {
    WatchlistSyncScreen.synced = true; // no sync: the list below is the one shown
    Config.storedVersionMajor = Config.versionMajor;
    Config.storedVersionMinor = Config.versionMinor;
    Config.favorites.removeAllElements();
    int[] codes = {600000, 1000002, 600036};
    for (int i = 0; i < codes.length; i++) {
      Config.favorites.addElement(new LabeledValue(codes[i], ""));
    }
    pick("1");
    SortedStockScreen s = list("我的自选");
    int half = BaseScreen.barHeight / 2;
    Emulator.tap(40, half); // the header bar is no row outside move mode
    assertEquals(s, Emulator.screen());
    choose("移动自选股");
    Emulator.tap(40, 3 * BaseScreen.barHeight + half); // row 2: the first row goes after it
    assertEquals(600000, favorite(2));
    choose("移动自选股");
    k(Config.keySoftRight); // cancels only this second move
    k(Config.keySoftRight);
    Emulator.waitFor(MessageScreen.class, 3000); // the first move is still unsaved
    Config.loadList("ZXG", Config.favorites);
  }

  @Test
  public void watchlistSyncsOnlyWhenTheServerVersionDiffers() throws Exception {
    assertEquals(1, versionAtLogin);
    Config.favorites.removeAllElements();
    WatchlistSyncScreen.synced = true; // as after an earlier sync in this run
    Config.storedVersionMajor = Config.versionMajor;
    Config.storedVersionMinor = Config.versionMinor - 1; // the server is ahead
    pick("1");
    list("我的自选");
    assertEquals(Config.versionMinor, Config.storedVersionMinor);
    assertTrue(Config.favorites.size() >= 3); // the server's list, not the two default indices
    Config.favorites.removeAllElements();
    home();
    pick("1"); // same versions: no sync, an empty list gets the defaults
    SortedStockScreen s = list("我的自选");
    assertEquals(2, rowCount(s));
    assertEquals(1399001, row(s, 1).code);
    Config.loadList("ZXG", Config.favorites);
  }

  @Test
  public void recentlyViewedShowsTheNewestOpenedQuotesLastOnAShortScreen() throws Exception {
    String[] codes = {"600000", "000002", "600036"};
    int[] kept = {600000, 1000002, 600036};
    for (int i = 0; i < codes.length; i++) {
      home();
      t(codes[i]);
      k(Config.keyFire);
      Emulator.waitFor(QuotePage.class, 5000);
      for (int w = 0; w < 100 && Config.indexOf(Config.recentlyViewed, kept[i]) != Config.recentlyViewed.size() - 1; w++) {
        Thread.sleep(50); // the quote's reply names the stock
      }
    }
    home();
    int rows = BaseScreen.rowsPerPage;
    BaseScreen.rowsPerPage = 2; // a screen of two rows shows the last two kept
    try {
      pick("10");
      SortedStockScreen s = list("最近浏览");
      Emulator.paint("recent");
      assertEquals(2, rowCount(s));
      assertEquals(1000002, row(s, 0).code);
      assertEquals(600036, row(s, 1).code);
      assertEquals("招商银行", row(s, 1).name);
    } finally {
      BaseScreen.rowsPerPage = rows;
    }
  }

  @Test
  public void sortKeyIsKeptPerColumnSetButNotByTheLocalLists() throws Exception {
    MainCanvas.instance.setScreen(new SortedStockScreen(null, (short) 0, "", (short) 0));
    choose("金额");
    home(); // leaving saves the key
    assertEquals(6, ((Short) get(new SortedStockScreen(null, (short) 1, "", (short) 0), "sortKey")).shortValue());
    MainCanvas.instance.setScreen(new SortedStockScreen(null, (short) 13, "", (short) 0));
    home();
    assertEquals(6, ((Short) get(new SortedStockScreen(null, (short) 2, "", (short) 0), "sortKey")).shortValue());
    assertEquals(52, ((Short) get(new SortedStockScreen(null, (short) 14, "", (short) 0), "sortKey")).shortValue());
  }

  @Test
  public void upAndDownPagePastTheFetchedBlock() throws Exception {
    int rows = BaseScreen.rowsPerPage;
    BaseScreen.rowsPerPage = 2; // blocks of 3 screens = 6 rows of the 16
    try {
      SortedStockScreen s = new SortedStockScreen(null, (short) 0, "", (short) 42);
      MainCanvas.instance.setScreen(s);
      s = list("沪深Ａ股");
      assertEquals(6, rowCount(s));
      assertEquals(16, ((Integer) get(s, "totalCount")).intValue());
      int key = ((Short) get(s, "sortKey")).shortValue();
      int last = row(s, 5).values[Math.abs(key)];
      for (int i = 0; i < 6; i++) {
        k(Config.keyDown);
      }
      Emulator.settle(3000);
      assertEquals(6, ((Integer) get(s, "pageOffset")).intValue());
      assertEquals(0, ((Integer) get(s, "selectedRow")).intValue());
      int next = row(s, 0).values[Math.abs(key)];
      assertTrue(key > 0 ? next <= last : next >= last);
      k(Config.keyUp); // back to the row just above
      Emulator.settle(3000);
      assertEquals(0, ((Integer) get(s, "pageOffset")).intValue());
      assertEquals(5, ((Integer) get(s, "selectedRow")).intValue());
      assertEquals(last, row(s, 5).values[Math.abs(key)]);
    } finally {
      BaseScreen.rowsPerPage = rows;
    }
  }
}
