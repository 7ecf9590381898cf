/*
 * Exercises quote lookup from a fresh login before each test: typed codes and numeric shortcuts,
 * market choice, search by code prefix and letters, the on-screen keyboard, every entry of the
 * quote page's popup, ticks and holdings. It then checks price, volume and cell formatting and
 * multi-tap entry by calling them directly. Setup fixes the static settings the tests rely on: no
 * pushed overlay, automatic market, no refresh and direct digit input. The quote page opens before
 * its reply fills it, so quote() waits for the session name before any assertion.
 */
package cysaren;

import static cysaren.Emulator.choose;
import static cysaren.Emulator.get;
import static cysaren.Emulator.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Issue 4: typed codes, search, the on-screen keyboard, tick list and holdings (J5-J7, J11, J12). */
public class QuoteTest {
  @Before
  public void home() throws Exception {
    Emulator.login();
    // The pushed 股市直播 message counts as seen: its overlay, which takes every key, would
    // otherwise pop up half a minute in, in the middle of some test.
    MainCanvas.messageVersion = Integer.MAX_VALUE;
    // -1 leaves the market to be chosen from the code; the market test cycles on from this value.
    TextField.exchange = -1;
    Config.refreshInterval = 0; // one answer a page: keys are ignored while a request runs
    // Direct input makes digit keys type digits at once rather than multi-tap letters.
    BaseScreen.inputBox.textField.directInput = true;
    MainCanvas.instance.setScreen(null);
    Emulator.waitFor(MainMenu.class, 5000);
  }

  /** Types a code into the code box and confirms it. */
  private static void run(String code) throws Exception {
    Emulator.type(code);
    Emulator.key(Config.keyFire);
  }

  private static QuotePage quote(String name) throws Exception {
    QuotePage page = (QuotePage) Emulator.waitFor(QuotePage.class, 5000);
    long end = System.currentTimeMillis() + 8000;
    // The name arrives with the reply, so this polls up to 8 s, then asserts to report a mismatch.
    while (!name.equals(page.session.name) && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertEquals(name, page.session.name);
    return page;
  }

  @Test
  public void typedCodeOpensQuoteThatRefreshesAndSwitchesInPlace() throws Exception {
    // An interval of 1 makes the open page request its quote again while it stays shown.
    Config.refreshInterval = 1;
    run("600000");
    QuotePage page = quote("浦发银行");
    Emulator.paint("quote");
    assertEquals(600000, page.session.code);
    int price = page.session.values[2];
    page.session.values[2] = 1; // stale: the next refresh brings the price again
    for (int i = 0; i < 60 && page.session.values[2] == 1; i++) {
      Thread.sleep(50);
    }
    assertEquals(price, page.session.values[2]);
    // Refresh is switched off and the last request is given time to end before the next code is
    // typed.
    Config.refreshInterval = 0;
    Thread.sleep(1000);
    idle();
    run("000002");
    // A new code typed on an open quote page reuses that page; 000002 resolves to 1000002.
    assertSame(page, quote("万科Ａ"));
    assertEquals(1000002, page.session.code);
  }

  @Test
  public void numericShortcutsOpenTheirPages() throws Exception {
    // 03 and 04 open charts for codes 1 and 1399001, and 0 goes back home.
    run("03");
    assertEquals(1, Emulator.waitFor(ChartScreen.class, 5000).session.code);
    run("0");
    Emulator.waitFor(MainMenu.class, 5000);
    run("04");
    assertEquals(1399001, Emulator.waitFor(ChartScreen.class, 5000).session.code);
    // Each pair is a shortcut and the title of the list it opens.
    String[][] lists = {{"61", "上证Ａ股"}, {"69", "中小板"}, {"610", "权证"}, {"06", "我的自选"}};
    for (int i = 0; i < lists.length; i++) {
      MainCanvas.instance.setScreen(null);
      run(lists[i][0]);
      BaseScreen list = Emulator.waitFor(SortedStockScreen.class, 5000);
      Emulator.paint("list" + lists[i][0]);
      assertEquals(lists[i][1], get(list, "title"));
    }
    run("345678");
    Emulator.waitFor(MessageScreen.class, 5000);
    assertTrue(get(Emulator.screen(), "lines").toString().indexOf(BaseScreen.serverUrl) >= 0);
    MainCanvas.instance.setScreen(null);
    // The colour is cleared first so that 000000 visibly sets it to white.
    Config.textColor = 0;
    run("000000");
    assertEquals(0xFFFFFF, Config.textColor);
  }

  @Test
  public void quotePopupOpensEveryPageItLists() throws Exception {
    run("61");
    SortedStockScreen list = (SortedStockScreen) Emulator.waitFor(SortedStockScreen.class, 5000);
    Emulator.settle(5000);
    StockQuote[] rows = (StockQuote[]) get(list, "rows");
    // Steps down at most 10 rows until the selected row holds 600519.
    for (int i = 0; i < 10 && rows[((Integer) get(list, "selectedRow")).intValue()].code != 600519; i++) {
      Emulator.key(Config.keyDown);
    }
    Emulator.key(Config.keyFire);
    QuotePage page = (QuotePage) Emulator.waitFor(QuotePage.class, 5000);
    // A page opened from the list keeps the list as its parent, which 下翻股票 and 上翻股票 later step
    // through.
    assertSame(list, page.parent);
    String first = quote("贵州茅台").session.name;
    Object[][] entries = {{"行情", QuotePage.class}, {"操盘线(05)", MessageScreen.class}, // unpaid: the K-line says so
        {"明日提示(02)", TomorrowHintScreen.class}, {"走势(05)", ChartScreen.class},
        {"Ｋ线(05)", KlineChartScreen.class}, {"分笔(01)", TickListPage.class},
        {"财务", FinancePage.class}, {"道破天机", PortfolioPage.class},
        {"自选股", WatchlistDialog.class}, {"即时信息", NewsListScreen.class},
        {"信息地雷", NewsListScreen.class}, {"帮助", MessageScreen.class}};
    for (int i = 0; i < entries.length; i++) {
      // Each entry, even 行情, must open a screen other than this page; the page is put back after
      // each so the next choice comes from its popup.
      choose((String) entries[i][0]);
      BaseScreen s = Emulator.waitFor((Class) entries[i][1], 5000);
      idle();
      Emulator.paint("popup" + i);
      assertTrue(entries[i][0] + " is " + s, s != page);
      MainCanvas.instance.setScreen(page);
    }
    choose("下翻股票");
    assertSame(page, Emulator.waitFor(QuotePage.class, 5000));
    idle();
    Emulator.paint("next");
    // 下翻股票 moves the same page to the next stock, and 上翻股票 brings back the first.
    assertTrue(!first.equals(page.session.name));
    choose("上翻股票");
    quote(first);
  }

  @Test
  public void marketChoiceSetsTheCodeOffset() throws Exception {
    Emulator.type("000001");
    Emulator.key(Config.keyUp); // SH
    Emulator.key(Config.keyUp); // SZ
    Emulator.key(Config.keyFire);
    assertEquals(1000001, quote("平安银行").session.code);
    Emulator.type("000001");
    Emulator.key(Config.keyUp); // back to auto
    Emulator.key(Config.keyUp); // SH
    Emulator.key(Config.keyFire);
    // SH leaves 000001 as code 1, while SZ gives 1000001.
    assertEquals(1, quote("上证指数").session.code);
  }

  @Test
  public void searchByCodePrefixAndPinyinInitials() throws Exception {
    run("6000");
    StockMatchScreen found = (StockMatchScreen) Emulator.waitFor(StockMatchScreen.class, 5000);
    idle();
    // 6000 is not a whole code, so a match screen opens, here with three matches.
    assertEquals(3, ((Object[]) get(found, "matches")).length);
    Emulator.key(Config.keyDown);
    Emulator.key(Config.keyDown); // the third match: past the count of the next search
    Emulator.key('1');
    // '#' switches the box to letters and keyLeft removes the typed '1'.
    Emulator.key('#'); // letters
    Emulator.key(Config.keyLeft);
    Emulator.key('9');
    // 1100 ms outlasts the multi-tap timer, so the letter stands before the next keys.
    Thread.sleep(1100);
    run("55");
    idle();
    Emulator.paint("search");
    LabeledValue[] matches = (LabeledValue[]) get(found, "matches");
    assertEquals("万科Ａ", matches[0].text);
    assertEquals("万科Ｂ", matches[1].text);
    Emulator.key(Config.keyFire);
    // A stock opened from the match list has that list as its parent.
    assertSame(found, quote("万科Ａ").parent);
    BaseScreen.inputBox.textField.directInput = true;
    // An unknown code reuses the same match screen, now with no matches.
    run("99999");
    assertSame(found, Emulator.waitFor(StockMatchScreen.class, 5000));
    idle();
    assertEquals(0, ((Object[]) get(found, "matches")).length);
  }

  /** Taps the middle of key k (0..11) of the on-screen keyboard, or soft-bar slot k of n. */
  private static void tap(int k, int n) throws Exception {
    Emulator.paint("tap");
    int x, y;
    if (n == 0) {
      // With a 240x320 screen and a 20-pixel bar, keyHeight = (320-40-5)/5-4 = 51; key 10 then
      // sits at x = 1 × (77+4) + 20 = 101 and y = 25 + 55 × 4 + 25 = 270, since k/3+1 skips the
      // top row.
      int keyHeight = (BaseScreen.screenHeight - 2 * BaseScreen.barHeight - 5) / 5 - 4;
      x = k % 3 * ((BaseScreen.screenWidth - 8) / 3 + 4) + 20;
      y = BaseScreen.barHeight + 5 + (keyHeight + 4) * (k / 3 + 1) + keyHeight / 2;
    } else {
      // Slot k of n is centred: slot 1 of 3 on a 240-wide screen is at x = 240 × 3 / 6 = 120.
      x = BaseScreen.screenWidth * (2 * k + 1) / (2 * n);
      y = BaseScreen.screenHeight - BaseScreen.barHeight / 2;
    }
    Emulator.tap(x, y);
  }

  @Test
  public void onScreenKeyboardEditsTheCodeBox() throws Exception {
    Emulator.type("6");
    tap(1, 3); // 键盘
    Emulator.waitFor(TradeKeyboard.class, 5000);
    for (int i = 0; i < 6; i++) {
      tap(10, 0); // 0, the sixth is refused: the box holds six
    }
    tap(2, 4); // 退格
    // The 6 plus five zeros fill the box, and back-space leaves 60000.
    assertEquals("60000", BaseScreen.inputBox.getText());
    tap(10, 0);
    tap(1, 4); // 市场: SH
    // Choosing SH from the keyboard sets exchange 0.
    assertEquals(0, TextField.exchange);
    Emulator.paint("keyboard");
    tap(0, 4); // 确认
    assertEquals(600000, quote("浦发银行").session.code);
  }

  @Test
  public void tickListOfTheQuote() throws Exception {
    run("600000");
    QuotePage page = quote("浦发银行");
    run("01");
    TickListPage ticks = (TickListPage) Emulator.waitFor(TickListPage.class, 5000);
    idle();
    Emulator.paint("ticks");
    java.util.Vector rows = (java.util.Vector) get(ticks, "records");
    assertTrue(rows.size() > 1);
    // The last tick's top value equals the page's current price, values[2].
    assertEquals(page.session.values[2], ((Bounds) rows.lastElement()).top);
  }

  @Test
  public void holdingsOfTheQuote() throws Exception {
    run("600036");
    quote("招商银行");
    choose("道破天机");
    PortfolioPage p = (PortfolioPage) Emulator.waitFor(PortfolioPage.class, 5000);
    idle();
    Emulator.paint("holdings");
    long[] v = (long[]) get(p, "values");
    assertEquals(983200000L, v[2]);
    assertEquals(212L, v[6]);
    v[2] = 0; // a ratio below -10000 with no shares held: row 5 stays empty, whatever row 4 shows
    v[5] = -20000;
    v[4] = 1234;
    int[] a = Emulator.paint("holdings4");
    v[4] = 5678;
    int[] b = Emulator.paint("holdings5");
    int w = BaseScreen.screenWidth;
    // The right half of the band from 6 to 7 bar heights must match pixel for pixel between two
    // paints that differ only in v[4].
    for (int y = 6 * BaseScreen.barHeight; y < 7 * BaseScreen.barHeight; y++) {
      for (int x = w / 2; x < w; x++) {
        assertEquals("row 5 at " + x + "," + y, a[y * w + x], b[y * w + x]);
      }
    }
  }

  @Test
  public void searchReplyCutShortOpensOnlyTheEntriesRead() throws Exception {
    StockMatchScreen found = new StockMatchScreen(MainCanvas.instance.homeScreen);
    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
    java.io.DataOutputStream d = new java.io.DataOutputStream(b);
    d.writeInt(3); // three matches, the reply ends after the first
    d.writeInt(600000);
    d.writeUTF("浦发银行");
    // loadState reads the count and then as many entries as the stream holds.
    found.loadState(new java.io.DataInputStream(new java.io.ByteArrayInputStream(b.toByteArray())), new HttpWorker());
    MainCanvas.instance.setScreen(found);
    Emulator.key(Config.keyDown);
    Emulator.key(Config.keyFire); // the second was never read: nothing opens
    assertSame(found, Emulator.screen());
    Emulator.key(Config.keyUp);
    Emulator.key(Config.keyFire);
    assertSame(found, quote("浦发银行").parent);
  }

  /**
   * Builds a cell by hand so that format is checked without a reply.
   */
  private static String cell(int type, int market, int raw, int decimals) {
    CellValue c = new CellValue();
    c.type = (short) type;
    c.market = market;
    c.rawValue = raw;
    c.decimals = decimals;
    return c.format();
  }

  @Test
  public void pricesAndVolumesFormatByMarket() {
    // Prices come in thousandths rounded to two places: 7625 gives 7.63, 7995 gives 8.00.
    assertEquals("7.63", StockQuote.formatPrice(7625, 600000));
    assertEquals("8.00", StockQuote.formatPrice(7995, 600000));
    assertEquals("-0.30", StockQuote.formatPrice(-300, 1000002));
    assertEquals("2.345", StockQuote.formatPrice(2345, 510050)); // funds and B shares: 3 decimals
    assertEquals("0.072", StockQuote.formatPrice(72, 900901));
    // Shares are divided by 100 and rounded: 12350 gives 123.5, shown as 124.
    assertEquals("124", StockQuote.formatVolume(12350, 600000)); // shares shown as hands
    assertEquals("12350", StockQuote.formatVolume(12350, 1)); // indices and bonds as they come
    assertEquals("12350", StockQuote.formatVolume(12350, 10107));
    // Type 5 shows ten-thousands, and a stock's value is 100 times smaller than index code 1's:
    // 4.61万 against 461.00万 for 4610000.
    assertEquals("4.61万", cell(5, 600000, 4610000, 0));
    assertEquals("461.00万", cell(5, 1, 4610000, 0));
    // Type 42 shows hundredths as a percentage, and decimals 1 drops one place: -1234 gives
    // -12.3%.
    assertEquals("5.67%", cell(42, 600000, 567, 1));
    assertEquals("-12.3%", cell(42, 600000, -1234, 1));
    assertEquals("-12.34%", cell(42, 600000, -1234, 0));
    // Type -2 shows the code without its market offset, padded to six digits.
    assertEquals("000002", cell(-2, 1000002, 1000002, 0));
    assertEquals("2.00", cell(-100, 600000, 1996, 0)); // thousandths round up into the whole part
    assertEquals("-2.00", cell(-100, 600000, -1996, 0));
  }

  private static String keys(TextField f, String keys) {
    for (int i = 0; i < keys.length(); i++) {
      f.handleKey(keys.charAt(i));
    }
    return f.getText();
  }

  @Test
  public void multiTapLetters() throws Exception {
    TextField code = new TextField(6);
    code.inputFlags = 0x10;
    code.directInput = false;
    // Repeated presses replace the same letter in place: four presses of 7 give S, a fifth gives 7
    // and a sixth gives P.
    assertEquals("S", keys(code, "7777"));
    assertEquals("7", keys(code, "7")); // the code box cycles through the digit too
    assertEquals("P", keys(code, "7"));
    // A different key ends the running letter and starts a new one.
    assertEquals("PD", keys(code, "3"));
    Thread.sleep(1100); // the letter stands
    assertEquals("PDD", keys(code, "3"));
    TextField plain = new TextField(6);
    plain.directInput = false;
    assertEquals("A", keys(plain, "2222")); // other fields wrap to the first letter
    // keyLeft deletes the letter while its multi-tap timer is still running.
    plain.handleKey(Config.keyLeft); // deleted while its timer runs
    assertEquals("A", keys(plain, "2")); // the same key starts a new letter
  }
}
