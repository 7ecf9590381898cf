package cysaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J25 network error and J4 exit's "yes", in an emulator of their own: the quit ends this
 * emulator's program, so it runs last (methods in name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkErrorExitTest {

  @Test
  public void networkErrorOffersARetryThatSendsAgain() throws Exception {
    Emulator.start();
    Emulator.loggedInHome();
    Emulator.enter("12"); // 系统功能
    System.setProperty("http.proxyPort", "1"); // the server cannot be reached
    try {
      Emulator.enter("9"); // 用户协议, fetched by 1105
      Emulator.key(Config.keyFire);
      long end = System.currentTimeMillis() + 12000;
      while (!(Emulator.screen() instanceof MessageScreen
          && Emulator.get(Emulator.screen(), "kind").equals(200))
          && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
      MessageScreen failed = (MessageScreen) Emulator.screen();
      assertEquals(200, Emulator.get(failed, "kind"));
      assertEquals("重试", failed.okLabel);
    } finally {
      System.setProperty("http.proxyPort", String.valueOf(Emulator.server.port()));
    }
    Emulator.key(Config.keySoftLeft);
    BaseScreen again = Emulator.waitFor(MessageScreen.class, 2000);
    assertTrue(Emulator.text(again).contains("用户协议"));
  }

  @Test
  public void networkErrorsCountOnlySinceTheLastAnswer() throws Exception {
    Emulator.start();
    Emulator.loggedInHome();
    java.lang.reflect.Field errors = HttpWorker.class.getDeclaredField("errorCount");
    errors.setAccessible(true);
    errors.setInt(null, 3); // three errors earlier in the session, each followed by an answer
    Emulator.enter("12"); // 系统功能
    Emulator.enter("9"); // 用户协议, fetched by 1105
    Emulator.key(Config.keyFire);
    assertTrue(Emulator.text(Emulator.waitFor(MessageScreen.class, 2000)).contains("用户协议"));
    long end = System.currentTimeMillis() + 3000;
    while (errors.getInt(null) != 0 && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertEquals(0, errors.getInt(null)); // so the next error alone does not end the worker
  }

  @Test
  public void quitYesSavesTheSettingsAndQuits() throws Exception {
    Emulator.start();
    Emulator.loggedInHome();
    Config.refreshInterval = 77; // a setting not saved yet
    Emulator.key(Config.keySoftRight); // 退出 on the top menu
    Emulator.waitFor(ConfirmScreen.class, 2000);
    // Pressed only: after the quit the canvas takes no more events.
    MainCanvas.instance.keyPressed(Config.keySoftLeft);
    assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != CMainMIDlet.instance);
    Config.refreshInterval = 10;
    Config.phone = "";
    Config.loadSettings();
    assertEquals(77, Config.refreshInterval);
    assertEquals("13800000000", Config.phone);
  }
}
