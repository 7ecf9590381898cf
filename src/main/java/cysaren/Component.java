package cysaren;

/**
 * A form row that owns one TextField: the base of TextItem (label and field) and of KeypadScreen
 * (the pop-up box for typed codes). The text accessors read and write that field, and the focus
 * of the row is handed on to it, so a focused row shows its caret.
 */
class Component extends FormItem {
    protected TextField textField;
    /** Switched off by TradeKeyboard while it edits this box; its reset() switches it on again. */
    protected boolean active = true;

    public final String getText() {
        return textField.getText();
    }

    public final void setText(String s) {
        textField.setText(s);
    }

    public final int getLength() {
        return textField.length;
    }

    public final int getMaxLength() {
        return textField.maxLength;
    }

    /** Shown in the field while it is empty. */
    public final void setHint(String s) {
        textField.hint = s;
    }

    /** The exchange prefix shared by every field: -1 none, 0 SH, 1 SZ. */
    public final byte getMode() {
        return TextField.exchange;
    }

    public void setFocused(boolean selected) {
        super.setFocused(selected);
        if (textField != null) {
            textField.setFocused(selected);
        }
    }
}
