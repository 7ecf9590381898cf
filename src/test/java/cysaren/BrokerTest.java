/*
 * Tests the phone-trading broker screens: the stored list of chosen brokers, adding through the
 * province, city and broker lists, deleting, the letter search over each broker's pinyin field,
 * and dialling. The tests share the "brokers" record of the "emstock" store. home empties it and
 * drops the old "brokers" store before each test, and seed writes a list in the layout that
 * saved() reads back. Dialling ends the program, so the class runs in name order and the dial
 * test's name starts with z to make it come last.
 */
package cysaren;

import static cysaren.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * 电话委托 (J20): my brokers in RMS, the add walk (2403/2503/2603), delete, the pinyin search and
 * dialling, which quits the program and so runs last (name order). 网页委托: BrokerWebTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrokerTest {
  /**
   * Each broker is a text, a telephone number and pinyin letters, in the order seed writes them
   * and the record keeps them.
   */
  static final String[] GD = {"广东-广发证券广州天河", "02095575", "GFZQGZTH"};
  static final String[] BJ = {"北京-中信证券北京总部", "01060838888", "ZXZQBJZB"};
  static final String[] JS = {"江苏-华泰证券南京中山路", "02595597", "HTZQNJZSL"};

  @BeforeClass
  public static void up() throws Exception {
    login();
  }

  @Before
  public void home() throws Exception {
    // Dropping both the old store and the new record means no test sees another test's list.
    MainCanvas.instance.setScreen(null);
    RecordStoreWrapper.delete("brokers");
    seed(new String[0][]);
  }

  /** The "brokers" record of the "emstock" store: key, header length, "x", text/tel/pinyin each. */
  static void seed(String[][] entries) throws Exception {
    RecordStoreWrapper rms = RecordStoreWrapper.open("emstock");
    // The record is cleared even when no entries follow. An empty seed therefore leaves no record
    // at all, and saved() then returns an empty string.
    rms.clearRecord("brokers");
    if (entries.length > 0) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(b);
      o.writeUTF("brokers");
      o.writeInt(13);
      o.writeUTF("x");
      for (String[] e : entries) {
        o.writeUTF(e[0]);
        o.writeUTF(e[1]);
        o.writeUTF(e[2]);
      }
      rms.save("brokers", b.toByteArray());
    }
    rms.close();
  }

  static String saved() throws Exception {
    RecordStoreWrapper rms = RecordStoreWrapper.open("emstock");
    byte[] data = rms.load("brokers");
    rms.close();
    if (data == null) {
      return "";
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    // The key and the int come first, followed by every UTF string left. A saved JS list therefore
    // reads brokers,13,x,江苏-华泰证券南京中山路,02595597,HTZQNJZSL.
    StringBuffer s = new StringBuffer(in.readUTF() + "," + in.readInt());
    while (in.available() > 0) {
      s.append(",").append(in.readUTF());
    }
    return s.toString();
  }

  @Test
  public void addWalksProvinceCityBrokerAndKeepsTheList() throws Exception {
    // From the provinces, firing walks into 江苏, then 南京, then the one broker listed there.
    brokers(0); // an empty list goes straight to the provinces
    assertEquals("北京;广东;江苏;上海;浙江;", shown(brokerList("券商列表", 2)));
    paint("broker-provinces");
    k(Config.keyFire);
    assertEquals("南京;苏州;", shown(brokerList("江苏", 0)));
    k(Config.keyFire);
    assertEquals("华泰证券南京中山路;", shown(brokerList("江苏-南京", 0)));
    k(Config.keySoftLeft); // 添加
    message(700, "券商添加成功！");
    k(Config.keySoftLeft);
    // After the success message, the own list appears again, holding only the new broker.
    BaseScreen own = waitFor(BrokerListScreen.class, 2000);
    assertEquals("我的券商", get(own, "title"));
    assertEquals(JS[0] + ";", shown(own));
    paint("broker-mine");
    k(Config.keySoftRight); // leaving saves it
    // Leaving writes the record, with the added broker's three fields after the header.
    assertEquals("brokers,13,x," + String.join(",", JS), saved());
    assertEquals(JS[0] + ";", shown(brokers(0))); // read back as a new start reads it
  }

  @Test
  public void deleteRemovesTheSelectedBroker() throws Exception {
    seed(new String[][] {GD, BJ, JS});
    BrokerListScreen s = brokers(0);
    down(2);
    for (int i = 0; i < 2; i++) { // the last, then the first: the selection moves back to it
      k(Config.keySoftLeft); // 选项
      k(Config.keyDown);
      k(Config.keyFire); // 从券商中删除
    }
    // Two deletions leave only 北京 of the three brokers, and the record saved on leaving must agree
    // with what is shown.
    assertEquals(BJ[0] + ";", shown(s));
    k(Config.keySoftRight);
    assertEquals("brokers,13,x," + String.join(",", BJ), saved());
  }

  @Test
  public void deleteAndDialAreNotOfferedWhileTheSearchShowsNoMatch() throws Exception {
    seed(new String[][] {GD, BJ});
    BrokerListScreen s = brokers(0);
    t("9"); // W: no pinyin holds it
    assertEquals("", shown(s));
    k(Config.keySoftLeft); // 选项: 添加券商, 帮助
    k(Config.keyDown);
    k(Config.keyFire);
    // With no match, the second option is 帮助, which shows a type 105 message.
    message(105, "操盘手提示");
    k(Config.keySoftLeft); // 确认: back to the list
    k(Config.keySoftRight); // the first back clears the letter
    assertEquals(GD[0] + ";" + BJ[0] + ";", shown(s));
    assertEquals(4, s.popupMenu.items.size()); // delete and dial are back
  }

  @Test
  public void lettersFilterByPinyinFromKeysAndKeyboard() throws Exception {
    seed(new String[][] {GD, BJ, JS});
    BrokerListScreen s = brokers(0);
    t("99"); // multi-tap W, then X
    assertEquals("X", s.searchBox.getText());
    assertEquals(BJ[0] + ";", shown(s));
    paint("broker-search");
    k(Config.keySoftRight); // the first back clears the letter
    assertEquals(GD[0] + ";" + BJ[0] + ";" + JS[0] + ";", shown(s));
    tap(BaseScreen.screenWidth / 2, BaseScreen.screenHeight - 5); // 键盘
    BaseScreen kb = waitFor(TradeKeyboard.class, 2000);
    // Key cells are keyWidth and keyHeight plus 4 apart. The +5 offsets put both taps inside the
    // third column of the fourth row.
    int w = ((Integer) get(kb, "keyWidth")).intValue() + 4, h = ((Integer) get(kb, "keyHeight")).intValue() + 4;
    tap(w * 2 + 5, BaseScreen.barHeight + 5 + h * 3 + 5); // key 9: W
    tap(w * 2 + 5, BaseScreen.barHeight + 5 + h * 3 + 5); // X
    paint("broker-keyboard");
    k(Config.keySoftLeft); // 确认
    // Confirming returns to the same list screen with X as the filter, so only 北京 remains.
    assertSame(s, waitFor(BrokerListScreen.class, 2000));
    assertEquals(BJ[0] + ";", shown(s));
  }

  @Test
  public void filterKeepsEntriesWhosePinyinHoldsTheText() throws Exception {
    seed(new String[][] {GD, BJ, JS});
    // A screen built directly, with no owner, reads the seeded list. ZQ is in all three pinyin
    // fields and ZQBJ only in ZXZQBJZB. A text longer than any field matches none.
    BrokerListScreen s = new BrokerListScreen(null, (short) 0, null, null);
    s.handleCommand("ZQ");
    assertEquals(3, s.filteredBrokers.size());
    s.handleCommand("ZQBJ");
    assertEquals(BJ[0] + ";", shown(s));
    s.handleCommand("ZXZQBJZBX");
    assertEquals("", shown(s));
  }

  @Test
  public void oldStoreIsReadWhenTheNewRecordIsMissing() throws Exception {
    // Writes the older layout: a separate "brokers" store of single strings, with "x" and then
    // text, tel and pinyin for each broker.
    RecordStore rs = RecordStore.openRecordStore("brokers", true);
    for (String r : new String[] {"x", GD[0], GD[1], GD[2], BJ[0], BJ[1], BJ[2]}) {
      CMainMIDlet.writeRecordString(rs, r);
    }
    rs.closeRecordStore();
    assertEquals(GD[0] + ";" + BJ[0] + ";", shown(new BrokerListScreen(null, (short) 0, null, null)));
    RecordStoreWrapper.delete("brokers"); // the reverse order: pinyin, tel, text, "x" last
    rs = RecordStore.openRecordStore("brokers", true);
    for (String r : new String[] {BJ[2], BJ[1], BJ[0], GD[2], GD[1], GD[0], "x"}) {
      CMainMIDlet.writeRecordString(rs, r);
    }
    rs.closeRecordStore();
    // Both orders must load as 广发 followed by 北京.
    assertEquals(GD[0] + ";" + BJ[0] + ";", shown(new BrokerListScreen(null, (short) 0, null, null)));
    seed(new String[][] {JS}); // the new record wins
    assertEquals(JS[0] + ";", shown(new BrokerListScreen(null, (short) 0, null, null)));
  }

  @Test(timeout = 60000)
  public void longListHasAScrollBarAndALongNameScrolls() throws Exception {
    // Twenty brokers are more than one screen holds, so a scroll bar appears, and the first
    // broker's name is too long for its row.
    String[][] many = new String[20][];
    for (int i = 0; i < 20; i++) {
      many[i] = new String[] {"券商" + i, "0" + i, "QS" + i};
    }
    many[0] = new String[] {"浙江-浙商证券杭州营业部杭州西湖区文三路分部", "057195345", "ZSZQ"};
    seed(many);
    BrokerListScreen s = brokers(0);
    scrolled(s, "broker-long", 2);
    assertTrue(s.scrolling);
    Rect down = s.scroller.track;
    tap(down.left + 3, down.bottom - 3); // the scroll bar's down arrow
    // One tap on the down arrow moves the selection from 0 to 1.
    assertEquals(1, s.selectedIndex4);
  }

  @Test
  public void zDialHandsTheNumberToThePlatformAndQuits() throws Exception {
    seed(new String[][] {GD, BJ});
    final Vector said = new Vector();
    // Collects every text the emulator reports, including the URL request made when dialling.
    Message.addListener((level, title, text, e) -> said.addElement(text));
    BrokerListScreen s = brokers(0);
    k(Config.keySoftLeft);
    k(Config.keyDown);
    k(Config.keyFire); // delete 广发, then dial the one left at once
    k(Config.keySoftLeft);
    down(2);
    String tel = "MIDlet requests that the device handle the following URL: tel:01060838888";
    // The tel: URL carries 北京's number, because 北京 is the only broker left after the delete, and
    // afterwards the program is no longer the current MIDlet.
    assertEquals("[" + tel + "]", quit(Config.keyFire, said, tel)); // 拨号
    assertNotSame(CMainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    // The delete made before dialling is saved even though the program quits.
    assertEquals("brokers,13,x," + String.join(",", BJ), saved());
  }
}
