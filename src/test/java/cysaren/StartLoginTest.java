package cysaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J1 start, J2 log in, J3 home menu, J4 exit (its "no"; "yes" quits and is in ExitTest),
 * J24 settings and J25 network error, worked by keys in MicroEmulator against the stand-in.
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

  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** An empty login form, opened as 系统功能 → 用户登录 opens it. */
  static LoginScreen freshForm() throws Exception {
    Config.rememberMode = 0;
    Config.phone = "";
    Config.password = "";
    MainCanvas.instance.setScreen(new LoginScreen(null, 0));
    return (LoginScreen) Emulator.screen();
  }

  static void logIn(String phone, String password, boolean remember) throws Exception {
    freshForm();
    Emulator.type(phone);
    Emulator.type(password);
    if (remember) {
      Emulator.key(Config.keyDown);
      Emulator.key(Config.keyFire);
    }
    Emulator.key(Config.keySoftLeft);
  }

  static MainMenu home() throws Exception {
    if (!Config.ready) {
      logIn("13800000000", "123456", false);
      Emulator.waitFor(MainMenu.class, 10000);
    }
    MainCanvas.instance.homeScreen.loadMenu(1);
    MainCanvas.instance.setScreen(null);
    return MainCanvas.instance.homeScreen;
  }

  /** Types an entry number and confirms it as the user does (the box's 确认 is the left soft key). */
  static void choose(String number) throws Exception {
    Emulator.type(number);
    Emulator.key(Config.keySoftLeft);
  }

  static String text(BaseScreen s) throws Exception {
    Emulator.settle(8000);
    return String.valueOf(field(s, "lines"));
  }

  @Test
  public void startPageProbesThenShowsTheLoginForm() throws Exception {
    Config.rememberMode = 0;
    Config.saveSettings();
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
    System.setProperty("http.proxyPort", "1");
    restart();
    StatusPage page = (StatusPage) Emulator.screen();
    Thread.sleep(1500);
    assertFalse(StatusPage.isConfirmed(page));
    // The retry clock is moved on to its 19th second rather than waited for.
    ((ConnectRetryThread) field(page, "loader")).elapsedSeconds = 19;
    down();
    Emulator.waitFor(LoginScreen.class, 8000);
    assertEquals(1, Config.networkMode);

    restart();
    assertEquals(1, Config.networkMode);
    Emulator.key(Config.keySoftRight);
    assertTrue(Emulator.screen() instanceof LoginScreen);
  }

  @Test
  public void firstRunOnAKeypadPhoneAsksForTheSoftKeysBeforeTheForm() throws Exception {
    freshForm();
    restart();
    // A phone without touch (MainCanvas sets keypadEnabled for MicroEmulator's) on its first run.
    Config.keypadEnabled = false;
    Config.launchCount = 0;
    try {
      Emulator.waitFor(AuthScreen.class, 5000);
      Emulator.key(-21);
      Emulator.key(-22);
      Emulator.waitFor(LoginScreen.class, 2000);
      assertEquals(-22, Config.keySoftRight);
    } finally {
      Config.keypadEnabled = true;
      Config.keySoftLeft = -6;
      Config.keySoftRight = -7;
      Config.saveSettings();
    }
  }

  @Test
  public void typedPhoneAndPasswordLogIn() throws Exception {
    logIn("13800000000", "123456", false);
    Emulator.waitFor(MainMenu.class, 10000);
    Emulator.settle(5000);
    assertTrue(Config.ready);
    assertEquals(10001, Config.userNo);
    assertEquals("13800000000", Config.phone);
  }

  @Test
  public void refusedLoginsShowTheServersMessageAndReturnToTheForm() throws Exception {
    logIn("13800000000", "999999", false);
    MessageScreen m = (MessageScreen) Emulator.waitFor(MessageScreen.class, 10000);
    assertEquals(2, field(m, "kind"));
    assertTrue(text(m).contains("密码错误"));
    Emulator.key(Config.keySoftLeft);
    Emulator.waitFor(LoginScreen.class, 2000);
    assertFalse(Config.ready);

    logIn("13111111111", "123456", false);
    m = (MessageScreen) Emulator.waitFor(MessageScreen.class, 10000);
    assertEquals(1, field(m, "kind"));
    assertTrue(text(m).contains("13111111111"));
  }

  @Test
  public void formHintsForAShortPhoneOrPassword() throws Exception {
    LoginScreen form = freshForm();
    Emulator.type("13800");
    assertEquals("[请输入正确的11位手机号码]", LoginScreen.getMessages(form).toString());
    Emulator.type("000000");
    Emulator.type("123");
    assertEquals("[请输入正确的密码]", LoginScreen.getMessages(form).toString());
    Emulator.type("45");
    assertTrue(LoginScreen.getMessages(form).toString().startsWith("[如果您尚未获取密码"));
  }

  @Test
  public void rememberedLoginSurvivesARestartAndLogsInByItself() throws Exception {
    logIn("13800000000", "123456", true);
    Emulator.waitFor(MainMenu.class, 10000);
    Emulator.settle(5000);
    restart();
    assertEquals(1, Config.rememberMode);
    Emulator.waitFor(MainMenu.class, 10000);
    long end = System.currentTimeMillis() + 8000;
    while (!Config.ready && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertTrue(Config.ready);

    logIn("13800000000", "123456", false);
    Emulator.waitFor(MainMenu.class, 10000);
    restart();
    LoginScreen form = (LoginScreen) Emulator.waitFor(LoginScreen.class, 10000);
    assertEquals("13800000000", ((TextItem) ((FormItem[]) field(form, "items"))[0]).getText());
  }

  @Test
  public void homeMenuOpensSubmenusByNumberWithHelpFromTheServer() throws Exception {
    MainMenu menu = home();
    choose("3");
    assertEquals("涨跌排名", field(menu, "title"));
    Emulator.key(Config.keySoftLeft); // 选项: 选择 / 帮助
    Emulator.key(Config.keyDown);
    Emulator.key(Config.keyFire);
    MessageScreen help = (MessageScreen) Emulator.waitFor(MessageScreen.class, 2000);
    assertTrue(text(help).contains("涨跌排名帮助"));
    Emulator.key(Config.keySoftRight);
    assertEquals("涨跌排名", field(Emulator.waitFor(MainMenu.class, 2000), "title"));
    Emulator.key(Config.keySoftRight);
    assertEquals("操 盘 手", field(menu, "title"));
  }

  @Test
  public void anEmptySubmenuSaysItIsInDevelopment() throws Exception {
    MainMenu menu = home();
    choose("12"); // 系统功能
    menu.openItem(10799);
    MessageScreen m = (MessageScreen) Emulator.waitFor(MessageScreen.class, 2000);
    assertEquals("[正在开发！]", text(m));
    Emulator.key(Config.keySoftLeft);
    assertEquals("系统功能", field(Emulator.waitFor(MainMenu.class, 2000), "title"));
  }

  @Test
  public void exitAsksAndNoGoesBack() throws Exception {
    home();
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
    home();
    Config.networkMode = 0;
    choose("12"); // 系统功能
    choose("12"); // 网络设置, then 选择 in its popup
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

    choose("11"); // 设置字体
    Emulator.key(Config.keyFire);
    Emulator.waitFor(FriendScreen.class, 2000);
    Emulator.key(Config.keyRight);
    Emulator.key(Config.keySoftLeft);
    assertEquals(Font.SIZE_LARGE, Config.font.getSize());

    choose("6"); // 设置功能键
    Emulator.key(Config.keyFire);
    Emulator.waitFor(AuthScreen.class, 2000);
    Emulator.key(-21);
    Emulator.key(-22);
    assertEquals(-21, Config.keySoftLeft);

    restart();
    try {
      assertEquals(1, Config.networkMode);
      assertEquals(5, Config.refreshInterval);
      assertEquals(Font.SIZE_LARGE, Config.font.getSize());
      assertEquals(-22, Config.keySoftRight);
    } finally {
      Config.keySoftLeft = -6;
      Config.keySoftRight = -7;
      Config.networkMode = 0;
      Config.refreshInterval = 10;
      Config.reset();
      Config.saveSettings();
    }
  }

  @Test
  public void unreachableServerOffersARetryThatSendsAgain() throws Exception {
    home();
    choose("12"); // 系统功能
    System.setProperty("http.proxyPort", "1");
    choose("9"); // 用户协议, fetched by 1105
    Emulator.key(Config.keyFire);
    MessageScreen error = (MessageScreen) Emulator.waitFor(MessageScreen.class, 2000);
    long end = System.currentTimeMillis() + 12000;
    while (Emulator.screen() == error && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    MessageScreen failed = (MessageScreen) Emulator.screen();
    assertEquals(200, field(failed, "kind"));
    assertEquals("重试", failed.okLabel);
    down();
    Emulator.key(Config.keySoftLeft);
    assertTrue(text(Emulator.waitFor(MessageScreen.class, 2000)).contains("用户协议"));
  }
}
