package cysaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J4 exit, its "yes": the program quits, so it runs in an emulator of its own.
 */
public class ExitTest {

  @Test
  public void yesSavesTheSettingsAndQuits() throws Exception {
    Emulator.login();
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
