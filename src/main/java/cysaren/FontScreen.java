/*
 * Lets the user pick small, medium or large for the main font. The selector starts on the current
 * font's size. Saving with a changed size rebuilds Config.font, saves the settings and resizes the
 * canvas before going back. Left and right keys, or taps at the selector's edges, change the
 * choice.
 */
package cysaren;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 设置字体: chooses the size of the main font (small, medium, large). Saving applies it at once,
 * so the bar height and rows per page follow it, and keeps it with the settings.
 */
public final class FontScreen extends BaseScreen {
    private String title = "设置字体";
    private OptionSelector sizeSelector = null;

    public FontScreen(BaseScreen parent) {
        super(parent);
        okLabel = "保存";
        cancelLabel = "取消";
        allowKeyboard = false;
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        String[] names = {"小字体", "中字体", "大字体"};
        sizeSelector = new OptionSelector(sizes, names);
        // If no size matches the current font, the selector keeps its own default choice.
        for (int i = 0; i < sizes.length; ++i) {
            if (sizes[i] == Config.font.getSize()) {
                sizeSelector.select(i);
            }
        }
        sizeSelector.setFocused(true);
    }

    // 重新布局
    public final void relayout() {
        super.relayout();
        sizeSelector.setBounds(0, barHeight + 4, screenWidth, barHeight * 2 + 3);
    }

    // 绘制内容
    protected final void drawContent(Graphics g) {
        drawTitle(g, title, titleIconWidth, null);
        sizeSelector.paint(g);
        g.setFont(Config.font);
        g.setColor(Config.highlightColor);
        g.drawString("按左右键选择字体大小。", 5, barHeight * 2 + 10, Graphics.TOP | Graphics.LEFT);
    }

    // 处理按键事件
    public final void onKeyPressed(int keyCode) {
        if (showingMessage) {
            super.onKeyPressed(keyCode);
            return;
        }
        if (keyCode == Config.keySoftLeft || keyCode == '*') {
            // Nothing is rebuilt or saved when the size is unchanged; leaving still refreshes the
            // previous screen.
            if (sizeSelector.getValue() != Config.font.getSize()) {
                Config.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizeSelector.getValue());
                Config.fontHeight = Config.font.getHeight();
                Config.saveSettings();
                // Runs after fontHeight is updated, so the relayout sees the new height.
                MainCanvas.instance.updateSize();
            }
            MainCanvas.instance.goBackAndRefresh();
        } else if (keyCode == Config.keySoftRight || keyCode == '#') {
            MainCanvas.instance.goBackAndRefresh();
        } else if (sizeSelector.handleKey(keyCode)) {
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        }
    }

    // 处理指针释放事件
    protected final boolean onPointerReleased(int x, int y) {
        // Inside the selector's rows, a bar-height strip at each edge acts as left or right; a tap
        // in the middle is consumed but changes nothing.
        if (y > sizeSelector.bounds.top && y < sizeSelector.bounds.bottom) {
            if (x < barHeight) {
                onKeyPressed(Config.keyLeft);
            } else if (x > screenWidth - barHeight) {
                onKeyPressed(Config.keyRight);
            }
            return true;
        }
        return false;
    }
}
