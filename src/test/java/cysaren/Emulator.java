package cysaren;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

/**
 * Test helper: runs the program as its users do, CMainMIDlet inside MicroEmulator (headless),
 * against the stand-in server of stubs/ reached through the JVM proxy setting. One emulator per
 * JVM (surefire forks one JVM per test class).
 */
final class Emulator {
  static standin.StandinServer server;

  private Emulator() {
  }

  /** Starts the stand-in server and the MIDlet once; waits for the start page. */
  static synchronized void start() throws Exception {
    if (MainCanvas.instance != null) {
      return;
    }
    System.setProperty("java.awt.headless", "true");
    System.setProperty("standin.port", "0");
    File state = File.createTempFile("standin-state", ".txt"); // each test JVM starts from an empty state
    state.deleteOnExit();
    System.setProperty("standin.state", state.getPath());
    server = standin.StandinServer.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.port()));
    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
        "--resizableDevice", "240", "320", "cysaren.CMainMIDlet"});
    waitFor(StatusPage.class, 10000);
  }

  private static boolean loggedIn;

  /** Starts the program and logs in through the login form with a user of stubs/data/users.txt, once a JVM. */
  static void login() throws Exception {
    if (loggedIn) {
      return;
    }
    start();
    waitFor(LoginScreen.class, 15000);
    type("13800000000"); // a full phone number moves the focus to the password
    type("123456");
    key(Config.keySoftLeft);
    waitFor(MainMenu.class, 15000);
    loggedIn = true;
  }

  static BaseScreen screen() {
    return MainCanvas.instance.currentScreen;
  }

  /** A key press and release, as the device sends them. */
  static void key(int code) throws Exception {
    MainCanvas.instance.keyPressed(code);
    MainCanvas.instance.keyReleased(code);
    Thread.sleep(150);
  }

  static void type(String text) throws Exception {
    for (int i = 0; i < text.length(); i++) {
      key(text.charAt(i));
    }
  }

  /** A key; a pushed-message overlay that arrived meanwhile is closed first. */
  static void k(int c) throws Exception {
    if (screen().showingMessage) {
      key(Config.keySoftRight);
    }
    key(c);
  }

  static void t(String s) throws Exception {
    for (int i = 0; i < s.length(); i++) {
      k(s.charAt(i));
    }
  }

  static void down(int n) throws Exception {
    for (int i = 0; i < n; i++) {
      k(Config.keyDown);
    }
  }

  /** Types an entry number and confirms it as the user does (the box's 确认 is the left soft key). */
  static void enter(String number) throws Exception {
    type(number);
    key(Config.keySoftLeft);
  }

  /** The top level of the home menu. */
  static MainMenu home() throws Exception {
    MainCanvas.instance.homeScreen.loadMenu(1);
    MainCanvas.instance.setScreen(null);
    waitFor(MainMenu.class, 5000);
    return MainCanvas.instance.homeScreen;
  }

  /** An empty login form, opened as 系统功能 → 用户登录 opens it. */
  static LoginScreen freshForm() throws Exception {
    Config.rememberMode = 0;
    Config.phone = "";
    Config.password = "";
    MainCanvas.instance.setScreen(new LoginScreen(null, 0));
    return (LoginScreen) screen();
  }

  static void logIn(String phone, String password, boolean remember) throws Exception {
    freshForm();
    type(phone);
    type(password);
    if (remember) {
      key(Config.keyDown);
      key(Config.keyFire);
    }
    key(Config.keySoftLeft);
  }

  /** The top of the home menu; when no login holds, logs in through an empty form first. */
  static MainMenu loggedInHome() throws Exception {
    if (!Config.ready) {
      logIn("13800000000", "123456", false);
      waitFor(MainMenu.class, 10000);
    }
    return home();
  }

  /** 系统功能 (typed 12 on the top menu), then its entry n (0-based) typed and 选择 in its popup. */
  static void sys(int n) throws Exception {
    home();
    t("12");
    k('*');
    t(String.valueOf(n + 1));
    k('*');
    k(Config.keyFire);
  }

  /** Opens the popup and fires the entries with these labels, level by level; part: a label is a part of its entry's. */
  static void pick(boolean part, String... labels) throws Exception {
    key(Config.keySoftLeft);
    MenuItem m = screen().popupMenu;
    for (String label : labels) {
      int i = 0;
      while (part ? ((MenuItem) m.items.elementAt(i)).label.indexOf(label) < 0
          : !((MenuItem) m.items.elementAt(i)).label.equals(label)) {
        i++;
      }
      for (int k = 0; k < i; k++) {
        key(Config.keyDown);
      }
      m = (MenuItem) m.items.elementAt(i);
      key(Config.keyFire);
    }
  }

  /** Opens the popup of the current screen and chooses the entry with this label, in a submenu or not. */
  static void choose(String label) throws Exception {
    idle(); // keys are ignored while a request runs
    MenuItem root = screen().popupMenu;
    k(Config.keySoftLeft);
    if (!root.isOpen()) {
      throw new AssertionError("no popup");
    }
    for (int i = 0; i < root.items.size(); i++) {
      MenuItem top = (MenuItem) root.items.elementAt(i);
      for (int j = -1; j < top.items.size(); j++) {
        MenuItem m = j < 0 ? top : (MenuItem) top.items.elementAt(j);
        if (m.label.indexOf(label) >= 0) {
          int n = root.items.size();
          for (int x = 0; x < (2 * i < n ? i : n - i); x++) {
            k(2 * i < n ? Config.keyDown : Config.keyUp);
          }
          if (j >= 0) {
            k(Config.keyRight);
            down(j);
          }
          k(Config.keyFire);
          return;
        }
      }
    }
    throw new AssertionError("no popup entry " + label);
  }

  /** Waits until the current screen has its answer. */
  static void idle() throws Exception {
    for (int i = 0, calm = 0; i < 100 && calm < 4; i++) {
      calm = screen().connecting ? 0 : calm + 1;
      Thread.sleep(50);
    }
  }

  static Object get(Object o, String name) throws Exception {
    java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** The lines of a message screen, once its request is answered. */
  static String text(BaseScreen s) throws Exception {
    settle(8000);
    return String.valueOf(get(s, "lines"));
  }

  /** The broker entries that the list shows, each followed by ";". */
  static String shown(BaseScreen s) throws Exception {
    java.util.Vector v = (java.util.Vector) get(s, "filteredBrokers");
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < v.size(); i++) {
      b.append(((PersonEntry) v.elementAt(i)).text).append(";");
    }
    return b.toString();
  }

  /** 委托交易 (the ninth entry of the top menu), then its entry n. */
  static BrokerListScreen brokers(int n) throws Exception {
    home();
    down(8);
    k(Config.keyFire);
    down(n);
    k(Config.keyFire);
    return (BrokerListScreen) waitFor(BrokerListScreen.class, 3000);
  }

  /** Waits for the list of that title to arrive and selects its entry n. */
  static BrokerListScreen brokerList(String title, int n) throws Exception {
    long end = System.currentTimeMillis() + 8000;
    while (!(screen() instanceof BrokerListScreen && title.equals(get(screen(), "title")) && screen().pending) && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    down(n);
    return (BrokerListScreen) screen();
  }

  /**
   * Presses the key on a thread of its own (its release would wait for a repaint of the ended MIDlet),
   * waits up to 5 s for the platform to be asked line and for the quit; returns what it was asked by then.
   */
  static String quit(int key, java.util.Vector said, String line) throws Exception {
    Thread press = new Thread(() -> MainCanvas.instance.keyPressed(key));
    press.setDaemon(true);
    press.start();
    long end = System.currentTimeMillis() + 5000;
    while (!said.contains(line) && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    String asked = said.toString();
    while (org.microemu.MIDletBridge.getCurrentMIDlet() == CMainMIDlet.instance && System.currentTimeMillis() < end) {
      Thread.sleep(50); // the quit follows the request
    }
    return asked;
  }

  static void tap(int x, int y) throws Exception {
    MainCanvas.instance.pointerPressed(x, y);
    MainCanvas.instance.pointerReleased(x, y);
    Thread.sleep(150);
  }

  /** Waits for a MessageScreen of this kind whose text holds part; returns the whole text. */
  static String message(int kind, String part) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    String text = "";
    while (System.currentTimeMillis() < end) {
      BaseScreen s = screen();
      if (s instanceof MessageScreen && ((Integer) get(s, "kind")).intValue() == kind) {
        java.util.Vector lines = (java.util.Vector) get(s, "lines");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
          b.append(lines.elementAt(i));
        }
        text = b.toString();
        if (text.indexOf(part) >= 0) {
          return text;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no message " + kind + " with " + part + "; screen " + screen() + " text " + text);
  }

  /** Waits until the current screen is of the given class; fails after ms. */
  static BaseScreen waitFor(Class type, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      BaseScreen s = MainCanvas.instance == null ? null : screen();
      if (type.isInstance(s)) {
        return s;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no " + type.getName() + " after " + ms + " ms; screen is "
        + (MainCanvas.instance == null ? null : screen()));
  }

  /** Waits until the current screen has no request running. */
  static void settle(long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end && (screen().connecting || screen().loading)) {
      Thread.sleep(50);
    }
    Thread.sleep(100);
  }

  /**
   * Paints the screen (name as for paint), which starts the scroll thread of a selected title wider
   * than the screen, and waits on that thread's steps until s's scrollOffset reaches min; returns the thread.
   */
  static Thread scrolled(BaseScreen s, String name, int min) throws Exception {
    paint(name);
    Thread scroll = (Thread) get(s, "scrollThread");
    while (((Integer) get(s, "scrollOffset")).intValue() < min) {
      if (!scroll.isAlive()) {
        throw new AssertionError("the scroll thread ended");
      }
      scroll.join(20); // the thread's next step
    }
    return scroll;
  }

  /** Paints the screen into an image (and into a PNG file when the property snap.dir is set). */
  static int[] paint(String name) throws Exception {
    Image img = Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight);
    MainCanvas.instance.paint(img.getGraphics());
    int w = img.getWidth(), h = img.getHeight();
    int[] rgb = new int[w * h];
    img.getRGB(rgb, 0, w, 0, 0, w, h);
    String dir = System.getProperty("snap.dir");
    if (dir != null) {
      BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      out.setRGB(0, 0, w, h, rgb, 0, w);
      ImageIO.write(out, "png", new File(dir, name + ".png"));
    }
    return rgb;
  }
}
