/*
 * Runs a two-field password form through the screen's request cycle. The pending flag keeps
 * getCommand at 0, so nothing is sent until a valid save clears it and starts the heartbeat. The
 * worker then uses getCommand, getRequestSize and saveState to build the 1303 body, and passes the
 * reply to loadState, which sets pending again and stops the worker. focusIndex marks which of the
 * two fields takes typing, and it moves by up/down keys or taps.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 修改密码: a form with the old and the new password (6 characters each, masked). Saving sends
 * both to the server; when the server accepts, the new password becomes Config.password and is
 * kept with the settings. The server's answer is shown as a notice.
 *
 * Exchange (service kind 2, like the other account requests):
 *   request 1303: str phone (Config.phone), str old password, str new password
 *   reply   1304: int status (0 = changed), str message (shown either way)
 * Strings are writeString/readString (writeUTF).
 */
public final class PasswordScreen extends BaseScreen {
    private String title = "修改密码";
    private String hint = "";
    private TextItem oldField;
    private TextItem newField;
    private FormItem[] items;
    private int focusIndex = 0;

    public PasswordScreen(BaseScreen parent) {
        super(parent);
        okLabel = "保存";
        cancelLabel = "取消";
        allowKeyboard = false;
        // Set true here so no request goes out until the left soft key passes the length check.
        pending = true;
        if (Config.keypadEnabled) {
            showKeypad = true;
        }
        oldField = new TextItem("旧密码:", 6);
        oldField.setHint("_输入旧密码");
        oldField.textField.inputFlags = 4;
        newField = new TextItem("新密码:", 6);
        newField.setHint("_输入新密码");
        newField.textField.inputFlags = 4;
        items = new FormItem[2];
        items[0] = oldField;
        items[1] = newField;
        items[0].setFocused(true);
    }

    // 重新布局
    public final void relayout() {
        super.relayout();
        for (int i = 0; i < items.length; ++i) {
            // Each row sits one bar plus 4 pixels below the last, starting under the title bar;
            // with barHeight 20, row 0 spans y 24..43 and row 1 spans 48..67.
            int y = (i + 1) * (barHeight + 4);
            items[i].setBounds(0, y, screenWidth, y + barHeight - 1);
        }
    }

    // 绘制内容
    protected final void drawContent(Graphics g) {
        drawTitle(g, title, titleIconWidth, null);
        for (int i = 0; i < items.length; ++i) {
            items[i].paint(g);
        }
        g.setFont(Config.font);
        g.setColor(Config.highlightColor);
        // Drawn just below the last row: with two rows and barHeight 20, y = 2*24 + 20 + 6 = 74.
        g.drawString(hint, 5, items.length * (barHeight + 4) + barHeight + 6, Graphics.TOP | Graphics.LEFT);
    }

    // 处理按键事件
    public final void onKeyPressed(int keyCode) {
        // While a notice is shown or a request is in flight, keys go to the base screen and never
        // reach the fields.
        if (showingMessage || connecting) {
            super.onKeyPressed(keyCode);
            return;
        }
        if (keyCode == Config.keySoftLeft || keyCode == '*') {
            // The old password only has to be non-empty, but the new one needs at least 5
            // characters, and its field holds at most 6.
            if (oldField.getLength() == 0 || newField.getLength() < 5) {
                hint = "请输入旧密码和5-6位的新密码";
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            } else {
                hint = "";
                pending = false;
                startHeartbeat();
            }
        } else if (keyCode == Config.keySoftRight || keyCode == '#') {
            MainCanvas.instance.goBack();
        } else if (keyCode == Config.keyUp || keyCode == Config.keyDown) {
            items[focusIndex].setFocused(false);
            // With exactly two items, 1 - focusIndex toggles between 0 and 1.
            focusIndex = 1 - focusIndex;
            items[focusIndex].setFocused(true);
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        } else if (items[focusIndex].handleKey(keyCode)) {
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        }
    }

    // 处理指针释放事件
    protected final boolean onPointerReleased(int x, int y) {
        for (int i = 0; i < items.length; ++i) {
            // The comparisons are strict, so a tap exactly on a row's top or bottom line hits no
            // row and returns false.
            if (y > items[i].bounds.top && y < items[i].bounds.bottom) {
                if (focusIndex != i) {
                    items[focusIndex].setFocused(false);
                    focusIndex = i;
                    items[focusIndex].setFocused(true);
                    MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                }
                return true;
            }
        }
        return false;
    }

    public final boolean loadState(DataInputStream dis, HttpWorker worker) {
        try {
            connecting = false;
            int status = dis.readInt();
            String message = Config.readString(dis);
            // Restoring pending makes getCommand return 0 again, and stopping the worker ends this
            // exchange.
            pending = true;
            worker.stopped = true;
            if (status == 0) {
                // The new text is read when the reply arrives; keys are held off while connecting,
                // so it is still the text saveState sent.
                Config.password = newField.getText();
                Config.saveSettings();
                if (message.length() == 0) {
                    message = "密码已修改。";
                }
                MainCanvas.instance.setScreen(new MessageScreen(parent, 101, message));
            } else {
                if (message.length() == 0) {
                    message = "密码修改失败。";
                }
                // On failure the notice returns to this form with both fields still filled, while
                // success returns to the parent.
                MainCanvas.instance.setScreen(new MessageScreen(this, 101, message));
            }
        } catch (Exception e) {
        }
        return true;
    }

    public final void saveState(DataOutputStream dos) {
        try {
            Config.writeString(dos, Config.phone);
            Config.writeString(dos, oldField.getText());
            Config.writeString(dos, newField.getText());
            connecting = true;
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
        }
    }

    public final int getRequestSize() {
        // Must match the bytes saveState writes for the same three strings.
        return Config.utfLength(Config.phone) + Config.utfLength(oldField.getText()) + Config.utfLength(newField.getText());
    }

    public final short getCommand() {
        return (short) (pending ? 0 : 1303);
    }

    public final short getServiceKind() {
        return 2;
    }

    public final boolean isClosable() {
        return false;
    }
}
