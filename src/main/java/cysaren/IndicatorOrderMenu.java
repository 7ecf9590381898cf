/*
 * Lets the user reorder and reassign the indicator shown in each numbered column of a list, and
 * stores such column lists as arrays of short codes. The constructor copies the caller's code and
 * name arrays, builds a popup menu from them and sets up scrolling. Keys, the scroller and pointer
 * drags then change selected and reorder the two parallel arrays in step. Menu picks arrive in
 * handleKeyEvent, which either swaps indicators or passes the arrays to the parent screen to reset
 * or save them. The static helpers first try a shared record store named "emstock" through
 * RecordStoreWrapper and fall back to a record store named after storeName.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class IndicatorOrderMenu extends BaseScreen {    
    
    /**
     * Parallel arrays: codes[i] and names[i] describe column i+1, so every move or swap below
     * updates both at the same index.
     */
    private short codes[] = null;
    private String names[] = null;
    
    /**
     * Index of the highlighted entry, kept in 0..codes.length-1 by the key, scroll and pointer
     * handlers; it also decides which page is drawn.
     */
    private int selected = 0;

    /**
     * True between a pointer press on a row and its release; dragY holds the last accepted pointer
     * y and decides the target row.
     */
    private boolean dragging;
    private int dragY;
    
    public IndicatorOrderMenu() {        
    }
    
    /**
     * Copies both arrays so that reordering here leaves the caller's arrays untouched until they
     * are handed to the parent on reset or save; c and n are expected to have the same length.
     */
    public IndicatorOrderMenu(BaseScreen back, short c[], String n[]) {
        super(back);
        
        codes = new short[c.length];
        for (int i=0; i<codes.length; i++) {
            codes[i] = c[i];
        }
        names = new String[n.length];
        for (int i=0; i<names.length; i++) {
            names[i] = new String(n[i]);
        }

        okLabel = "选项";
        cancelLabel = "返回";
        allowKeyboard = false;
        
        // The popup has to be built after the copies exist, because its submenu lists every
        // current code and name.
        rebuildMenu();
        
        // Passes the starting index and the entry count to the scrolling set-up.
        updateScroll(selected, codes.length);
    }
    
    protected final void drawContent(Graphics g) {
        int y;
        int i, lifei, value;
        String str;
        
        g.setFont(Config.font);
        
        g.setColor(Config.textColor);
        g.drawString("列数",                        titleIconWidth, Config.baseline, Graphics.TOP|Graphics.LEFT);
        g.drawString("指标名称",  clipRect.right, Config.baseline, Graphics.TOP|Graphics.RIGHT);
        
        y = 0;
        // Rows are drawn a page of rowsPerPage entries at a time. For example, with
        // rowsPerPage 5 and selected 7, drawing starts at entry 5.
        i = (selected / rowsPerPage) * rowsPerPage;
        // Names are drawn left-aligned at the right edge minus the width of the right header, so
        // each name starts where that header starts.
        lifei = Config.font.stringWidth("指标名称");
        for (; y<rowsPerPage; i++, y++) {
            if (i >= codes.length) {
                break;
            }
            // Row y of the page sits one bar below the header, so the first entry is at barHeight
            // and the fifth at 5*barHeight.
            value = barHeight * (y+1);
            if (selected == i) {
                g.setColor(Config.highlightColor);
                g.fillRect(0, value, clipRect.right, barHeight);
                Config.drawBevel(g, 0, value, clipRect.right, barHeight, false);
            }
            g.setColor(Config.itemColor);
            str = "第" + (i+1) + "列";
            g.drawString(str, 0, value, Graphics.TOP|Graphics.LEFT);
            g.drawString(names[i], clipRect.right - lifei, value, Graphics.TOP|Graphics.LEFT);
        }
        
        // marker line for the row being dragged to
        if (dragging) {
            // The line runs along the lower edge of the row under dragY. For example, with
            // barHeight 20 and dragY 45 that row spans 40..60 and the line is at y 60, marking
            // that the dragged entry will land below that row's entry.
            y = dragY / barHeight + 1;
            g.setColor(Config.textColor);
            g.drawLine(0, y * barHeight, clipRect.right, y * barHeight);
            g.drawLine(0, y * barHeight + 1, clipRect.right, y * barHeight + 1);            
        }        
    }
    
    public final void onKeyPressed(int keyCode) {
        int value;
        
        // While the popup is open it gets every key; a key it does not handle is dropped here and
        // never reaches the list.
        if (popupMenu.isOpen()) {
            if (popupMenu.handleKey(keyCode)) {
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                return;
            }
        } else {
            // The right soft key or '#' leaves the screen, except during a drag, when it only
            // cancels the drag and leaves the order unchanged.
            if (keyCode == Config.keySoftRight || keyCode == '#') {
                if (!dragging) {
                    MainCanvas.instance.goBackAndRefresh();
                } else {
                    dragging = false;
                    MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                }
                return;
            } else if (keyCode == Config.keySoftLeft || keyCode == '*') {
                if (!dragging) {
                    popupMenu.setOpen(true);
                } else {
                    dragging = false;
                }
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                return;
            } else if (keyCode == Config.keyFire) {
                return;
            } else if (keyCode == Config.keyUp || keyCode == Config.keyDown) {
                // Up and down wrap around: up from 0 goes to the last entry and down from the last
                // goes to 0. With zero or one entry nothing moves.
                value = codes.length;
                if (value <= 1) {
                    return;
                }
                int previous = selected;
                if (keyCode == Config.keyUp) {
                    --selected;
                    if (selected < 0) {
                        selected = value - 1;
                    }
                } else {
                    ++selected;
                    if (selected >= value) {
                        selected = 0;
                    }
                }
                if (previous == selected) {
                    return;
                }
                // Keeps the scroll bar position equal to the new selection.
                if (scrolling) {
                    scroller.setPosition(selected);
                }
            } else {
                // Any other key is ignored without a repaint.
                return;
            }
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        }
    }
    
    protected final void onScroll(int cmd) {
        // The scroller reports the entry index as cmd, which becomes the selection directly.
        selected = cmd;
        MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
    }
    
    private void rebuildMenu() {
        MenuItem item;
        int i;
        
        // The first popup item, id 5000, is a submenu with one entry per indicator whose id is the
        // indicator code; handleKeyEvent relies on it staying at position 0. Ids 5001 and 5002 are
        // the reset and save actions, so an indicator code equal to either would be read as that
        // action.
        popupMenu.items.removeAllElements();
        
        item = new MenuItem(5000, "当前项设置为");
        
        for (i=0; i<codes.length; i++) {
            item.add(new MenuItem(codes[i], names[i]));
        }
        popupMenu.add(item);
        
        popupMenu.add(new MenuItem(5001, "恢复默认"));
        popupMenu.add(new MenuItem(5002, "保存"));
    }

    protected final boolean onPointerPressed(int x, int y) {
        if (super.onPointerPressed(x, y)) {
            return true;
        }
        // Converts y to a row of the current page. The header row gives -1 and is rejected, as are
        // rows beyond rowsPerPage or beyond the last entry of a short final page.
        int i = y / barHeight - 1;
        if (i>=0 && i<rowsPerPage && i + (selected / rowsPerPage) * rowsPerPage < codes.length) {
            // Pressing a row both selects it and starts a drag from it; the press is consumed even
            // if the row was already selected.
            dragging = true;
            dragY = y;
            int start = (selected / rowsPerPage) * rowsPerPage;
            int codei = i + start;
            if (codei < codes.length) {
                if (selected != codei) {
                    selected = codei;
                    if (scrolling) {
                        scroller.setPosition(selected);
                    }
                    MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                }
                return true;                
            }
        }
        return false;
    }
    
    protected final boolean onPointerReleased(int x, int y) {
        if (super.onPointerReleased(x, y)) {
            return true;
        }

        int i;
        short code;
        String name;
        
        // move the selected entry to the row it was dropped on
        if (dragging) {
            dragging = false;
            int start = (selected / rowsPerPage) * rowsPerPage;
            // i2 is the entry under the drop point. Moving down, entries selected+1..i2 shift up
            // one and the dragged entry lands at i2. Moving up, entries i2+1..selected-1 shift
            // down and it lands at i2+1. For example, with selected 4 and a drop on entry 1,
            // entries 2 and 3 move to 3 and 4 and the dragged entry goes to 2. selected keeps its
            // index, so the highlight then shows whichever entry now sits there.
            int i2 = dragY / barHeight + start - 1;
            if (i2 > selected) {
                code = codes[selected];
                name = names[selected];
                for (i=selected; i<i2; i++) {
                    codes[i] = codes[i+1];
                    names[i] = names[i+1];
                }
                codes[i2] = code;
                names[i2] = name;
            } else if (i2 < selected) {
                code = codes[selected];
                name = names[selected];
                for (i=selected; i>i2+1; i--) {
                    codes[i] = codes[i-1];
                    names[i] = names[i-1];
                }
                codes[i2+1] = code;
                names[i2+1] = name;
            }
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        }
        return false;
    }
    
    protected final boolean onPointerMove(int x, int y) {
        if (super.onPointerMove(x, y)) {
            return true;
        }
        
        int start;
        int i;
        // The marker only follows the pointer after it has moved more than one bar height from the
        // last accepted position, and only onto rows that hold an entry. With barHeight 20 and
        // dragY 45, a move to y 60 is ignored while a move to y 70 is accepted.
        if (dragging && Math.abs(y - dragY) > barHeight) {
            start = (selected / rowsPerPage) * rowsPerPage;
            i = y / barHeight - 1;
            if (i < rowsPerPage && i + start < codes.length) {
                dragY = y;
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            }
        }
        return false;
    }
    
    public final boolean handleKeyEvent(int keyCode) {
        SortedStockScreen screen;
        
        // 5001 and 5002 hand the working arrays to the parent, which must be a SortedStockScreen;
        // any other id is treated as an indicator code from the submenu.
        if (keyCode == 5001) {
            screen = (SortedStockScreen)parent;
            screen.loadDefaultColumns(codes, names);
        } else if (keyCode == 5002) {
            screen = (SortedStockScreen)parent;
            screen.saveColumns(codes, names);
        } else {
            // swap the chosen indicator with the one in the current column
            short code = codes[selected];
            String name = names[selected];
            // If the chosen code already sits in another column, that column takes the current
            // column's indicator, so the two are swapped: with codes [A,B,C], selected 0 and C
            // chosen, the result is [C,B,A]. If the code is not in the list, the current indicator
            // is simply replaced and drops out of the list.
            for (int i=0; i<codes.length; i++) {
                if (codes[i] == keyCode) {
                    codes[i] = code;
                    names[i] = name;
                    break;
                }
            }
            // The label comes from the submenu at position 0 built by rebuildMenu.
            MenuItem item = (MenuItem)popupMenu.items.elementAt(0);
            codes[selected] = (short)keyCode;
            names[selected] = item.labelFor(keyCode);
        }
        // Always reports the event as handled.
        return true;
    }
    
    /**
     * Writes one record keyed by storeName into the shared "emstock" store: storeName as a string,
     * an int header value, the marker "x" and then each code as a short. Any existing record for
     * storeName is cleared first. An empty array writes nothing and returns false, as does any
     * exception.
     */
    private static boolean saveToManager(String storeName, short a[]) {
        DataWriter writer = null;
        boolean ok = false;
        RecordStoreWrapper rms = RecordStoreWrapper.open("emstock");
        try {
            rms.clearRecord(storeName);
            writer = new DataWriter();
            writer.writeString(storeName);
            // The header int is the byte length written so far plus 4 for the int itself, so it
            // equals the header's total size.
            int size = writer.toByteArray().length + 4;
            writer.writeInt(size);
            int count = a.length;
            if (count > 0) {
                writer.writeString("x");
                for (int i=0; i<count; i++) {
                    writer.writeShort(a[i]);
                }
                writer.buffer.close();
                byte data[] = writer.buffer.toByteArray();
                rms.save(storeName, data);
                writer.close();                
                ok = true;
            }
        } catch (Exception e) {
            ok = false;
        } finally {
            // The wrapper is closed on every path, including failures.
            rms.close();
        }
        return ok;
    }
    
    /**
     * When the shared store accepts the array, RecordStoreWrapper.delete is called on storeName
     * and nothing else is written. Otherwise the array goes into a record store named storeName:
     * one record holding "x", then one record per code as its decimal text, so loadFromStore reads
     * them back in order. Errors are swallowed, so the caller never learns that a save failed.
     */
    public static void saveToStore(String storeName, short a[]) {
        if (saveToManager(storeName, a)) {
            RecordStoreWrapper.delete(storeName);
            return;
        }

        RecordStore rs = null;
        try {
            RecordStoreWrapper.delete(storeName);
            int count = a.length;
            if (count > 0) {
                rs = RecordStore.openRecordStore(storeName, true);
                String str = "x";
                byte data[] = str.getBytes();
                rs.addRecord(data, 0, data.length);
                
                int i;
                Short itemValue;
                for (i=0; i<count; i++) {
                    itemValue = new Short(a[i]);
                    data = itemValue.toString().getBytes();
                    rs.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Reads the record written by saveToManager into a and returns true only if a was filled
     * completely. The leading string and int header are read and discarded. A following "x" means
     * the codes come in order; any other string is parsed as a number that fills the last slot,
     * and the rest are read into a from the end backwards. A missing "emstock" store, a missing or
     * empty record, or any exception gives false, and a may then be partly overwritten.
     */
    private static boolean loadFromManager(String storeName, short a[]) {
        BinaryReader reader = null;
        boolean ok = false;
        if (!RecordStoreWrapper.storeExists("emstock")) {
            return false;
        }
        RecordStoreWrapper rms = RecordStoreWrapper.open("emstock");
        byte data[] = rms.load(storeName);
        try {
            if (data != null && data.length > 0) {
                reader = new BinaryReader(storeName, data);
                reader.readString();
                reader.readInt();
                String str = reader.readString();
                if (str.equals("x")) {
                    int i;
                    for (i=0; reader.available()>0 && i<a.length; i++) {
                        a[i] = reader.readShort();
                    }
                    if (i == a.length) {
                        ok = true;
                    }
                } else {
                    int i = a.length - 1;
                    a[i--] = Short.parseShort(str);
                    while (reader.available()>0 && i>=0) {
                       a[i--] = reader.readShort();
                    }
                    if (i == -1) {
                        ok = true;
                    }
                }
                reader.close();
            }
        } catch (Exception e) {
            ok = false;
        } finally {
            rms.close();
        }
        return ok;
    }
    
    /**
     * Tries the shared store first and only then the record store named storeName. That store is
     * opened with createIfNecessary set, so loading a name that was never saved creates an empty
     * store under it.
     */
    public static boolean loadFromStore(String storeName, short a[]) {
        if (loadFromManager(storeName, a)) {
            return true;
        }

        boolean ok = false;
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            re = rs.enumerateRecords(null, null, false);
            // a leading "x" means the values follow in order, otherwise they are stored in reverse
            String xval = CMainMIDlet.readRecordString(re);
            // In both branches ok is set only when a is filled exactly; fewer records than
            // a.length leave it false.
            if (xval.equals("x")) {
                int i = 0;
                while (re.hasNextElement() && i<a.length) {
                    a[i++] = readShort(re);
                }
                if (i == a.length) {
                    ok = true;
                }
            } else {
                int i = a.length - 1;
                a[i--] = Short.parseShort(xval);
                while (re.hasNextElement() && i>=0) {
                    a[i--] = readShort(re);
                }
                if (i == -1) {
                    ok = true;
                }
            }
        } catch (Exception e) {
            ok = false;
        } finally {
            // The enumeration and the store are released on every path.
            if (re != null) {
                re.destroy();
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {}
            }
        }
        return ok;
    }
    
    /**
     * Reads the next record as decimal text. A null record or any read or parse error yields 0
     * instead of throwing, so callers cannot tell a stored 0 from a failure.
     */
    public static short readShort(RecordEnumeration re) {
        short ret = 0;
        try {
            byte data[] = re.nextRecord();
            if (data != null) {
                ret = (short)Short.parseShort(new String(data));
            }
        } catch (Exception e) {}
        return ret;
    }
    
}
