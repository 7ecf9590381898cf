/*
 * Single-line text input over a fixed byte buffer, painted as a framed box that shows a hint, a
 * masked form or an exchange prefix, plus a caret. handleKey takes digit keys either directly or
 * as multi-tap letters. Each letter press starts a TypingThread, and a repeat of the same key
 * while that thread is alive cycles the last byte through Config.keyLetters. inputFlags selects
 * the behavior: 2 keeps an integer within minValue..maxValue and lets left and right step it, 4
 * masks with asterisks, and 0x10 adds the prefix from the shared static exchange and lets cycling
 * return to the digit.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

public final class TextField extends FormItem
{
    /**
     * Holds one byte per character; length counts the bytes in use, and getText builds a String
     * from them.
     */
    private byte[] buffer;
    protected int maxLength;
    protected int length;
    protected boolean directInput;
    protected int inputFlags;
    protected String hint;
    public int focusColor;
    private int normalColor;
    public int fillColor;
    protected int minValue;
    protected int maxValue;

    protected TypingThread typingThread;
    /**
     * Static, so every TextField with flag 0x10 shows the same prefix: 0 and 1 each select a
     * prefix, and any other value shows none.
     */
    protected static byte exchange = -1;

    public TextField(int maxLength)
    {
        this.hint = null;
        this.maxLength = 0;
        this.length = 0;
        this.directInput = true;
        this.inputFlags = 1;
        this.minValue = 0;
        this.maxValue = 0;
        this.maxLength = maxLength;
        buffer = new byte[this.maxLength];
        focusColor = Config.itemColor;
        normalColor = Config.hintColor;
        fillColor = 0;
    }

    public final String getText()
    {
        return new String(buffer, 0, length);
    }

    public final void setText(String text)
    {
        System.arraycopy(text.getBytes(), 0, buffer, 0, text.length());
        length = text.length();
    }

    public final void paint(Graphics g)
    {
        Config.fillRect(g, bounds, fillColor);
        if (!selected)
        {
            Config.drawFrame(g, bounds, normalColor);
        }
        else
        {
            Config.drawFrame(g, bounds, focusColor);
        }
        int textX = bounds.left + 2;
        int baseline = bounds.top + Config.baseline;
        String text = "";
        int textColor = Config.itemColor;
        // The hint shows only for an empty field, in hint color; the mask keeps the length but
        // hides the characters.
        if (hint != null && length == 0)
        {
            text = hint;
            textColor = Config.hintColor;
        }
        else if ((inputFlags & 4) != 0)
        {
            for (int i = 0; i < length; i++)
            {
                text = text + '*';
            }
        }
        else
        {
            text = new String(buffer, 0, length);
            if ((inputFlags & 0x10) != 0)
            {
                if (exchange == 0)
                {
                    text = "SH " + text;
                }
                else if (exchange == 1)
                {
                    text = "SZ " + text;
                }
            }
        }
        // Mode 2 is passed to Config.drawText when the text is wider than the box.
        int flushMode = 0;
        if (Config.font.stringWidth(text) > bounds.right - bounds.left)
        {
            flushMode = 2;
        }
        Config.drawText(g, text, textX, baseline, 20, textColor, flushMode);
        if (selected)
        {
            int textWidth;
            // While a letter is still cycling, the caret stands before it: for "AB" with B pending
            // it goes after "A".
            if (typingThread != null && typingThread.isAlive())
            {
                textWidth = textX + Config.font.substringWidth(text, 0, text.length() - 1);
            }
            else
            {
                textWidth = textX + Config.font.stringWidth(text);
            }
            g.setColor(Config.itemColor);
            g.drawLine(textWidth, baseline + 2, textWidth, baseline + Config.fontHeight - 4);
        }

    }

    public final boolean handleKey(int key)
    {
        if (key >= '0' && key <= '9')
        {
            // Any digit unhides the linked item, even when the field is full.
            if (linkedItem != null)
            {
                linkedItem.hidden = false;
            }
            // The same key again while the timer thread lives restarts the timer and replaces the
            // last byte instead of adding one.
            if (typingThread != null && typingThread.isAlive() && typingThread.key == key)
            {
                startTypingTimer(key);
                String letters = Config.keyLetters[key - '2'];
                int len = letters.length();
                if (len > 0)
                {
                    // A last byte equal to the digit starts over at the first letter; otherwise
                    // cycling moves to the next letter, and after the last letter it returns to
                    // the digit under 0x10 or to the first letter without it. For letters "ABC" on
                    // key 2 with 0x10 the sequence is A, B, C, 2, A.
                    if (buffer[length - 1] == key)
                    {
                        buffer[length - 1] = (byte) letters.charAt(0);
                    }
                    else
                    {
                        for (int i = 0; i < len; i++)
                        {
                            if (buffer[length - 1] == (byte) letters.charAt(i))
                            {
                                if (i == len - 1)
                                {
                                    if ((inputFlags & 0x10) != 0)
                                    {
                                        buffer[length - 1] = (byte) key;
                                    }
                                    else
                                    {
                                        buffer[length - 1] = (byte) letters.charAt(0);
                                    }
                                }
                                else
                                {
                                    buffer[length - 1] = (byte) letters.charAt(i + 1);
                                }
                                break;
                            }
                        }
                    }
                }
            }
            else if (length < maxLength)
            {
                // Digits 0 and 1, or any digit in direct mode, end any cycle. The digit is stored
                // only in direct mode, so 0 and 1 add nothing when direct input is off.
                if (directInput || key < '2' || key > '9')
                {
                    typingThread = null;
                    if (directInput)
                    {
                        buffer[length] = (byte) key;
                        length += 1;
                        // In numeric fields, round-tripping through Integer drops a leading zero
                        // ("05" becomes "5"), and a value over maxValue is replaced by it, so
                        // typing 150 with maxValue 100 leaves 100; minValue is not checked here.
                        if ((inputFlags & 2) != 0)
                        {
                            if (buffer[0] == '0')
                            {
                                setText("" + Integer.valueOf(getText()));
                            }
                            int value = Integer.valueOf(getText()).intValue();
                            if (value > maxValue)
                            {
                                setText("" + maxValue);
                            }
                        }
                    }
                }
                else
                {
                    // Multi-tap appends the key's first letter and starts the timer that marks it
                    // as still cycling.
                    startTypingTimer(key);
                    buffer[length] = (byte) Config.keyLetters[key - '2'].charAt(0);
                    length += 1;
                }
            }
            return true;
        }
        // In numeric fields left and right step the value by 1 within minValue..maxValue and
        // return true only on a change. At a bound they return false, and left never deletes.
        if ((inputFlags & 2) != 0 && (key == Config.keyLeft || key == Config.keyRight))
        {
            int oldValue = Integer.valueOf(getText()).intValue();
            int value = oldValue;
            if (key == Config.keyLeft)
            {
                if (value > minValue)
                {
                    value -= 1;
                }
            }
            else if (key == Config.keyRight && value < maxValue)
            {
                value += 1;
            }
            if (oldValue != value)
            {
                setText("" + value);
                return true;
            }
        }
        else
        {
            boolean handled;
            if (key == Config.keyClear || key == Config.keyLeft || key == Config.keySoftRight || key == 35)
            {
                if (length > 0)
                {
                    // When a clear key exists, soft-right and # (35) empty the field; otherwise,
                    // and always for clear and left, one byte is removed.
                    if (Config.keyClear == 0 || key != Config.keySoftRight && key != 35)
                    {
                        length -= 1;
                        // A deleted letter ends its cycle; the next press adds a new one.
                        typingThread = null;
                    }
                    else
                    {
                        length = 0;
                        typingThread = null;
                    }
                    // A field emptied this way is refilled with minValue when numeric, and its
                    // linked item is hidden.
                    if (length == 0)
                    {
                        if ((inputFlags & 2) != 0)
                        {
                            setText("" + minValue);
                        }
                        if (linkedItem != null)
                        {
                            linkedItem.hidden = true;
                        }
                    }
                    handled = true;
                }
                else if (length == 0)
                {
                    typingThread = null;
                    handled = false;
                }
                else
                {
                    handled = false;
                }
            }
            else
            {
                handled = false;
            }
            return handled;
        }

        return false;
    }

    private void startTypingTimer(int key)
    {
        // Each call starts a new thread, and the stored key lets handleKey recognize a repeat of
        // the same key.
        typingThread = new TypingThread(this);
        typingThread.key = key;
        typingThread.start();
    }
}
