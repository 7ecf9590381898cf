package cysaren;

import static cysaren.Emulator.enter;
import static cysaren.Emulator.freshForm;
import static cysaren.Emulator.get;
import static cysaren.Emulator.logIn;
import static cysaren.Emulator.loggedInHome;
import static cysaren.Emulator.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J1 start, J2 log in, J3 home menu, J4 exit (its "no"; "yes" quits, in NetworkErrorExitTest)
 * and J24 settings, worked by keys in MicroEmulator against the stand-in.
 */
public class StartLoginTest {

  @Before
  public void up() throws Exception {
    Emulator.start();
  }

  @After
  public void down() {
    System.setProperty("http.proxyPort", String.valueOf(Emulator.server.port()));
  }

  /**
   * A restart inside this JVM. MicroEmulator runs one MIDlet per launch and cannot start it again
   * once it quit, so what a relaunch does is done here by hand: destroyApp (shutdown and save, as
   * quitting does), the kept Config fields back to their defaults, then the first startApp's own
   * steps, Config.loadSettings(), new MainCanvas() and setCurrent.
   */
  static void restart() throws Exception {
    BaseScreen old = Emulator.screen();
    CMainMIDlet.instance.destroyApp(true);
    old.reset();
    Config.phone = "";
    Config.password = "";
    Config.rememberMode = 0;
    Config.userNo = 0;
    Config.networkMode = 0;
    Config.refreshInterval = 10;
    Config.keySoftLeft = -6;
    Config.keySoftRight = -7;
    Config.reset();
    Config.ready = false;
    Config.loadSettings();
    new MainCanvas();
    Display.getDisplay(CMainMIDlet.instance).setCurrent(MainCanvas.instance);
    Thread.sleep(200);
  }

  /** Waits up to 8 s for the login reply. */
  static boolean ready() throws Exception {
    long end = System.currentTimeMillis() + 8000;
    while (!Config.ready && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    return Config.ready;
  }

  @Test
  public void startPageProbesThenShowsTheLoginForm() throws Exception {
    freshForm(); // nothing saved to log in with
    Config.userNo = 0;
    Config.networkMode = 0;
    restart();
    StatusPage page = (StatusPage) Emulator.waitFor(StatusPage.class, 1000);
    assertEquals("正在尝试cmwap/uniwap连接网络...", BaseScreen.statusText);
    long end = System.currentTimeMillis() + 5000;
    while (!StatusPage.isConfirmed(page) && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertTrue("the 1105 probe was answered", StatusPage.isConfirmed(page));
    Emulator.waitFor(LoginScreen.class, 5000);
  }

  @Test
  public void startPageRetriesInTheOtherModeEveryTwentySecondsAndCancels() throws Exception {
    freshForm(); // nothing saved to log in with
    Config.userNo = 0;
    Config.networkMode = 0;
    System.setProperty("http.proxyPort", "1"); // the probe gets no answer
    restart();
    StatusPage page = (StatusPage) Emulator.screen();
    // The retry clock is moved on to its 19th second rather than waited for.
    ((ConnectRetryThread) get(page, "retryThread")).elapsedSeconds = 19;
    long end = System.currentTimeMillis() + 3000;
    while (Config.networkMode == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertEquals("正在尝试cmnet/uninet连接网络...", BaseScreen.statusText);
    assertFalse(StatusPage.isConfirmed(page));
    down();
    end = System.currentTimeMillis() + 3000;
    while (!StatusPage.isConfirmed(page) && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertTrue("the request sent again was answered", StatusPage.isConfirmed(page));
    Emulator.key(Config.keySoftRight); // cancel: the form at once, in the mode the page began with
    assertTrue(Emulator.screen() instanceof LoginScreen);
    assertEquals(0, Config.networkMode);
  }

  @Test
  public void typedPhoneAndPasswordLogIn() throws Exception {
    logIn("13800000000", "123456", false);
    Emulator.waitFor(MainMenu.class, 10000);
    assertTrue(ready());
    assertEquals(10001, Config.userNo);
    assertEquals("13800000000", Config.phone);
  }

  @Test
  public void refusedLoginsShowTheServersMessageAndReturnToTheForm() throws Exception {
    logIn("13800000000", "999999", false);
    MessageScreen m = (MessageScreen) Emulator.waitFor(MessageScreen.class, 10000);
    assertEquals(2, get(m, "kind"));
    assertTrue(text(m).contains("密码错误"));
    Emulator.key(Config.keySoftLeft);
    Emulator.waitFor(LoginScreen.class, 2000);
    assertFalse(Config.ready);
  }

  @Test
  public void formHintsForAShortPhoneOrPasswordThenAnUnknownPhoneIsRefused() throws Exception {
    LoginScreen form = freshForm();
    Emulator.type("13111");
    assertEquals("[请输入正确的11位手机号码]", LoginScreen.getMessages(form).toString());
    Emulator.type("111111");
    Emulator.type("123");
    assertEquals("[请输入正确的密码]", LoginScreen.getMessages(form).toString());
    Emulator.type("45");
    assertTrue(LoginScreen.getMessages(form).toString().startsWith("[如果您尚未获取密码"));
    Emulator.key(Config.keySoftLeft);
    MessageScreen m = (MessageScreen) Emulator.waitFor(MessageScreen.class, 10000);
    assertEquals(1, get(m, "kind"));
    assertTrue(text(m).contains("13111111111"));
  }

  @Test
  public void rememberedLoginSurvivesARestartAndLogsInByItself() throws Exception {
    logIn("13800000000", "123456", true);
    Emulator.waitFor(MainMenu.class, 10000);
    restart();
    assertEquals(1, Config.rememberMode);
    Emulator.waitFor(MainMenu.class, 10000);
    assertTrue(ready());
  }

  @Test
  public void homeMenuOpensSubmenusByNumberWithHelpFromTheServer() throws Exception {
    MainMenu menu = loggedInHome();
    enter("3");
    assertEquals("涨跌排名", get(menu, "title"));
    Emulator.key(Config.keySoftLeft); // 选项: 选择 / 帮助
    Emulator.key(Config.keyDown);
    Emulator.key(Config.keyFire);
    MessageScreen help = (MessageScreen) Emulator.waitFor(MessageScreen.class, 2000);
    assertTrue(text(help).contains("涨跌排名帮助"));
    Emulator.key(Config.keySoftRight);
    assertEquals("涨跌排名", get(Emulator.waitFor(MainMenu.class, 2000), "title"));
    Emulator.key(Config.keySoftRight);
    assertEquals("操 盘 手", get(menu, "title"));
  }

  @Test
  public void everySubmenuOpensWithItsTitleByNumberOrTap() throws Exception {
    String[][] top = {{"4", "板块监测"}, {"6", "精品资讯"}, {"7", "牛博士课堂"}, {"9", "委托交易"}};
    MainMenu menu = null;
    for (int i = 0; i < top.length; i++) {
      menu = loggedInHome();
      enter(top[i][0]);
      assertEquals(top[i][1], get(menu, "title"));
    }
    loggedInHome();
    int y = BaseScreen.barHeight * 12 + 2; // the row of 系统功能, the 12th entry
    MainCanvas.instance.pointerPressed(5, y);
    MainCanvas.instance.pointerReleased(5, y);
    assertEquals("系统功能", get(menu, "title"));
    enter("8"); // 软件缴费, then 选择 in the popup
    Emulator.key(Config.keyFire);
    assertEquals("软件缴费", get(menu, "title"));
    enter("2"); // this menu opens at once
    assertEquals("年卡缴费", get(menu, "title"));
    loggedInHome();
    enter("6");
    enter("11");
    Emulator.key(Config.keyFire);
    assertEquals("基金与理财", get(menu, "title"));
  }

  @Test
  public void anEmptySubmenuSaysItIsInDevelopment() throws Exception {
    MainMenu menu = loggedInHome();
    enter("12"); // 系统功能
    menu.openItem(10799); // no entry of the menus leads to an empty one, so its id is given
    MessageScreen m = (MessageScreen) Emulator.waitFor(MessageScreen.class, 2000);
    assertEquals("[正在开发！]", text(m));
    Emulator.key(Config.keySoftLeft);
    assertEquals("系统功能", get(Emulator.waitFor(MainMenu.class, 2000), "title"));
  }

  @Test
  public void aTapOnASoftKeyBarWithoutButtonsIsIgnored() throws Exception {
    MessageScreen m = new MessageScreen(loggedInHome(), 101, "通知"); // no cancel button
    MainCanvas.instance.setScreen(m);
    m.okLabel = "";
    Emulator.paint("no_buttons");
    Emulator.tap(5, BaseScreen.screenHeight - 2);
    assertTrue(Emulator.screen() == m);
  }

  @Test
  public void exitAsksAndNoGoesBack() throws Exception {
    loggedInHome();
    Emulator.key(Config.keySoftRight);
    Emulator.waitFor(ConfirmScreen.class, 2000);
    Emulator.key(Config.keySoftRight);
    Emulator.waitFor(MainMenu.class, 2000);

    freshForm();
    Emulator.key(Config.keySoftLeft); // 退出 while the phone is not complete
    Emulator.waitFor(ConfirmScreen.class, 2000);
    Emulator.key(Config.keySoftRight);
    Emulator.waitFor(LoginScreen.class, 2000);
  }

  @Test
  public void settingsAreKeptAcrossARestart() throws Exception {
    loggedInHome();
    Config.networkMode = 0;
    enter("12"); // 系统功能
    enter("12"); // 网络设置, then 选择 in its popup
    Emulator.key(Config.keyFire);
    Emulator.waitFor(SettingsScreen.class, 2000);
    Emulator.key(Config.keyRight); // CMNET
    Emulator.key(Config.keyDown);
    for (int i = 0; i < 4; i++) {
      Emulator.key(Config.keyClear);
    }
    Emulator.type("3");
    Emulator.key(Config.keySoftLeft);
    assertEquals(1, Config.networkMode);
    assertEquals(5, Config.refreshInterval); // below 5 falls back to 5

    enter("11"); // 设置字体
    Emulator.key(Config.keyFire);
    Emulator.waitFor(FontScreen.class, 2000);
    Emulator.key(Config.keyRight);
    Emulator.key(Config.keySoftLeft);
    assertEquals(Font.SIZE_LARGE, Config.font.getSize());

    enter("6"); // 设置功能键
    Emulator.key(Config.keyFire);
    Emulator.waitFor(FunctionKeyScreen.class, 2000);
    Emulator.key(-21);
    Emulator.key(-22);
    assertEquals(-21, Config.keySoftLeft);

    Config.rememberMode = 0;
    Config.phone = "";
    restart();
    try {
      assertEquals(1, Config.networkMode);
      assertEquals(5, Config.refreshInterval);
      assertEquals(Font.SIZE_LARGE, Config.font.getSize());
      assertEquals(-22, Config.keySoftRight);
      // A first run on a phone without touch (MicroEmulator's has it) asks for the soft keys too.
      Config.keypadEnabled = false;
      Config.launchCount = 0;
      Emulator.waitFor(FunctionKeyScreen.class, 5000);
      Emulator.key(-31);
      Emulator.key(-32);
      Emulator.waitFor(LoginScreen.class, 2000);
      assertEquals(-32, Config.keySoftRight);
    } finally {
      Config.keypadEnabled = true;
      Config.keySoftLeft = -6;
      Config.keySoftRight = -7;
      Config.networkMode = 0;
      Config.refreshInterval = 10;
      Config.reset();
      MainCanvas.instance.updateSize();
      Config.saveSettings();
    }
  }

  @Test
  public void refreshIntervalOutOfRangeFallsBackToItsBounds() throws Exception {
    String[] typed = {"", "9999"};
    int[] kept = {5, 999};
    for (int i = 0; i < typed.length; i++) {
      MainCanvas.instance.setScreen(new SettingsScreen(loggedInHome()));
      Emulator.key(Config.keyDown);
      for (int k = 0; k < 4; k++) {
        Emulator.key(Config.keyClear);
      }
      Emulator.type(typed[i]);
      Emulator.key(Config.keySoftLeft);
      assertEquals(kept[i], Config.refreshInterval);
    }
    Config.refreshInterval = 10;
  }
}
