package cysaren;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 退出确认界面: asks whether to quit the application. Yes (left soft key or '*') saves the
 * settings and quits; no (right soft key or '#') goes back to the screen that asked. Kind 1 is the
 * exit question of the home menu and the login form; kind 0 (menu item 108, which no entry
 * reaches) is shown the same way.
 */
public final class ConfirmScreen extends BaseScreen {
    private String title = "退出";
    private Vector lines = new Vector();

    public ConfirmScreen(BaseScreen parent, int kind) {
        super(parent);
        okLabel = "是";
        cancelLabel = "否";
        allowKeyboard = false;
        wrapText("确定要退出操盘手吗?", lines);
    }

    // 绘制内容
    protected final void drawContent(Graphics g) {
        drawTitle(g, title, (screenWidth - Config.font.stringWidth(title)) / 2, lines);
    }

    // 处理按键事件
    public final void onKeyPressed(int keyCode) {
        if (showingMessage) {
            super.onKeyPressed(keyCode);
            return;
        }
        if (keyCode == Config.keySoftLeft || keyCode == '*') {
            Config.saveSettings();
            CMainMIDlet.exitApp();
        } else if (keyCode == Config.keySoftRight || keyCode == '#') {
            MainCanvas.instance.goBack();
        }
    }
}
