/*
 * Drives the logged-in client with emulated keys and taps to check its news lists, alert marquee,
 * pushed message, kept ad image, tomorrow hints and finance page, then calls the readers behind
 * them directly to pin their rules. One login in the class setup serves every test. The tests also
 * share static state: the marquee list and its version, the message version and the ad version.
 * The ad test restores its state in a finally block, and the marquee test ends with the
 * heartbeat's own list and version. The helpers home, open and news turn a menu path into a screen
 * whose request has finished, and most assertions read that screen's private fields by reflection.
 */
package cysaren;

import static cysaren.Emulator.get;
import static cysaren.Emulator.pick;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 7: news lists (J16), alerts, pushed messages and the ad image (J17), 明日提示 (J18) and
 * 财务 (J19), worked by keys after login against the stand-in; then the rules they rest on.
 */
public class NewsAlertTest {
  @BeforeClass
  public static void up() throws Exception {
    // Runs once for the whole class, so every test starts from this one login and what the loader
    // has fetched since.
    Emulator.login();
    // The loader's first heartbeat (2301) fills the marquee list right after the login.
    long end = System.currentTimeMillis() + 10000;
    // Polls with a 10 s cap instead of blocking; if the list never fills, the loop just ends and
    // the tests that count its entries fail.
    while (BaseScreen.quoteList.size() == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    // Take the pushed message now, so the loader's own sync (30 s on) has nothing newer to show.
    MainCanvas.instance.setScreen(null);
    sync();
    // The right soft key closes the overlay, leaving the home screen free to take keys.
    Emulator.key(Config.keySoftRight);
  }

  /** One sync (1503) by a worker set up as the loader sets up its own. */
  static void sync() throws Exception {
    HttpWorker w = new HttpWorker();
    // syncMode makes this worker send the sync; it runs on its own thread until stopped below.
    w.syncMode = true;
    w.start();
    long end = System.currentTimeMillis() + 5000;
    while (!Emulator.screen().showingMessage && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    // The flag is set whether or not the message came, so the worker does not go on after the
    // check.
    w.stopped = true;
    assertTrue("no pushed message", Emulator.screen().showingMessage);
  }

  /** Fire on the entry at these positions of the home menu and its submenus. */
  static void home(int... rows) throws Exception {
    // Each pass moves down that many rows from the top entry and fires, so home(5, 10, 1) picks
    // the sixth entry, then the eleventh of its submenu, then the second of the next.
    Emulator.home();
    for (int down : rows) {
      for (int i = 0; i < down; i++) {
        Emulator.key(Config.keyDown);
      }
      Emulator.key(Config.keyFire);
    }
  }

  /** Waits for the screen, then for its one request to be answered. */
  static BaseScreen open(Class type) throws Exception {
    BaseScreen s = Emulator.waitFor(type, 5000);
    long end = System.currentTimeMillis() + 5000;
    // The command turns 0 partway through the reply; the waiting animation stops once the whole
    // reply is handled.
    java.lang.reflect.Field waiting = BaseScreen.class.getDeclaredField("waitingAnimation");
    waiting.setAccessible(true);
    while ((s.getCommand() != 0 || waiting.get(s) != null) && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    // A further 100 ms lets the screen settle after the reply before callers read its fields.
    Thread.sleep(100);
    return s;
  }

  static NewsItem[] news() throws Exception {
    return (NewsItem[]) get(open(NewsListScreen.class), "items");
  }

  static void quote(String code) throws Exception {
    // The code is typed on the home screen and confirmed with the left soft key; the popup entries
    // picked afterwards belong to the quote page it opens.
    MainCanvas.instance.setScreen(null);
    Emulator.type(code);
    Emulator.key(Config.keySoftLeft);
    Emulator.waitFor(QuotePage.class, 5000);
  }

  static String text(StockInfoPage page) throws Exception {
    Vector v = (Vector) get(page, "noticeLines");
    // Only the first notice line is compared, and an empty vector gives the empty string, so
    // startsWith and length checks fail plainly instead of throwing.
    return v.size() == 0 ? "" : (String) v.elementAt(0);
  }

  @Test
  public void everyNewsListShowsItsItems() throws Exception {
    home(5, 1); // 精品资讯 / 今日要闻
    assertEquals("今日要闻：今日关注", news()[0].text);
    home(5, 10, 1); // 精品资讯 / 基金与理财 / 外围股指
    assertEquals("外围股指一览", news()[0].text);
    home(6, 0); // 牛博士 / 新手入门
    assertEquals("新手入门：什么是Ｋ线", news()[0].text);
    quote("600000");
    pick(false, "资讯", "即时信息");
    NewsItem[] items = news();
    // The quote's 即时信息 list holds two items, and the second is linked to 600000 through its
    // stockCode.
    assertEquals(2, items.length);
    assertEquals(600000, items[1].stockCode);
    assertEquals("浦发银行：机构观点", items[1].text);
    quote("600000");
    pick(false, "资讯", "信息地雷");
    assertEquals("浦发银行：股东大会提示", news()[0].text);
    home(4); // 股市直播, then one category of its menu
    // This first call waits for the 股市直播 list, so pick works on a loaded screen and the next call
    // waits for the category's own reply.
    news();
    pick(false, "个股点评");
    NewsItem[] shown = news();
    assertEquals(2, shown.length);
    assertEquals("贵州茅台：高端白酒需求稳定", shown[0].text);
    Emulator.paint("j16_category");
  }

  @Test
  public void newsItemOpensItsTextAndLinkedStock() throws Exception {
    home(4); // 股市直播
    // The list holds 14 items, and fire opens the selected first one.
    assertEquals(14, news().length);
    Emulator.key(Config.keyFire);
    StockInfoPage page = (StockInfoPage) open(StockInfoPage.class);
    assertEquals("股市直播", page.title);
    assertTrue(text(page).startsWith("两市早盘小幅高开"));
    Emulator.paint("j16_text");
    Emulator.key(Config.keySoftLeft); // 个股行情
    // A Shenzhen code carries an offset of 1000000 here, as 000002 becomes 1000002 in QuoteTest.
    assertEquals(1399001, Emulator.waitFor(QuotePage.class, 5000).session.code);
  }

  @Test(timeout = 60000)
  public void newsPagingWrapsAndTheSelectedTitleScrolls() throws Exception {
    home(4);
    NewsListScreen list = (NewsListScreen) open(NewsListScreen.class);
    int page = BaseScreen.rowsPerPage;
    // The paging trace below needs 14 items to span exactly two pages, so rowsPerPage must be
    // below 14 and at least 7.
    assertTrue(page < 14 && 2 * page >= 14);
    int[] keys = {Config.keyRight, Config.keyRight, Config.keyLeft, Config.keyDown, Config.keyUp};
    // Trace with 14 items and page size p: right moves to p, right again wraps to 0, left from the
    // first page wraps to item 13, down from 13 wraps to 0, and up from 0 wraps back to 13.
    int[] want = {page, 0, 13, 0, 13};
    for (int i = 0; i < keys.length; i++) {
      Emulator.key(keys[i]);
      assertEquals("step " + i, want[i], get(list, "selectedIndex3"));
    }
    // The last item's long title scrolls; moving the selection sets it back.
    Thread scroll = Emulator.scrolled(list, "j16_page2", 1);
    // The press is sent without its release so the asserts see what the press alone did; the
    // release follows them.
    MainCanvas.instance.keyPressed(Config.keyUp);
    assertTrue((Boolean) get(scroll, "stopRequested"));
    assertEquals(0, get(list, "scrollOffset"));
    MainCanvas.instance.keyReleased(Config.keyUp);
  }

  @Test
  public void alertsFromTheHeartbeatOpenFromTheStripAndTheMenu() throws Exception {
    // Both values come from the heartbeat during setup: four alerts at list version 1042.
    assertEquals(4, BaseScreen.quoteList.size());
    assertEquals(1042, MainCanvas.alertListVersion);
    MainCanvas.instance.setScreen(null);
    NewsItem shown = (NewsItem) BaseScreen.quoteList.elementAt(BaseScreen.currentQuote);
    // The tap lands 5 pixels past screenHeight, on the strip; the page it opens must carry the
    // very NewsItem shown at currentQuote.
    MainCanvas.instance.pointerPressed(20, BaseScreen.screenHeight + 5);
    MainCanvas.instance.pointerReleased(20, BaseScreen.screenHeight + 5);
    StockInfoPage page = (StockInfoPage) open(StockInfoPage.class);
    assertEquals("操盘精灵", page.title);
    assertSame(shown, page.stock);
    assertTrue(text(page).length() > 0);
    // The list under home entry 10 shows the same four alerts.
    home(10); // 操盘精灵
    NewsItem[] items = news();
    assertEquals(4, items.length);
    assertEquals("平安银行 大单买入", items[0].text); // the newest first
    Emulator.key(Config.keyFire);
    page = (StockInfoPage) open(StockInfoPage.class);
    assertTrue(text(page).startsWith("平安银行"));
  }

  @Test
  public void marqueeListIsReplacedOnlyByANewerVersion() throws Exception {
    // kept is the very Vector the class holds, so the size checks below show whether the heartbeat
    // replaced its contents.
    Vector kept = BaseScreen.quoteList;
    kept.removeAllElements();
    kept.addElement(new NewsItem(400, 0, 1, 1, "x"));
    HttpWorker w = new HttpWorker();
    w.heartbeatMode = true;
    w.start();
    // join gives the heartbeat up to 5 s to finish.
    w.join(5000);
    assertEquals(1, kept.size()); // the client holds 1042: nothing newer
    // With the held version dropped to 0, the served 1042 counts as newer, so the list is
    // replaced.
    MainCanvas.alertListVersion = 0;
    // A 60-character item at index 1 is shown 40 characters in, so the position must be reset
    // along with the list.
    kept.addElement(new NewsItem(400, 0, 2, 2, new String(new char[60]).replace('\0', '长')));
    BaseScreen.currentQuote = 1;
    BaseScreen.marqueeStart = BaseScreen.marqueeChar = 40; // the marquee is 40 characters into it
    w = new HttpWorker();
    w.heartbeatMode = true;
    w.start();
    w.join(5000);
    assertEquals(4, kept.size());
    assertEquals(1042, MainCanvas.alertListVersion);
    assertEquals(0, BaseScreen.currentQuote);
    // Drawn on an off-screen 240x320 image; the check is that no exception escapes with the
    // position left from the long item.
    BaseScreen.drawMarquee(Image.createImage(240, 320).getGraphics()); // the new, short first quote
  }

  @Test
  public void pushedMessageShowsAndOpensItsTextAndStock() throws Exception {
    MainCanvas.instance.setScreen(null);
    // Version 0 lets the served message, version 1007, count as new.
    MainCanvas.messageVersion = 0;
    sync();
    BaseScreen home = Emulator.screen();
    assertEquals(1007, MainCanvas.messageVersion);
    assertEquals("早盘两市小幅高开 深成指涨0.3%", home.titleLines.elementAt(0));
    Emulator.paint("j17_push");
    Emulator.key('*'); // 详细
    StockInfoPage page = (StockInfoPage) open(StockInfoPage.class);
    assertEquals("股市直播", page.title);
    assertTrue(text(page).startsWith("两市早盘小幅高开"));
    assertEquals(0, page.getCommand()); // the pushed text needs no request
    Emulator.key(Config.keyFire);
    assertEquals(1399001, Emulator.waitFor(QuotePage.class, 5000).session.code);
  }

  @Test
  public void pushedMessageOverlayTakesEveryKey() throws Exception {
    MainCanvas.instance.setScreen(null);
    BaseScreen home = Emulator.screen();
    // A message with an empty title shows no overlay.
    MainCanvas.instance.showPushedMessage(0, "", "正文");
    assertFalse(home.showingMessage);
    int[] closers = {'#', Config.keySoftRight};
    for (int i = 0; i < closers.length; i++) {
      MainCanvas.instance.showPushedMessage(0, "标题", "正文");
      // Down and 5 must be taken by the overlay: it stays up and the screen does not change.
      Emulator.key(Config.keyDown);
      Emulator.key('5');
      assertTrue(home.showingMessage);
      assertSame(home, Emulator.screen());
      Emulator.key(closers[i]);
      assertFalse(home.showingMessage);
      assertSame(home, Emulator.screen());
    }
    MainCanvas.instance.showPushedMessage(0, "标题", "正文");
    // The left soft key opens the message text; with stock 0 there is no quote to link.
    Emulator.key(Config.keySoftLeft);
    StockInfoPage page = (StockInfoPage) Emulator.waitFor(StockInfoPage.class, 2000);
    assertEquals("", page.okLabel); // no stock, no 个股行情
  }

  /**
   * The store is opened and closed on each call; load gives null until the record exists, which
   * servedAd polls for.
   */
  static byte[] adRecord() {
    RecordStoreWrapper rms = RecordStoreWrapper.open("eadimg");
    byte[] b = rms.load("adimgdata");
    rms.close();
    return b;
  }

  /** The record that the download after login (StartupThread, 3101) keeps. */
  static byte[] servedAd() throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (adRecord() == null && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    return adRecord();
  }

  @Test
  public void adImageIsKeptAndShownByTheNextStartPage() throws Exception {
    byte[] b = servedAd();
    // Layout traced: a UTF key (2 length bytes + 9), the version 3, the image length and the image
    // offset 23 = 11 + 3 × 4; the image bytes fill the rest.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
    assertEquals("adimgdata", in.readUTF());
    assertEquals(3, in.readInt());
    int length = in.readInt();
    assertEquals(23, in.readInt());
    assertEquals(b.length - 23, length);
    assertEquals((byte) 0x89, b[23]); // PNG
    BaseScreen.adImage = null;
    // adImage was cleared first, so the size and version seen below come from reading the kept
    // record back.
    StatusPage.loadAdImage(null);
    assertEquals(240, BaseScreen.adImage.getWidth());
    assertEquals(64, BaseScreen.adImage.getHeight());
    assertEquals(3, BaseScreen.adVersion);
  }

  /**
   * The reply is built as a version, two zero shorts, the data length and the data, in the order
   * readAdImage takes them.
   */
  static boolean readAd(int version, byte[] data) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    out.writeInt(version);
    out.writeShort(0);
    out.writeShort(0);
    out.writeInt(data.length);
    out.write(data);
    return BaseScreen.readAdImage(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
  }

  @Test
  public void adRecordIsRewrittenOnlyForANewVersionWithData() throws Exception {
    int held = BaseScreen.adVersion;
    byte[] old = servedAd();
    try {
      // With 5 held, version 5 counts as old and 6 as new.
      BaseScreen.adVersion = 5;
      assertTrue(readAd(5, new byte[] {1, 2}));
      assertTrue(readAd(6, new byte[0]));
      // Neither the same version nor a new one with no data changed the kept record.
      assertArrayEquals(old, adRecord());
      assertTrue(readAd(6, new byte[] {1, 2, 3}));
      // The expected record follows the layout traced in the previous test, so its offset is again
      // 23.
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(b);
      out.writeUTF("adimgdata");
      out.writeInt(6);
      out.writeInt(3);
      out.writeInt(23);
      out.write(new byte[] {1, 2, 3});
      assertArrayEquals(b.toByteArray(), adRecord());
    } finally {
      BaseScreen.adVersion = held;
      RecordStoreWrapper rms = RecordStoreWrapper.open("eadimg");
      rms.save("adimgdata", old);
      rms.close();
    }
  }

  static Vector rows(TomorrowHintScreen s) throws Exception {
    return (Vector) get(s, "rows");
  }

  @Test
  public void tomorrowHintsFromTheQuoteAndTheKlinePopup() throws Exception {
    quote("600000");
    pick(false, "特色功能", "明日提示(02)");
    TomorrowHintScreen hints = (TomorrowHintScreen) open(TomorrowHintScreen.class);
    Emulator.paint("j18_hints");
    Vector v = rows(hints);
    // Rows start from 第二压力位 and carry strictly falling codes, and the last row has code 0.
    assertEquals("第二压力位", ((ChartLabel) v.elementAt(0)).text);
    for (int i = 1; i < 5; i++) {
      assertTrue(((ChartLabel) v.elementAt(i)).code < ((ChartLabel) v.elementAt(i - 1)).code);
    }
    assertEquals(0, ((ChartLabel) v.lastElement()).code);
    pick(false, "周期(08)", "周线");
    open(TomorrowHintScreen.class);
    // Choosing 周线 reloads the same hints screen with period 1.
    assertEquals((short) 1, get(hints, "period"));
    assertTrue(rows(hints).size() >= 5);
    quote("600000");
    pick(false, "图形", "Ｋ线(05)");
    Emulator.waitFor(KlineChartScreen.class, 5000);
    // The period chosen on the K-line chart, 月线 or 2, carries into the hints opened from it.
    pick(false, "周期(08)", "月线");
    pick(false, "特色功能", "明日提示(02)");
    hints = (TomorrowHintScreen) open(TomorrowHintScreen.class);
    assertEquals((short) 2, get(hints, "period"));
    assertTrue(rows(hints).size() >= 5);
  }

  @Test
  public void financeFromTheQuotePopup() throws Exception {
    quote("600000");
    pick(false, "详细", "财务");
    FinancePage s = (FinancePage) open(FinancePage.class);
    Emulator.paint("j19_finance");
    assertEquals("浦发银行", s.session.name);
    long[] want = {20260930, 1120, 20350, 551, 127356000000L, 32904000000L, 29352080000L, 29352080000L};
    // The eight values are compared whole and in order, as the page holds them after the reply.
    assertArrayEquals(want, (long[]) get(s, "values"));
  }
}
