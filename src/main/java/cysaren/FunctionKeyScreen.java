package cysaren;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 设置功能键: learns the key codes the handset sends for its soft keys. The user presses the left
 * soft key, then the right one; the codes become Config.keySoftLeft and Config.keySoftRight and are
 * saved with the settings. Digits, '*' and the direction and fire keys are not taken; '#' leaves
 * without a change. On the first start (firstRun) the login form follows, otherwise it goes back.
 */
public final class FunctionKeyScreen extends BaseScreen {
    private String title = "设置功能键";
    private boolean firstRun;
    private int step = 0;
    private int leftCode = 0;
    private Vector lines = new Vector();

    public FunctionKeyScreen(BaseScreen parent, boolean firstRun) {
        super(parent);
        this.firstRun = firstRun;
        okLabel = "左软键";
        cancelLabel = "右软键";
        allowKeyboard = false;
        showPrompt();
    }

    private void showPrompt() {
        lines.removeAllElements();
        if (step == 0) {
            wrapText("请按手机的左软键(当前键值:" + Config.keySoftLeft + ")。按#键取消设置。", lines);
        } else {
            wrapText("请按手机的右软键(当前键值:" + Config.keySoftRight + ")。按#键取消设置。", lines);
        }
    }

    // 绘制内容
    protected final void drawContent(Graphics g) {
        drawTitle(g, title, titleIconWidth, lines);
    }

    // 处理按键事件
    public final void onKeyPressed(int keyCode) {
        if (showingMessage) {
            super.onKeyPressed(keyCode);
            return;
        }
        if (keyCode == '#') {
            finish();
            return;
        }
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == Config.keyUp || keyCode == Config.keyDown
                || keyCode == Config.keyLeft || keyCode == Config.keyRight || keyCode == Config.keyFire) {
            return;
        }
        if (step == 0) {
            leftCode = keyCode;
            step = 1;
            showPrompt();
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        } else if (keyCode != leftCode) {
            Config.keySoftLeft = leftCode;
            Config.keySoftRight = keyCode;
            Config.saveSettings();
            finish();
        }
    }

    private void finish() {
        if (firstRun) {
            MainCanvas.instance.setScreen(new LoginScreen(null, 0));
        } else {
            MainCanvas.instance.goBackAndRefresh();
        }
    }
}
