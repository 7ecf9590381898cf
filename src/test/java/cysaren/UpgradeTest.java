/*
 * Logs in with a copy of stubs/data whose server.txt advertises version 2.7.0, declines the
 * download offered at login, then opens the upgrade item and confirms it, expecting the download
 * URL request and the MIDlet's exit.
 */
package cysaren;

import static cysaren.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** 软件升级 (J23) with a newer version in the stand-in's data: prompt, download request, quit. */
public class UpgradeTest {
  @Test
  public void newerServerVersionOffersTheDownloadThenQuits() throws Exception {
    // A temporary copy lets server.txt be edited without changing the shared stubs/data files.
    Path data = Files.createTempDirectory("standin");
    data.toFile().deleteOnExit();
    for (File f : new File("stubs/data").listFiles()) {
      Files.copy(f.toPath(), data.resolve(f.getName())).toFile().deleteOnExit();
    }
    Path server = data.resolve("server.txt");
    Files.write(server, new String(Files.readAllBytes(server), "UTF-8").replace("version=2.6.2", "version=2.7.0")
        .getBytes("UTF-8"));
    // Set before start(), so the data is read from the copy.
    System.setProperty("standin.data", data.toString());
    final Vector said = new Vector();
    // Every message text is collected so the URL request can be checked after quitting.
    Message.addListener((level, title, text, e) -> said.addElement(text));
    start();
    waitFor(LoginScreen.class, 15000);
    type("13800000000123456");
    key(Config.keySoftLeft); // 登录
    message(102, "目前服务器已有更新版本v2.7.0，下载新版?");
    // Declining leads to the main menu, where the upgrade item repeats the version check.
    k(Config.keySoftRight); // 取消
    waitFor(MainMenu.class, 3000);
    sys(6); // 软件升级
    message(102, "目前服务器上的版本为V2.7.0");
    paint("upgrade");
    assertSame(CMainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    String url = "MIDlet requests that the device handle the following URL: http://wap.quotes.example/client.jar";
    quit(Config.keySoftLeft, said, url); // 确认
    assertTrue(said.toString(), said.contains(url));
    assertNotSame(CMainMIDlet.instance, MIDletBridge.getCurrentMIDlet());
  }
}
