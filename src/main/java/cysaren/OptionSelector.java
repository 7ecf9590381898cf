/*
 * Form item that cycles through integer values, each with a label. Left and right keys or arrow
 * taps step the index, wrapping at both ends. It paints the current label between two arrow boxes,
 * and getValue() returns the matching value.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

// 选项选择器
final class OptionSelector extends FormItem {
    private int[] values;
    private String[] labels;
    private int selected2;
    private int backColor;
    private int highlightColor;
    private int fillColor;
    private Rect leftArrow;
    private Rect rightArrow;

    /**
     * Copies both arrays; lbls must be at least as long as vals. The first entry starts selected.
     */
    OptionSelector(int[] vals, String[] lbls) {
        leftArrow = new Rect();
        rightArrow = new Rect();
        values = new int[vals.length];
        labels = new String[vals.length];
        int i = 0;
        for (; i < vals.length; ++i) {
            values[i] = vals[i];
            labels[i] = lbls[i];
        }
        selected2 = 0;
        highlightColor = Config.highlightColor;
        backColor = Config.normalColor;
        fillColor = 0;
    }

    // 重写父类方法
    public final void setBounds(int l, int t, int r, int b) {
        // The row height is the arrow box width. Example: (0, 20, 240, 39) gives width 19, a text
        // box from 21 to 219 and arrow boxes from 2 to 21 and 219 to 238.
        int iconWidth = b - t;
        bounds.setBounds(l + iconWidth + 2, t, r - iconWidth - 2, b - 2);
        leftArrow.setBounds(2, t, 2 + iconWidth, t + iconWidth + 1);
        rightArrow.setBounds(r - 2 - iconWidth, t, r - 2, t + iconWidth + 1);
    }

    // 重写父类方法
    public final boolean handleKey(int keyCode) {
        // Other keys return false so the owning screen can handle them.
        if (keyCode != Config.keyLeft && keyCode != Config.keyRight) {
            return false;
        }
        if (keyCode == Config.keyLeft) {
            --selected2;
            if (selected2 < 0) {
                selected2 = values.length - 1;
            }
        } else {
            ++selected2;
            if (selected2 >= values.length) {
                selected2 = 0;
            }
        }
        return true;
    }

    // 重写父类方法
    public final void paint(Graphics g) {
        super.paint(g);
        Config.fillRect(g, bounds, fillColor);

        int iconWidth = bounds.bottom - bounds.top - 1;
        int iconY = bounds.top + 1;

        Config.fillRect(g, leftArrow, Config.normalColor);
        Config.fillRect(g, rightArrow, Config.normalColor);

        g.setColor(0);
        // The triangles sit in the gaps just outside the text box, pointing left and right.
        g.fillTriangle(bounds.left - iconWidth / 2 - 4, iconY + iconWidth / 2,
                bounds.left - 4, iconY + 2,
                bounds.left - 4, iconY + iconWidth - 2);
        g.fillTriangle(bounds.right + iconWidth / 2 + 4, iconY + iconWidth / 2,
                bounds.right + 4, iconY + 2,
                bounds.right + 4, iconY + iconWidth - 2);

        // selected is the focus flag from FormItem and picks the frame color.
        if (!selected) {
            Config.drawFrame(g, bounds, backColor);
        } else {
            Config.drawFrame(g, bounds, highlightColor);
        }

        int textX = bounds.left + (bounds.right - bounds.left) / 2;
        int textY = bounds.top + Config.baseline;
        Config.drawText(g, labels[selected2], textX, textY, 17, Config.highlightColor, 0);
    }

    // 设置选中项
    public final void select(int index) {
        // Out-of-range indexes are ignored and the current choice is kept.
        if (index >= 0 && index < values.length) {
            selected2 = index;
        }
    }

    // 获取选中的值
    public final int getValue() {
        return values[selected2];
    }
}
