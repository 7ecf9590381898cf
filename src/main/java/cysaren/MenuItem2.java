/*
 * Holds one soft-key menu entry: an integer id, its label and a selected flag starting false.
 * update replaces the id and label together.
 */
package cysaren;

final class MenuItem2 {
    public MenuItem2(BaseScreen screen, int commandKey, String displayText) {
        this.selected = false;
        this.itemId = commandKey;
        this.label = displayText;
    }

    public final void update(int id, String newLabel) {
        this.itemId = id;
        this.label = newLabel;
    }

    protected int itemId;
    protected boolean selected;
    protected String label;
};
