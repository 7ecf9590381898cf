/*
 * Login form with a phone field, a password field and a remember checkbox, plus hint lines listed
 * below it. Up and down cycle the focus through the three items; other keys go to the focused item
 * first, and any edit re-runs validateInput, which rebuilds the hints. When the hints outnumber
 * the rows left on screen, drawContent starts the shared LoginScrollThread to cycle them, and
 * stopRefresh halts it. Soft left with an 11-character phone and a non-empty password saves the
 * entries to Config and returns to the home screen; otherwise it opens a ConfirmScreen.
 */
package cysaren;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LoginScreen extends BaseScreen {
    private String title = "";
    private int focusIndex;
    /**
     * Static, so one scroller is shared by every LoginScreen and outlives the instance that
     * started it.
     */
    private static LoginScrollThread refreshThread = null;
    private Vector messages;
    /**
     * Index of the first hint line drawn; LoginScrollThread advances it.
     */
    private int scrollOffset;
    private FormItem[] items;

    public LoginScreen(BaseScreen owner, int recordIndex) {
        super(owner);
        this.messages = new Vector();
        this.scrollOffset = 0;
        cancelLabel = "取消";
        // okLabel offers login when a saved 11-character phone exists, and exit otherwise.
        if (Config.phone.length() == 11)
            okLabel = "登录";
        else
            okLabel = "退出";
        title = "用户登录";
        focusIndex = 0;
        // Focus starts on the phone field, so showKeypad is set only when Config.keypadEnabled is
        // on.
        if (focusIndex == 2)
            showKeypad = false;
        else if (Config.keypadEnabled)
            showKeypad = true;
        allowKeyboard = false;
        items = new FormItem[3];
        TextItem phoneField = new TextItem("手机:", 11);
        phoneField.setText(Config.phone);
        phoneField.setHint("_输入手机号");
        items[0] = phoneField;
        TextItem passwordField = new TextItem("密码:", 6);
        passwordField.setHint("_输入密码");
        items[1] = passwordField;
        if (passwordField.textField != null)
            passwordField.textField.inputFlags = 4;
        passwordField.setText(Config.password);
        CheckItem rememberCheckbox = new CheckItem("记住:");
        rememberCheckbox.checked = Config.rememberMode > 0;
        items[2] = rememberCheckbox;
        items[focusIndex].setFocused(true);
        relayout();
        validateInput();
    }

    public final void relayout() {
        super.relayout();
        for (int i = 0; i < items.length; i++) {
            // Each item is one bar high with a 4-pixel gap, and row 0 is left to the title bar:
            // barHeight 20 puts item 0 at y 24 to 43, item 1 at 48 to 67 and the checkbox at 72 to
            // 91.
            int startY = barHeight + 4;
            int endY = (i + 1) * (barHeight + 4);
            items[i].setBounds(0, startY * (i + 1), screenWidth, endY + barHeight - 1);
        }
    }

    protected final void drawContent(Graphics g) {
        g.setFont(Config.font);
        g.setColor(Config.titleColor);
        g.drawString(title, titleIconWidth, Config.padding, 20);
        // For a text field, the title bar shows its length over its maximum at the right edge.
        if (focusIndex == 0 || focusIndex == 1) {
            int length = ((TextItem) items[focusIndex]).getLength();
            int maxLength = ((TextItem) items[focusIndex]).getMaxLength();
            g.drawString(String.valueOf(length) + '/' + String.valueOf(maxLength), screenWidth, Config.padding, 24);
        }
        int y = ((CheckItem) items[2]).bounds.bottom + 5;
        // rowsPerPage is screen rows minus 2, so visibleRows can be zero or less, and then
        // nothing is listed.
        int visibleRows = rowsPerPage - 5;
        // The keypad takes one more row: rowsPerPage 13 leaves 8 hint rows, or 7 with the keypad.
        if (showKeypad)
            visibleRows--;
        // The scroller starts only when no thread is held and the hints overflow, and it then
        // starts from the first line.
        if (refreshThread == null && messages.size() > visibleRows) {
            scrollOffset = 0;
            refreshThread = new LoginScrollThread(this);
            refreshThread.start();
        }
        for (int row = 0; row < visibleRows; row++) {
            int entryIndex = scrollOffset + row;
            g.setColor(Config.listTextColor);
            if (entryIndex >= messages.size())
                break;
            g.drawString((String) messages.elementAt(entryIndex), 0, y + Config.padding, 20);
            y += barHeight;
        }
        for (int i = 0; i < items.length; i++)
            items[i].paint(g);
    }

    public final void onKeyPressed(int keyCode) {
        // While a pushed message is shown, the base class takes every key.
        if (showingMessage) {
            super.onKeyPressed(keyCode);
            return;
        }
        if (keyCode == Config.keyUp || keyCode == Config.keyDown) {
            int prevIndex = focusIndex;
            if (keyCode == Config.keyUp) {
                focusIndex--;
                if (focusIndex < 0)
                    focusIndex = items.length - 1;
            } else {
                focusIndex++;
                if (focusIndex >= items.length)
                    focusIndex = 0;
            }
            if (focusIndex == 2)
                showKeypad = false;
            else if (Config.keypadEnabled)
                showKeypad = true;
            // A focus change halts and rewinds the scroller and rebuilds the hints; a later paint
            // may start it again.
            if (prevIndex != focusIndex) {
                items[prevIndex].setFocused(false);
                items[focusIndex].setFocused(true);
                stopRefresh();
                validateInput();
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            }
        } else {
            // Lengths before the key, to tell whether it edited either field.
            int phoneLen = ((TextItem) items[0]).getLength();
            int pwLen = ((TextItem) items[1]).getLength();
            boolean handled = items[focusIndex].handleKey(keyCode);
            if (focusIndex == 0 || focusIndex == 1) {
                // After any key on the phone field while it holds 11 characters, focus moves on to
                // the password.
                if (focusIndex == 0 && ((TextItem) items[0]).getLength() == 11) {
                    items[focusIndex].setFocused(false);
                    focusIndex = 1;
                    items[focusIndex].setFocused(true);
                }
                if (((TextItem) items[0]).getLength() == ((TextItem) items[0]).getMaxLength())
                    okLabel = "登录";
                else
                    okLabel = "退出";
                if (((TextItem) items[0]).getLength() != phoneLen || ((TextItem) items[1]).getLength() != pwLen) {
                    validateInput();
                    MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                }
            }
            // Soft keys act only when the focused item did not consume the key.
            if (handled) {
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            } else if (keyCode == Config.keySoftLeft || keyCode == '*') {
                // Login needs exactly 11 phone characters and a password of any non-zero length;
                // otherwise a ConfirmScreen opens over this screen.
                if (((TextItem) items[0]).getLength() == 11 && ((TextItem) items[1]).getLength() != 0) {
                    Config.loginRequested = true;
                    Config.phone = ((TextItem) items[0]).getText();
                    Config.password = ((TextItem) items[1]).getText();
                    if (((CheckItem) items[2]).checked)
                        Config.rememberMode = 1;
                    else
                        Config.rememberMode = 0;
                    Config.reconnect = false;
                    // The home worker sends login 21 only while not logged in, so a new login clears it.
                    Config.ready = false;
                    Config.saveSettings();
                    // setScreen(null) switches to the home screen and starts its heartbeat, with
                    // restartPending set beforehand.
                    MainCanvas.instance.homeScreen.restartPending = true;
                    MainCanvas.instance.setScreen(null);
                } else {
                    ConfirmScreen dialog = new ConfirmScreen(this, 1);
                    MainCanvas.instance.setScreen(dialog);
                }
            } else if (keyCode == Config.keySoftRight || keyCode == '#') {
                // Returns to the home screen without saving anything.
                MainCanvas.instance.setScreen(null);
            }
        }
    }

    /**
     * Picks the first item whose top and bottom strictly enclose y; x is read only for the
     * checkbox. Returns false when y falls on no item.
     */
    protected final boolean onPointerReleased(int x, int y) {
        int targetRow = -1;
        for (int i = 0; i < items.length; i++)
            if (y > items[i].bounds.top && y < items[i].bounds.bottom) {
                targetRow = i;
                break;
            }
        if (targetRow >= 0) {
            // Unlike the key path, a tap moves the focus without stopping the scroller or
            // rebuilding the hints.
            if (focusIndex != targetRow) {
                items[focusIndex].setFocused(false);
                focusIndex = targetRow;
                items[focusIndex].setFocused(true);
                if (focusIndex == 2)
                    showKeypad = false;
                else if (Config.keypadEnabled)
                    showKeypad = true;
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            }
            if (targetRow == 2) {
                int radius = barHeight / 2;
                int cx = ((CheckItem) items[2]).checkX;
                int cy = ((CheckItem) items[2]).checkY;
                // A tap inside the checkbox square, barHeight/2 on a side from (checkX, checkY),
                // acts as the select key once the focus is on it.
                if (x >= cx && x <= cx + radius && y >= cy && y <= cy + radius)
                    onKeyPressed(Config.keyFire);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the flag the thread checks after each one-second sleep and drops the reference, so the
     * next overflowing paint can start a new thread; the offset goes back to the first line.
     */
    private void stopRefresh() {
        if (refreshThread != null && refreshThread.isAlive()) {
            refreshThread.stopRequested = true;
            refreshThread = null;
        }
        scrollOffset = 0;
    }

    /**
     * The canvas calls reset on the screen it leaves, so the scroller stops with this screen.
     */
    protected final void reset() {
        stopRefresh();
        super.reset();
    }

    /**
     * Keeps one message at a time: a phone error when the phone is non-empty but not 11 long, else
     * a password error for 1 to 4 characters, else the help text. Empty fields count as valid, so
     * a blank form shows the help text.
     */
    private void validateInput() {
        boolean valid = true;
        messages.removeAllElements();
        if (((TextItem) items[0]).getLength() != 11 && ((TextItem) items[0]).getLength() != 0) {
            wrapText("请输入正确的11位手机号码", messages);
            valid = false;
        } else if (((TextItem) items[1]).getLength() < 5 && ((TextItem) items[1]).getLength() != 0) {
            wrapText("请输入正确的密码", messages);
            valid = false;
        }
        if (valid)
            wrapText("如果您尚未获取密码或忘记密码，请编辑短信发送A到106000000000", messages);
    }

    /**
     * Post-increment: returns the offset before it rises.
     */
    static int incrementScrollOffset(LoginScreen loginscreen) {
        return loginscreen.scrollOffset++;
    }

    static int getScrollOffset(LoginScreen loginscreen) {
        return loginscreen.scrollOffset;
    }

    static Vector getMessages(LoginScreen loginscreen) {
        return loginscreen.messages;
    }

    /**
     * Always sets and returns zero; newOffset is not read.
     */
    static int resetScrollOffset(LoginScreen loginscreen, int newOffset) {
        loginscreen.scrollOffset = 0;
        return 0;
    }
}
