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
    server = standin.StandinServer.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.port()));
    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
        "--resizableDevice", "240", "320", "cysaren.CMainMIDlet"});
    waitFor(StatusPage.class, 10000);
  }

  /** Starts the program and logs in through the login form with a user of stubs/data/users.txt. */
  static void login() throws Exception {
    start();
    waitFor(LoginScreen.class, 15000);
    type("13800000000"); // a full phone number moves the focus to the password
    type("123456");
    key(Config.keySoftLeft);
    waitFor(MainMenu.class, 15000);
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
