/*
 * Small pop-up input pad, hidden at first, that centres a six-character text field and paints it
 * under a title naming the entry mode. Up and Down cycle TextField.exchange, and the hash key
 * toggles between digit and letter entry. Fire, the left soft key or '*' with text present passes
 * the text to the current screen's handleCommand and hides the pad. Every other key goes to the
 * text field.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

/*********************************************************************
小键盘
*********************************************************************/
final class KeypadScreen extends Component {
    public final void layoutDialog() {
        // Width fits a sample string plus 8 pixels. Height is one padding, one bar and 2 pixels
        // above and below.
        int width = Config.font.stringWidth("SH WWWWWW") + 8;
        int height = Config.padding + BaseScreen.barHeight + 2 * 2;
        // setBounds takes left, top, right and bottom, so the pad is centred. The field sits 2
        // pixels inside it, below the padding.
        this.setBounds((BaseScreen.screenWidth - width) / 2, (BaseScreen.screenHeight - height) / 2,
                (BaseScreen.screenWidth - width) / 2 + width, (BaseScreen.screenHeight - height) / 2 + height);
        this.textField.setBounds(super.bounds.left + 2, super.bounds.top
                + Config.padding + 2, super.bounds.left + width - 2,
                super.bounds.bottom - 2);
    }

    public final void paint(Graphics g) {
        if (super.hidden) {
            return;
        }
        Config.fillRect(g, super.bounds, Config.frameColor);

        // 边框
        Config.drawFrame(g, super.bounds, Config.textColor);
        String str = "123";
        // The title shows "123" when directInput is set and "ABC" otherwise.
        if (!this.textField.directInput) {
            str = "ABC";
        }

        // 标题
        Config.drawText(g, str, super.bounds.right, super.bounds.top + 3, 24,
                Config.textColor, 2);

        // 文本框
        this.textField.paint(g);
    }

    public final boolean handleKey(int key) {
        if (key == Config.keyUp || key == Config.keyDown) {
            // A hidden pad leaves these keys unhandled, so the caller can use them.
            if (super.hidden) {
                return false;
            }
            // exchange cycles 0, 1, -1 and back to 0: a value of 2 is pulled back to -1.
            TextField.exchange++;
            if (TextField.exchange > 1) {
                TextField.exchange = -1;
            }
            return true;
        }
        if (key == Config.keyHash || key == '#') {
            // 切换数字/字母输入
            if (super.hidden) {
                return false;
            }
            this.textField.directInput = !this.textField.directInput;
            return true;
        }

        // Confirming with some text hands it to the current screen as a typed command, then
        // clears and hides the pad.
        if (this.textField.length > 0
                && (key == Config.keyFire || key == Config.keySoftLeft || key == '*')) {
            MainCanvas.instance.currentScreen.handleCommand(getText());
            this.textField.length = 0;
            super.hidden = true;

            // 停止当前的输入队列
            this.textField.typingThread = null;
            return true;
        }

        return this.textField.handleKey(key);
    }

    KeypadScreen(int width, int height) {
        new Rect();
        super.hidden = true;
        super.textField = new TextField(6);
        super.textField.inputFlags = 16;
        super.textField.setFocused(true);
        super.textField.focusColor = Config.textColor;
        super.textField.fillColor = Config.borderColor;
        super.textField.linkedItem = this;
        // Bounds are set only here, from the screen size at construction.
        layoutDialog();
    }
}
