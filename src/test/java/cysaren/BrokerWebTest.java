/*
 * Opens the web-trading list and checks that its five brokers come in the listed order and that
 * the keyboard is off. It then checks that firing hands a broker's web address to the platform and
 * ends the program, leaving a different current MIDlet.
 */
package cysaren;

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
    BrokerListScreen s = brokers(1);
    assertEquals("华泰证券;国泰君安;招商证券;广发证券;中信证券;", shown(brokerList("券商列表", 1)));
    paint("broker-web");
    assertFalse(s.allowKeyboard);
    String url = "MIDlet requests that the device handle the following URL: http://wap.gtja.example/trade";
    assertEquals("[" + url + "]", quit(Config.keyFire, said, url));
    assertNotSame(CMainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
  }
}
