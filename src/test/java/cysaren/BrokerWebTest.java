package cysaren;

import static cysaren.AccountTest.*;
import static cysaren.BrokerTest.*;
import static cysaren.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** 网页委托 (J20): the web-trading list 2701 hands the chosen address to the platform and quits. */
public class BrokerWebTest {
  @Test
  public void chosenBrokerOpensItsAddressThenQuits() throws Exception {
    login();
    final Vector said = new Vector();
    Message.addListener((level, title, text, e) -> said.addElement(text));
    BrokerListScreen s = open(1);
    assertEquals("华泰证券;国泰君安;招商证券;广发证券;中信证券;", shown(pick("券商列表", 1)));
    paint("broker-web");
    assertFalse(s.allowKeyboard);
    Thread press = new Thread(() -> MainCanvas.instance.keyPressed(Config.keyFire));
    press.setDaemon(true); // a repaint after the quit never returns
    press.start();
    long end = System.currentTimeMillis() + 5000;
    while (said.isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertEquals("[MIDlet requests that the device handle the following URL: http://wap.gtja.example/trade]",
        said.toString());
    while (MIDletBridge.getCurrentMIDlet() == CMainMIDlet.instance && System.currentTimeMillis() < end) {
      Thread.sleep(50); // the quit follows the request
    }
    assertNotSame(CMainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
  }
}
