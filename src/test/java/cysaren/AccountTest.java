/*
 * Drives the payment, friend-recommendation and account screens through the emulator helpers, and
 * checks the messages, forms and Config fields each walk ends on. The tests share one login made
 * in up, so Config changes carry from test to test; for example,
 * passwordChangeHoldsForTheNextLogin leaves Config.password at 97531. Some tests build
 * CardTopUpPage or MessageScreen directly and feed loadState or read saveState, which checks the
 * wire formats without the menus. The watchlist test restarts the server on the same port and
 * checks that the uploaded list comes back from it.
 */
package cysaren;

import static cysaren.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Payment (J21), recommending friends (J22) and the account functions (J23), by the keys. */
public class AccountTest {
  /**
   * Runs once for the whole class, not before each test, so the session and any Config changes
   * made by one test are still there in the next.
   */
  @BeforeClass
  public static void up() throws Exception {
    login();
  }

  /** 软件缴费, then its entry n. */
  static void pay(int n) throws Exception {
    sys(7);
    // n is the zero-based row of the payment list: pay(1) followed by down(1) reaches 购买年卡 inside
    // 年卡缴费.
    down(n);
    k(Config.keyFire);
  }

  @Test
  public void paymentInfoPagesAreFetched() throws Exception {
    pay(0);
    // Entry 0 is answered as a type 201 message whose text must hold 免费用户和付费用户.
    message(201, "免费用户和付费用户");
    paint("pay201");
    pay(1);
    down(1);
    k(Config.keyFire); // 年卡缴费 > 购买年卡
    message(202, "面值300元");
  }

  @Test
  public void annualCardTopUpIsRefusedAndShown() throws Exception {
    pay(1);
    k(Config.keyFire); // 年卡缴费 > 年卡充值
    // The form instance is kept so the end of the test can prove that the refusal returns to this
    // same page and not to a new form.
    CardTopUpPage page = (CardTopUpPage) waitFor(CardTopUpPage.class, 3000);
    t("13512345678");
    k(Config.keyDown);
    t("246810");
    paint("topup1");
    // The left soft key submits the form. The server refuses the card with reply 501, whose text
    // names the typed card number.
    k(Config.keySoftLeft);
    message(501, "卡号13512345678或密码错误");
    paint("topup501");
    k(Config.keySoftLeft);
    assertSame(page, waitFor(CardTopUpPage.class, 3000));
  }

  @Test
  public void prepaidCardGoesToTheGatewayWhichRefuses() throws Exception {
    // Entry 5 first shows a 502 notice about the 神州行 card. The left soft key then goes on to the
    // top-up form.
    pay(5);
    message(502, "神州行卡");
    k(Config.keySoftLeft);
    waitFor(CardTopUpPage.class, 3000);
    k(Config.keyRight); // 100元
    k(Config.keyDown);
    t("1234567890"); // a Zhejiang card has 10 digits
    k(Config.keyDown);
    t("123456");
    k(Config.keySoftLeft);
    // The gateway's answer arrives as a 101 message. Its text begins with the failure and an order
    // number that starts with the phone number, and it repeats the 100元 amount and the card
    // number.
    String text = message(101, "支付请求已提交");
    paint("gateway");
    assertTrue(text, text.startsWith("支付失败：订单" + Config.phone));
    assertTrue(text, text.indexOf("（100元）未能完成，卡号1234567890或密码无效") > 0);
  }

  @Test
  public void friendsArePickedFromContactsAndRecommended() throws Exception {
    // friends returns only after the contacts are loaded, so names and checked can be read at
    // once.
    FriendSelectScreen s = friends();
    Vector names = (Vector) get(s, "names");
    assertEquals("张伟", names.elementAt(0));
    assertEquals(5, names.size());
    // The same array is asserted after each menu action, so the screen must change it in place
    // rather than replace it.
    boolean[] checked = (boolean[]) get(s, "checked");
    // In the menu, the row after one down move is 全选 and the row after two is 全部取消.
    k(Config.keySoftLeft);
    k(Config.keyDown);
    k(Config.keyFire); // 全选
    assertArrayEquals(new boolean[] {true, true, true, true, true}, checked);
    k(Config.keySoftLeft);
    down(2);
    k(Config.keyFire); // 全部取消
    assertArrayEquals(new boolean[5], checked);
    // Firing on the list toggles the selected contact. The first fire checks row 0, 张伟, and three
    // rows down the second fire checks 刘洋.
    k(Config.keyFire);
    down(3);
    k(Config.keyFire); // 张伟 and 刘洋
    paint("friends");
    // The menu's first row sends only to the two checked contacts, and the 101 reply states the
    // count 2.
    k(Config.keySoftLeft);
    k(Config.keyFire); // 进行推荐
    message(101, "已向2位好友发送推荐短信");
  }

  @Test
  public void contactsWithoutANumberOrNameAreLeftOutAndSelectOnNoContactsDoesNothing() throws Exception {
    // Each book is written to a file in a fresh temporary directory, and standin.data is pointed
    // there. The finally block restores the old value so that later tests read the default book
    // again.
    File book = new File(Files.createTempDirectory("book").toFile(), "contacts.txt");
    book.deleteOnExit();
    book.getParentFile().deleteOnExit();
    String data = System.getProperty("standin.data", "stubs/data");
    System.setProperty("standin.data", book.getParent()); // read by the PIM stand-in on each open
    try {
      // The first book holds a line with no number and one with no name, so only 王芳 is kept. The
      // second book is empty.
      String[] books = {"张伟\n王芳,13900139002\n,13700137003\n", ""};
      String[] shown = {"[王芳]", "[]"};
      for (int i = 0; i < books.length; i++) {
        Files.write(book.toPath(), books[i].getBytes("UTF-8"));
        FriendSelectScreen s = friends();
        // Fire toggles the first row when there is one, which checks 王芳. With no contacts it must
        // leave the same screen up, with names and checked both empty.
        k(Config.keyFire);
        assertSame(s, screen());
        assertEquals(shown[i], get(s, "names").toString());
        assertEquals(i == 0 ? "[true]" : "[]", Arrays.toString((boolean[]) get(s, "checked")));
      }
    } finally {
      System.setProperty("standin.data", data);
    }
  }

  /** 推荐好友 → 选择好友, once its contacts are loaded. */
  private static FriendSelectScreen friends() throws Exception {
    // From the home screen, 8 then * reaches 推荐好友, whose left soft key opens the selection screen.
    home();
    t("8");
    k('*');
    waitFor(RecommendScreen.class, 3000);
    k(Config.keySoftLeft);
    FriendSelectScreen s = (FriendSelectScreen) waitFor(FriendSelectScreen.class, 3000);
    // checked stays null until the contacts are read, so the loop polls it every 50 ms for up to 3
    // seconds. If time runs out the screen is returned anyway, and the caller's assertions then
    // fail.
    long end = System.currentTimeMillis() + 3000;
    while (get(s, "checked") == null && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    return s;
  }

  @Test
  public void expiryQueryAnswersNotPaid() throws Exception {
    sys(4);
    message(600, "尚未缴费");
  }

  @Test
  public void passwordChangeHoldsForTheNextLogin() throws Exception {
    // The old password is kept so that the first of the two logins below can try it and be
    // refused.
    String old = Config.password;
    sys(3);
    waitFor(PasswordScreen.class, 3000);
    t(old);
    k(Config.keyDown);
    t("97531");
    k(Config.keySoftLeft);
    message(101, "密码修改成功");
    assertEquals("97531", Config.password);
    // Round 0 logs in with the old password and must get a type 2 message. Round 1 uses the new
    // password.
    for (int i = 0; i < 2; i++) {
      sys(0); // 用户登录, the phone is filled in
      waitFor(LoginScreen.class, 3000);
      k(Config.keyDown);
      k(Config.keySoftRight); // empties the filled-in password
      t(i == 0 ? old : "97531");
      k(Config.keySoftLeft);
      if (i == 0) {
        message(2, "");
      }
    }
    // The second login has no message to wait for, so the test polls Config.ready for up to 8
    // seconds.
    long end = System.currentTimeMillis() + 8000;
    while (!Config.ready && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertTrue(Config.ready);
  }

  @Test
  public void registrationAndPasswordQueryLeadToTheLoginForm() throws Exception {
    // Entry 1 answers with type 1 and entry 2 with type 3. Both show the SMS text, and confirming
    // either one goes to the login form.
    for (int i = 1; i <= 2; i++) {
      sys(i);
      message(i == 1 ? 1 : 3, "短信内容A发送到106600000000");
      k(Config.keySoftLeft);
      waitFor(LoginScreen.class, 3000);
    }
  }

  @Test
  public void agreementAboutAndShortcutTexts() throws Exception {
    // Entries 8, 12 and 9 show fixed texts as types 104, 103 and 105. Entry 6 compares the
    // program's version with the server's.
    sys(8);
    message(104, "用户协议");
    sys(12);
    message(103, "版本:V2.6.2");
    sys(9);
    message(105, "快捷键说明");
    sys(6); // 软件升级 with the stand-in's version 2.6.2
    message(101, "您的版本已是最新版本！");
  }

  @Test
  public void aCutMessageReplyStopsItsWorker() throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    out.writeInt(104); // 用户协议's reply, its text cut after 3 of 20 bytes
    out.writeShort(20);
    out.write("用".getBytes("UTF-8"));
    HttpWorker w = new HttpWorker();
    // loadState returns false when the stream ends before the promised text, and it sets the
    // worker's stopped flag.
    assertFalse(new MessageScreen(null, 104, "").loadState(new DataInputStream(new ByteArrayInputStream(b.toByteArray())), w));
    assertTrue(w.stopped); // no request again every refresh
  }

  @Test
  public void savedWatchlistOutlivesARestartOfTheServer() throws Exception {
    // 600036 is added and uploaded, the server is restarted, and the test checks that both the
    // login reply and a fresh download still know the list.
    loggedInHome();
    MainCanvas.instance.homeScreen.openItem(101); // 我的自选
    waitFor(SortedStockScreen.class, 8000);
    choose("添加自选股");
    waitFor(WatchlistDialog.class, 3000);
    t("600036");
    k(Config.keySoftLeft); // the code box's 确认
    k(Config.keySoftLeft); // 确定: kept and uploaded (2903)
    waitFor(SortedStockScreen.class, 5000);
    // versionMinor holds the list version the upload produced, and the login to the new server
    // must report the same number.
    int uploaded = Config.versionMinor;
    settle(3000);
    System.setProperty("standin.port", String.valueOf(server.port()));
    ((java.net.ServerSocket) get(server, "socket")).close();
    Emulator.server = standin.StandinServer.start(); // a new server on the same port and state file
    String phone = Config.phone;
    String password = Config.password;
    logIn(phone, password, false);
    waitFor(MainMenu.class, 10000);
    assertEquals(uploaded, Config.versionMinor); // the login answers the uploaded list's version
    // With the phone's list emptied, 600036 can only come back from the restarted server.
    Config.favorites.removeAllElements();
    Config.storedVersionMinor = -1; // the phone's list is gone: 2901 brings back the server's
    MainCanvas.instance.homeScreen.openItem(101);
    waitFor(SortedStockScreen.class, 8000);
    assertTrue(Config.indexOf(Config.favorites, 600036) >= 0);
  }

  // rules

  @Test
  public void topUpFormNeedsCardNumberAndPassword() throws Exception {
    // The empty form fails the card-number check first. After 123 is entered, the password check
    // fails next, and getCommand stays 0 throughout.
    pay(1);
    k(Config.keyFire);
    CardTopUpPage page = (CardTopUpPage) waitFor(CardTopUpPage.class, 3000);
    k(Config.keySoftLeft);
    message(100, "卡号输入错误");
    k(Config.keySoftLeft);
    t("123");
    k(Config.keySoftLeft);
    message(100, "密码输入错误");
    assertEquals(0, page.getCommand());
  }

  @Test
  public void gatewayFormIsSignedOverItsNonEmptyFields() throws Exception {
    // Mode 2 opens the gateway form directly, without the payment menu. Moving down leaves the
    // first amount, which is sent as orderAmount=5000.
    CardTopUpPage page = new CardTopUpPage(null, 2);
    MainCanvas.instance.setScreen(page);
    k(Config.keyDown);
    t("1111222233");
    k(Config.keyDown);
    t("987654");
    k(Config.keySoftLeft);
    message(101, "支付请求已提交");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // saveState writes the request body as name=value pairs joined by &, with signMsg last.
    page.saveState(new DataOutputStream(bytes));
    String[] pairs = bytes.toString("UTF-8").split("&", -1);
    String names = "";
    String signed = "";
    // Every pair except the final signMsg adds its name to the order check. Only pairs with a
    // value join the signed text, so empty ones such as ext2 are left out.
    for (int i = 0; i < pairs.length - 1; i++) {
      String name = pairs[i].substring(0, pairs[i].indexOf('='));
      String value = pairs[i].substring(name.length() + 1);
      names += name + " ";
      if (value.length() > 0) {
        signed += "&" + pairs[i];
      }
    }
    assertEquals("inputCharset bgUrl version language signType merchantAcctId payerName payerContactType "
        + "payerContact orderId orderAmount payType cardNumber cardPwd fullAmountFlag orderTime productName "
        + "productNum productId productDesc ext1 ext2 ", names);
    assertTrue(bytes.toString("UTF-8").indexOf("&orderAmount=5000&payType=52&cardNumber=1111222233"
        + "&cardPwd=987654&fullAmountFlag=1&orderTime=") > 0);
    assertTrue(bytes.toString("UTF-8").indexOf("&ext1=" + Config.phone + "&ext2=&signMsg=") > 0);
    // The signature is the upper-case hex MD5 of the non-empty pairs in form order plus
    // &key=SIGN_KEY. %032X keeps leading zeros, so a digest whose first byte is 0x0A still gives
    // 32 digits.
    byte[] md5 = MessageDigest.getInstance("MD5").digest((signed.substring(1) + "&key=SIGN_KEY").getBytes("UTF-8"));
    String hex = String.format("%032X", new BigInteger(1, md5));
    assertEquals("signMsg=" + hex, pairs[pairs.length - 1]);
  }

  @Test
  public void gatewayReplyTextIsCutOutOfThePage() throws Exception {
    // Each page is read by a fresh form. The second page is read with networkMode 0 and the others
    // with 1, and the mode is restored in finally.
    int mode = Config.networkMode;
    try {
      String[] pages = {"<wml><card><p>卡已用完<br/></p></card></wml>", "\002\012\152\000\003卡已用完\000&\001",
          "卡已用完"};
      for (int i = 0; i < pages.length; i++) {
        Config.networkMode = i == 1 ? 0 : 1;
        CardTopUpPage page = new CardTopUpPage(null, 2);
        page.loadState(new DataInputStream(new ByteArrayInputStream(pages[i].getBytes("UTF-8"))), new HttpWorker());
        // For every page, 卡已用完 must open the 101 message, ahead of the fixed notice.
        assertTrue(message(101, "").startsWith("卡已用完操盘手提示：支付请求已提交"));
      }
    } finally {
      Config.networkMode = mode;
    }
  }

  @Test
  public void passwordChangeKeepsThePasswordWhenRefused() throws Exception {
    String password = Config.password;
    sys(3);
    PasswordScreen form = (PasswordScreen) waitFor(PasswordScreen.class, 3000);
    // A four-digit new password is refused on the form with the hint. Adding 5 makes 12345, which
    // passes that check, but 000 is not the old password.
    t("000");
    k(Config.keyDown);
    t("1234");
    k(Config.keySoftLeft);
    assertEquals("请输入旧密码和5-6位的新密码", get(form, "hint"));
    t("5");
    k(Config.keySoftLeft);
    message(101, "原密码错误");
    // The refused change leaves Config.password as it was, and confirming the message returns to
    // the same form.
    assertEquals(password, Config.password);
    k(Config.keySoftLeft);
    assertSame(form, waitFor(PasswordScreen.class, 3000));
  }
}
