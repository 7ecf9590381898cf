package cysaren;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. The first startApp loads the saved settings, creates the MainCanvas and shows it;
 * destroyApp stops the background threads and saves the settings. It also keeps the small RMS
 * helpers the screens share.
 */
public final class CMainMIDlet extends MIDlet {
  static CMainMIDlet instance;
  private boolean started = false;

  public CMainMIDlet() {
    instance = this;
  }

  protected void startApp() {
    // startApp runs again after a pause; only the first call builds the canvas.
    if (!started) {
      started = true;
      Config.loadSettings();
      new MainCanvas();
    }
    Display.getDisplay(this).setCurrent(MainCanvas.instance);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    if (MainCanvas.instance != null) {
      MainCanvas.instance.shutdown();
    }
    Config.saveSettings();
  }

  static void exitApp() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }

  /**
   * Called after a successful login: the loader polls the alert list (2301) and the pushed
   * messages (1503).
   */
  void onLogin() {
    MainCanvas.instance.startLoader();
  }

  /**
   * Keeps a list of LabeledValue (code, text) as the record named name in the shared "emstock"
   * store: UTF name, int header length, UTF "x", int count, then int code and UTF text per entry.
   */
  void saveList(String name, Vector list) {
    RecordStoreWrapper rms = RecordStoreWrapper.open("emstock");
    try {
      rms.clearRecord(name);
      DataWriter writer = new DataWriter();
      writer.writeString(name);
      writer.writeInt(writer.toByteArray().length + 4);
      writer.writeString("x");
      writer.writeInt(list.size());
      for (int i = 0; i < list.size(); i++) {
        LabeledValue item = (LabeledValue)list.elementAt(i);
        writer.writeInt(item.code);
        writer.writeString(item.text == null ? "" : item.text);
      }
      writer.buffer.close();
      rms.save(name, writer.buffer.toByteArray());
      writer.close();
    }
    catch (Exception e) {
    }
    finally {
      rms.close();
    }
  }

  /**
   * The next record as text; "" when there is none.
   */
  static String readRecordString(RecordEnumeration re) {
    try {
      return new String(re.nextRecord());
    }
    catch (Exception e) {
      return "";
    }
  }

  static boolean writeRecordString(RecordStore rs, String s) {
    try {
      byte[] b = s.getBytes();
      rs.addRecord(b, 0, b.length);
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }
}
