/*
 * Shows a quote page as two columns of label/value cells under a title line that holds the name,
 * the code and the quote time, and pages through the cells in rows of two. loadState parses a
 * server reply into session.values and picks a layout. The full layout (fieldKeys/fieldLabels) has
 * 38 cells with bars; the compact layout (compactFieldKeys/compactLabels) is chosen when
 * StockQuote.isIndexCode accepts the code. saveState writes the 16-byte request body. handleKey,
 * onScroll and onActivate keep scrollOffset, counted in rows, in range for the current layout, and
 * handleCommand opens other screens on the same session.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class QuotePage extends MenuScreen
{
    /**
     * Session value indices for full mode, paired by position with fieldLabels. From index 18 on,
     * each even entry's key is one less than the next odd entry's key, and drawContent colors the
     * odd entry's bar by the even entry's value.
     */
    private short[] fieldKeys;
    private String[] fieldLabels;
    /**
     * The last three keys (97, 98, 99) are shown only in extended mode, so compact mode has 10 or
     * 13 cells.
     */
    private short[] compactFieldKeys;
    private String[] compactLabels;
    private boolean extendedMode;    // \u662f\u5426\u6269\u5c55\u6a21\u5f0f
    private boolean compactMode;     // \u662f\u5426\u5c0f\u6a21\u5f0f
    private boolean awaitingData;          // \u5c1a\u672a\u6536\u5230\u6570\u636e
    /**
     * Counted in rows of two cells, not in cells; drawContent starts at cell scrollOffset*2.
     */
    private int scrollOffset;        // \u6eda\u52a8\u504f\u79fb\u91cf

    public QuotePage(BaseScreen parent)
    {
        super(parent);
        fieldKeys = new short[]{
            2, 39, 41, 1, 42, 3, 5, 4, 27, 0, 6, 40, 50, 51, -5,
            29, -7, -6, 25, 26, 21, 22, 17, 18, 13, 14, 9, 10,
            7, 8, 11, 12, 15, 16, 19, 20, 23, 24
        };
        fieldLabels = new String[]{
            "\u6210\u4ea4", "\u5747\u4ef7", "\u6da8\u8dcc", "\u5f00\u76d8", "\u6da8\u5e45",
            "\u6700\u9ad8", "\u603b\u624b", "\u6700\u4f4e", "\u73b0\u624b", "\u6628\u6536", "\u91d1\u989d", "\u91cf\u6bd4", "\u6362\u624b",
            "5\u65e5", "\u5916\u76d8", "\u5185\u76d8", "\u59d4\u6bd4", "",
            "\u5356\u4e94", "", "\u5356\u56db", "", "\u5356\u4e09", "", "\u5356\u4e8c", "", "\u5356\u4e00", "",
            "\u4e70\u4e00", "", "\u4e70\u4e8c", "", "\u4e70\u4e09", "", "\u4e70\u56db", "", "\u4e70\u4e94", ""
        };
        compactFieldKeys = new short[]{
            2, 0, 41, 1, 42, 3, 5, 4, 6, 40, 97, 98, 99
        };
        compactLabels = new String[]{
            "\u6210\u4ea4", "\u6628\u6536", "\u6da8\u8dcc", "\u5f00\u76d8", "\u6da8\u5e45",
            "\u6700\u9ad8", "\u603b\u624b", "\u6700\u4f4e", "\u91d1\u989d", "\u91cf\u6bd4", "\u4e0a\u6da8", "\u5e73\u76d8", "\u4e0b\u8dcc"
        };
        scrollOffset = 0;
        // awaitingData stays true until loadState reads a complete reply, and until then saveState
        // sends -1 placeholders.
        loading = true;
        awaitingData = true;
        compactMode = false;
        extendedMode = false;
        // Without the full menu only the OK label is set, and onResume, which builds the custom
        // menu items, is not called here.
        if (!Config.fullMenu)
        {
            okLabel = "\u83dc\u5355";
            return;
        }
        onResume();
    }

    /**
     * Counts cells, not rows: 38 in full mode, 10 in compact mode and 13 in compact extended mode.
     */
    private int getItemCount()
    {
        int count;
        if (!compactMode)
        {
            count = fieldKeys.length;
        }
        else if (!extendedMode)
        {
            count = compactFieldKeys.length - 3;
        }
        else
        {
            count = compactFieldKeys.length;
        }
        return count;
    }

    protected final void drawContent(Graphics g)
    {
        CellValue cell;
        int fieldIdx;
        int value;
        int maxAmount;
        int colX;
        int align;
        int labelBaseline;
        int barLeft;
        int itemCount;

        itemCount = getItemCount();
        // One CellValue is reused for every cell: market and subType stay fixed while type and
        // rawValue change per cell, and subType (session.values[0]) is also passed to
        // Config.colorOf for the bars.
        cell = new CellValue();
        cell.market = session.code;
        cell.subType = session.values[0];

        g.setFont(Config.font);
        if (session.name.length() != 0)
        {
            g.setColor(Config.titleColor);
            g.drawString(session.name, BaseScreen.titleIconWidth, Config.baseline, 20);
            int nameWidth = Config.font.stringWidth(session.name) + BaseScreen.titleIconWidth;
            // The code goes in a type -2 cell placed just after the name's width, or at the icon
            // edge when the name is still empty.
            cell.type = -2;
            cell.rawValue = session.code;
            cell.draw(g, nameWidth, Config.baseline, 20);
        }
        else
        {
            cell.type = -2;
            cell.rawValue = session.code;
            cell.draw(g, BaseScreen.titleIconWidth, Config.baseline, 20);
        }
        // Width of six digits, kept free at the right edge of odd cells from index 18 and used as
        // the bar's full length.
        int timeWidth = Config.font.stringWidth("000000");
        g.setColor(Config.titleColor);
        int time = session.quoteTime;
        // session.quoteTime is HHMMSS; 93512 prints as "9:35", and the seconds are
        // dropped.
        String timeText = time / 10000 + ":" + Config.padNumber(time % 10000 / 100, 2);
        g.drawString(timeText, BaseScreen.screenWidth, Config.baseline, 24);
        // Starts at 1 so the bar division never divides by zero. In full mode it becomes the
        // largest of the even fields 8 to 26, which are exactly the keys of the odd bar cells.
        maxAmount = 1;
        if (!compactMode)
        {
            for (int field = 8; field <= 26; field += 2)
            {
                value = session.getValue((short)field);
                if (maxAmount < value)
                {
                    maxAmount = value;
                }
            }
        }
        // Each page holds rowsPerPage rows of two cells; fieldIdx walks the cells from
        // scrollOffset*2 and stops at the item count, so a short last row leaves the right column
        // empty.
        for (int row = 0; row < BaseScreen.rowsPerPage << 1; row++)
        {
            fieldIdx = (scrollOffset << 1) + row;
            if (fieldIdx >= itemCount)
            {
                break;
            }
            labelBaseline = Config.baseline + BaseScreen.barHeight * (row / 2 + 1);
            // Even cells go in the left column, right-aligned just before the middle. Odd cells go
            // in the right column, right-aligned at the edge, or timeWidth short of it from index
            // 18 to leave room for the bar.
            if (fieldIdx % 2 == 0)
            {
                colX = 0;
                align = clipRect.right / 2 - 1;
            }
            else if (fieldIdx >= 18)
            {
                colX = clipRect.right / 2;
                align = clipRect.right - timeWidth;
            }
            else
            {
                colX = clipRect.right / 2;
                align = clipRect.right;
            }
            g.setColor(Config.itemColor);
            if (!compactMode)
            {
                g.drawString(fieldLabels[fieldIdx], colX, labelBaseline, 20);
                cell.type = fieldKeys[fieldIdx];
            }
            else
            {
                g.drawString(compactLabels[fieldIdx], colX, labelBaseline, 20);
                cell.type = compactFieldKeys[fieldIdx];
            }
            cell.rawValue = session.getValue(cell.type);
            cell.draw(g, align, labelBaseline, 24);
            // In full mode only, divider lines are drawn at the top of the rows holding cells
            // 14–15, 16–17, 18–19 and 28–29.
            if (!compactMode && (fieldIdx == 15 || fieldIdx == 17 || fieldIdx == 19 || fieldIdx == 29))
            {
                int lineY = BaseScreen.barHeight * (row / 2 + 1);
                g.setColor(Config.dividerColor);
                g.drawLine(0, lineY, clipRect.right, lineY);
            }
            if (fieldIdx >= 18 && fieldIdx % 2 != 0)
            {
                // The bar is colored by Config.colorOf on the paired field (type - 1) against
                // subType. Its length scales rawValue against maxAmount into timeWidth-3 pixels,
                // in long to avoid int overflow: value 250, maxAmount 500 and timeWidth 36 give
                // 250*33/500 = 16 pixels.
                g.setColor(Config.colorOf(session.getValue((short)(cell.type - 1)), cell.subType));
                barLeft = clipRect.right - (int)((cell.rawValue * ((long)timeWidth - 3L)) / (long)maxAmount);
                g.fillRect(barLeft, BaseScreen.barHeight * (row / 2 + 1) + BaseScreen.barHeight / 3, clipRect.right - barLeft + 1, BaseScreen.barHeight / 3);
            }
        }

    }

    protected final void handleKey(int key) {
        int itemCount;
        int rowCount;
        int pageRows;
        int oldOffset;
        // Pages by whole screens of rows, and only when the rows exceed one page.
        if (key == Config.keyUp || key == Config.keyDown) {
            itemCount = getItemCount();
            rowCount = (itemCount + 1) / 2;
            pageRows = BaseScreen.rowsPerPage;
            if (rowCount > pageRows) {
                oldOffset = scrollOffset;
                // Down advances a page, wraps to 0 once past the end, and otherwise clamps so the
                // last page is full. With 19 rows and 8 per page the offsets run 0, 8, 11, 0.
                if (key != Config.keyUp) {
                    scrollOffset += pageRows;
                    if (scrollOffset >= rowCount) {
                        scrollOffset = 0;
                    } else if (scrollOffset + pageRows >= rowCount) {
                        scrollOffset = rowCount - pageRows;
                    }
                } else {
                    // Up goes back a page. Below zero it stops at 0 unless it was already there,
                    // in which case it wraps to the last full page; with 19 rows and 8 per page, 3
                    // goes to 0 and 0 goes to 11.
                    scrollOffset -= pageRows;
                    if (scrollOffset < 0) {
                        if (oldOffset > 0) {
                            scrollOffset = 0;
                        } else {
                            scrollOffset = rowCount - pageRows;
                        }
                    }
                }
                // The scroller and the repaint are touched only when the offset actually changed.
                if (oldOffset != scrollOffset) {
                    if (scrolling) {
                        scroller.setPosition(scrollOffset);
                    }
                    MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
                }
            }
        } else {
            super.handleKey(key);
        }
    }

    protected final void handleCommand(String command) {
        TickListPage tickListPage;
        KlineChartScreen klinePage;
        ChartScreen chartScreen;
        // Each command opens a new screen under this page's parent, not under this page, on the
        // same session; other commands go to the superclass.
        if (command.equals("01")) {
            tickListPage = new TickListPage(parent);
            tickListPage.setSession(session);
            MainCanvas.instance.setScreen(tickListPage);
        } else if (command.equals("02")) {
            klinePage = new KlineChartScreen(parent);
            klinePage.setSession(session);
            MainCanvas.instance.setScreen(klinePage);
        } else if (command.equals("05")) {
            chartScreen = new ChartScreen(parent);
            chartScreen.setSession(session);
            MainCanvas.instance.setScreen(chartScreen);
        } else {
            super.handleCommand(command);
        }
    }

    public final int getSoftKeyCode()
    {
        return 2;
    }

    protected final void onActivate()
    {
        int itemCount;

        super.onActivate();
        // The layout is recomputed from the session code on every activation, and scrolling
        // restarts at the top. The second updateScroll argument is the row count.
        compactMode = StockQuote.isIndexCode((long)session.code);
        scrollOffset = 0;
        awaitingData = true;
        updateSoftKeys();
        itemCount = getItemCount();
        int pageCount = (itemCount + 1) / 2;
        updateScroll(0, pageCount);
    }

    public final boolean loadState(DataInputStream in, HttpWorker worker)
    {
        try
        {
            int marketCode = in.readInt();
            // Replies for another code, or flagged as empty, are skipped but still return true. A
            // read failure is swallowed, leaving the fields read so far in place and awaitingData
            // unchanged.
            if (marketCode != session.code)
            {
                return true;
            }
            byte hasData = in.readByte();
            if (hasData == 0)
            {
                return true;
            }

            // Item count taken before the mode bits change, so a layout switch can be detected
            // below.
            int oldCount = getItemCount();
            byte mode = in.readByte();
            session.quoteTime = in.readInt();

            // Mode bits: 0x01 name and values[0] follow, 0x02 compact, 0x04 extended, 0x08 raises
            // one fetch of the message list (2301).
            if ((mode & 0x01) != 0)
            {
                session.name = Config.readString(in);
                Config.saveName(session.code, session.name);
                session.values[0] = in.readInt();
            }

            compactMode = (mode & 0x02) != 0;
            extendedMode = (mode & 0x04) != 0;
            if ((mode & 0x08) != 0)
            {
                worker.heartbeatMode = true;
            }

            // Full replies carry fields 1–26 in order and then six fields in a fixed,
            // non-sequential order. Compact replies carry fields 1–6 and 40, plus three shorts in
            // extended mode.
            if (!compactMode)
            {
                for (int i = 1; i < 27; i++)
                {
                    session.values[i] = in.readInt();
                }
                session.values[39] = in.readInt();   // \u5747\u4ef7
                session.values[27] = in.readInt();   // \u73b0\u624b
                session.values[29] = in.readInt();   // \u5185\u76d8
                session.values[50] = in.readInt();   // \u6362\u624b
                session.values[51] = in.readInt();   // 5\u65e5
                session.values[40] = in.readInt();   // \u91cf\u6bd4
            }
            else
            {
                for (int i = 1; i < 7; i++)
                {
                    session.values[i] = in.readInt();
                }
                session.values[40] = in.readInt();   // \u91cf\u6bd4
                if (extendedMode)
                {
                    session.values[97] = in.readShort();   // \u4e0a\u6da8
                    session.values[98] = in.readShort();   // \u5e73\u76d8
                    session.values[99] = in.readShort();   // \u4e0b\u8dcc
                }
            }
            // Field 41 is values[2] minus values[0], and field 42 is their ratio scaled by 10000
            // minus 10000, computed in long: 1050 against 1000 gives 50 and 500. Both are zeroed
            // unless both inputs are positive.
            if (session.values[2] > 0 && session.values[0] > 0)
            {
                session.values[41] = session.values[2] - session.values[0];
                session.values[42] = (int)(10000L * session.values[2] / session.values[0] - 10000L);
            }
            else
            {
                session.values[41] = 0;
                session.values[42] = 0;
            }

            int newCount = getItemCount();
            // After a layout switch the old offset may point past the new rows, so it is reset and
            // the scroller resized.
            if (newCount != oldCount)
            {
                if (scrollOffset >= (newCount + 1) / 2)
                {
                    scrollOffset = 0;
                }
                updateScroll(scrollOffset, (newCount + 1) / 2);
            }
            // Set only after a complete read, which lets saveState send real values.
            awaitingData = false;
        }
        catch (Exception e)
        {

        }

        return true;
    }

    public final void saveState(DataOutputStream out)
    {
        try
        {
            // Writes four ints, the 16 bytes getRequestSize reports: the code, values[0] or -1
            // while the name is unknown, then values[2] and values[5], or -1 twice until a reply
            // has been read.
            out.writeInt(session.code);
            if (session.name.length() == 0)
            {
                out.writeInt(-1);
            }
            else
            {
                out.writeInt(session.values[0]);
            }
            if (!awaitingData)
            {
                out.writeInt(session.values[2]);
                out.writeInt(session.values[5]);
            }
            else
            {
                out.writeInt(-1);
                out.writeInt(-1);
            }
        }
        catch (Exception e) { }
    }

    public final int getRequestSize()
    {
        return 16;
    }

    public final short getCommand()
    {
        return 0x69;
    }

    /**
     * Takes a row offset from the scroller and repaints only on a change.
     */
    protected final void onScroll(int offset)
    {
        if (scrollOffset != offset)
        {
            scrollOffset = offset;
            MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        }
    }

    protected final void onResume()
    {
        // Rebuilds six custom menu items, with the two soft keys at the ends and codes 1, 101, 104
        // and 106 between them, then recomputes their spacing.
        okLabel = "\u83dc";
        cancelLabel = "\u8fd4";
        customItems = new MenuItem2[6];
        customItems[0] = new MenuItem2(this, Config.keySoftLeft, "\u83dc");
        customItems[1] = new MenuItem2(this, 1, "\u952e");
        customItems[2] = new MenuItem2(this, 101, "\u64cd");
        customItems[3] = new MenuItem2(this, 104, "\u5373");
        customItems[4] = new MenuItem2(this, 106, "\u7ec6");
        customItems[5] = new MenuItem2(this, Config.keySoftRight, "\u8fd4");
        computeItemGap();
    }
}
