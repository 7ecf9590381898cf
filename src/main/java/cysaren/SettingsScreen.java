/*
 * Settings form with two rows: the network mode selector and the refresh interval field. Up and
 * down move focus with wrap-around, and other keys go to the focused row. The left soft key or '*'
 * writes both values into Config, saves them and goes back; the right soft key or '#' goes back
 * without saving. A pointer tap focuses the tapped row and acts as the arrows on a focused
 * selector.
 */
package cysaren;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 设置界面类
public final class SettingsScreen extends BaseScreen {
    private String title = "设置";
    private OptionSelector networkSelector = null;
    private TextItem intervalField = null;
    private FormItem[] items;
    private int focusIndex = 0;

    /**
     * Network mode 0 preselects the first option and any other mode the second. Focus starts on
     * the selector.
     */
    public SettingsScreen(BaseScreen parent) {
        super(parent);
        okLabel = "保存";
        cancelLabel = "取消";
        if (Config.keypadEnabled) {
            showKeypad = true;
        }

        items = new FormItem[2];

        int[] netValues = {0, 1};
        String[] netLabels = {"CMWAP", "CMNET"};
        networkSelector = new OptionSelector(netValues, netLabels);
        if (Config.networkMode == 0) {
            networkSelector.select(0);
        } else {
            networkSelector.select(1);
        }
        items[0] = networkSelector;

        // The field takes up to 4 characters within 5 to 999 seconds and starts from the current
        // interval.
        intervalField = new TextItem("刷新间隔(秒):", 4);
        intervalField.setRange(5, 999);
        intervalField.setText("" + Config.refreshInterval);
        intervalField.reset();
        items[1] = intervalField;

        items[0].setFocused(true);
        allowKeyboard = false;
    }

    // 重新布局
    public final void relayout() {
        super.relayout();
        for (int i = 0; i < items.length; ++i) {
            // Row i is drawn at (i + 1) * (barHeight + 4). Example: barHeight 20 puts the rows at
            // 24 and 48, each 20 pixels tall.
            int y = (i + 1) * (BaseScreen.barHeight + 4);
            items[i].setBounds(0, y, BaseScreen.screenWidth, y + BaseScreen.barHeight - 1);
        }
    }

    // 绘制内容
    protected final void drawContent(Graphics g) {
        g.setFont(Config.font);
        g.setColor(Config.textColor);

        g.drawString(title, BaseScreen.titleIconWidth, Config.baseline, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < items.length; ++i) {
            items[i].paint(g);
        }

        g.setColor(Config.highlightColor);
        if (intervalField != null) {
            String prompt = "温馨提示，刷新间隔设置范围为：" + intervalField.getMinValue() + "秒 - " + intervalField.getMaxValue() + "秒。";
            Vector lines = new Vector();
            wrapText(prompt, lines);

            // Starts below the rows; with barHeight 20 and two rows the tip begins at 26 + 52 =
            // 78.
            int y = BaseScreen.barHeight + 6;
            if (items != null) {
                y += items.length * (BaseScreen.barHeight + 6);
            }

            int lineCount = lines.size();
            for (int i = 0; i < lineCount; ++i) {
                g.drawString(lines.elementAt(i).toString(), 5, y, Graphics.TOP | Graphics.LEFT);
                y += BaseScreen.barHeight + 2;
            }
        }
    }

    // 处理按键事件
    public final void onKeyPressed(int keyCode) {
        // While a message is shown, keys go to the base screen.
        if (showingMessage) {
            super.onKeyPressed(keyCode);
            return;
        }

        if (keyCode == Config.keySoftLeft || keyCode == '*') {
            // 保存设置
            Config.reconnect = true;
            Config.settingsDirty = true;
            Config.networkMode = networkSelector.getValue();

            String input = intervalField.getText();
            int interval;
            if (input != null && input.length() != 0 && !input.equals("")) {
                // Out-of-range input is clamped, e.g. 3 becomes 5 and 1200 becomes 999; empty
                // input becomes the minimum.
                interval = Integer.valueOf(intervalField.getText());
                if (interval < intervalField.getMinValue()) {
                    interval = intervalField.getMinValue();
                } else if (interval > intervalField.getMaxValue()) {
                    interval = intervalField.getMaxValue();
                }
                Config.refreshInterval = interval;
            } else {
                Config.refreshInterval = intervalField.getMinValue();
            }

            if (Config.refreshInterval < 5 || Config.refreshInterval > 999) {
                Config.refreshInterval = 10;
            }
            Config.saveSettings();

            MainCanvas.instance.goBackAndRefresh();
        } else if (keyCode == Config.keySoftRight || keyCode == '#') {
            MainCanvas.instance.goBackAndRefresh();
        } else if (keyCode == Config.keyUp || keyCode == Config.keyDown) {
            int oldIndex = focusIndex;
            if (keyCode == Config.keyUp) {
                --focusIndex;
                if (focusIndex < 0) {
                    focusIndex = items.length - 1;
                }
            } else {
                ++focusIndex;
                if (focusIndex >= items.length) {
                    focusIndex = 0;
                }
            }

            // The keypad is hidden for the selector and shown for the interval field when enabled.
            if (focusIndex == 0) {
                showKeypad = false;
            } else if (Config.keypadEnabled) {
                showKeypad = true;
            }

            if (oldIndex != focusIndex) {
                items[oldIndex].setFocused(false);
                items[focusIndex].setFocused(true);
                MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            }
        } else {
            // Keys not handled above go to the focused row; the screen is repainted only if that
            // row used the key.
            if (items[focusIndex].handleKey(keyCode)) {
                MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            }
        }
    }

    // 处理指针释放事件
    protected final boolean onPointerReleased(int x, int y) {
        // The hit test uses y only and excludes a row's top and bottom edges.
        int clickedIndex = -1;
        for (int i = 0; i < items.length; ++i) {
            if (y > items[i].bounds.top && y < items[i].bounds.bottom) {
                clickedIndex = i;
                break;
            }
        }

        if (clickedIndex < 0) {
            return false;
        } else {
            // The arrows work only when the selector already has focus. Example: width 240 and
            // barHeight 20 treat x < 20 as left and x > 220 as right.
            if (clickedIndex == 0 && focusIndex == 0) {
                if (x < BaseScreen.barHeight) {
                    onKeyPressed(Config.keyLeft);
                } else if (x > BaseScreen.screenWidth - BaseScreen.barHeight) {
                    onKeyPressed(Config.keyRight);
                }
            }

            if (focusIndex != clickedIndex) {
                items[focusIndex].setFocused(false);
                focusIndex = clickedIndex;
                items[focusIndex].setFocused(true);
                if (focusIndex == 0) {
                    showKeypad = false;
                } else if (Config.keypadEnabled) {
                    showKeypad = true;
                }
                MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            }
            return true;
        }
    }
}
