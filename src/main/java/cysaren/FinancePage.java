/*
 * Shows the current stock's financial summary as eight label/value rows, fetched from the server.
 * getCommand asks for 1403 while pending is false. loadState fills values from the reply for the
 * current stock code and sets pending, or on the error flag opens a message screen instead; either
 * way it stops the worker. drawContent shows a waiting line until pending is set, then draws the
 * rows from scrollOffset, each formatted by its index. onActivate clears values, pending and
 * scrollOffset so each activation asks again, and handleKey and onScroll move scrollOffset a page
 * at a time.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/*********************************************************************
财务: the current stock's financial summary, one label/value row each,
paged like PortfolioPage (popup 107 of the quote pages).

Exchange (main server, service kind 0, 12-byte PacketHeader, big-endian,
strings writeUTF/readUTF), asked once per stock:
  request 1403 (4 bytes):  int code
  reply 1404:  int code (must match, else ignored)
               byte flags
               0x80: String text (refusal or error) -> MessageScreen 101, stop
               else 0x01: String name, then
                 int  report date YYYYMMDD (报告期)
                 int  earnings per share, thousandths of a yuan (每股收益)
                 int  net assets per share, thousandths of a yuan (每股净资产)
                 int  return on equity, hundredths of a percent (净资产收益率)
                 long revenue, yuan (主营收入)
                 long net profit, yuan (净利润)
                 long total shares (总股本)
                 long tradable shares (流通股本)
               and the worker stops; without 0x01 nothing changes and it asks again.
*********************************************************************/
public final class FinancePage extends MenuScreen {

    /**
     * Parallel to values by index; the index also picks the formatting in drawContent, so the
     * order must match the reply's field order.
     */
    private String[] labels;
    private long[] values;
    /**
     * Index of the first row shown; kept between 0 and labels.length - rowsPerPage by handleKey.
     */
    private int scrollOffset;

    /**
     * With Config.fullMenu the custom soft-key menu is built at once through onResume; otherwise
     * only the OK label is set.
     */
    public FinancePage(BaseScreen parent) {
        super(parent);
        scrollOffset = 0;
        labels = new String[] { "报告期", "每股收益", "每股净资产", "净资产收益率", "主营收入",
                "净利润", "总股本", "流通股本" };
        values = new long[8];
        loading = true;
        if (Config.fullMenu) {
            onResume();
        } else {
            okLabel = "菜单";
        }
    }

    public final int getSoftKeyCode() {
        return 6;
    }

    public final short getCommand() {
        // Once pending is set, whether by data or by an error text, no further 1403 requests are
        // made until onActivate clears it.
        return (short) (pending ? 0 : 1403);
    }

    /**
     * Matches the single int that saveState writes.
     */
    public final int getRequestSize() {
        return 4;
    }

    public final void saveState(DataOutputStream stream) {
        try {
            enabled = false;
            stream.writeInt(session.code);
        } catch (Exception ex) {
        }
    }

    public final boolean loadState(DataInputStream stream, HttpWorker worker) {
        try {
            // A reply for any other stock code is ignored and changes no state.
            if (stream.readInt() != session.code) {
                return true;
            }
            byte flags = stream.readByte();
            // The error bit is tested first, so a reply carrying both bits shows the message and
            // no data is read.
            if ((flags & 0x80) != 0) {
                enabled = true;
                pendingText = Config.readText(stream);
                pending = true;
                worker.stopped = true;
                MainCanvas.instance.setScreen(new MessageScreen(parent, 101, pendingText));
            } else if ((flags & 0x1) != 0) {
                session.name = Config.readString(stream);
                Config.saveName(session.code, session.name);
                // The first four fields are ints (date, per-share values, return on equity), the
                // last four are longs; both loops follow the labels order.
                for (int i = 0; i < 4; i++) {
                    values[i] = stream.readInt();
                }
                for (int i = 4; i < 8; i++) {
                    values[i] = stream.readLong();
                }
                // Set only after all eight fields are read; if reading throws, pending stays false
                // and the worker is not stopped, so the page keeps showing the waiting text.
                pending = true;
                worker.stopped = true;
            }
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Clearing pending makes getCommand return 1403 again, so each activation fetches fresh data;
     * the scroll bar gets one position per label.
     */
    protected final void onActivate() {
        enabled = false;
        pending = false;
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
        scrollOffset = 0;
        updateSoftKeys();
        updateScroll(0, labels.length);
    }

    protected final void drawContent(Graphics g) {
        g.setFont(Config.font);
        // Without a known name, the title is drawn as a CellValue of type -2 built from the stock
        // code.
        if (session.name.length() != 0) {
            g.setColor(Config.titleColor);
            g.drawString(session.name + " 财务", BaseScreen.titleIconWidth, Config.baseline, 20);
        } else {
            CellValue cv = new CellValue();
            cv.market = session.code;
            cv.type = -2;
            cv.rawValue = session.code;
            cv.draw(g, BaseScreen.titleIconWidth, Config.baseline, 20);
        }
        if (!pending) {
            g.setColor(Config.textColor);
            g.drawString("正在下载数据, 请稍等...", 0, BaseScreen.barHeight, 20);
            return;
        }
        // Draws at most rowsPerPage rows; the first row's baseline sits one bar height below the
        // title.
        for (int i = 0; i < BaseScreen.rowsPerPage; i++) {
            int index = scrollOffset + i;
            if (index >= labels.length) {
                break;
            }
            int y = Config.baseline + BaseScreen.barHeight * (i + 1);
            g.setColor(Config.textColor);
            g.drawString(labels[index], 0, y, 20);

            long v = values[index];
            int color = Config.colorPlain;
            String str;
            if (index == 0) {
                // The date int is split as d / 10000, d % 10000 / 100 and d % 100, the last two
                // padded to two digits.
                int d = (int) v;
                str = d / 10000 + "-" + Config.padNumber(d % 10000 / 100, 2) + "-"
                        + Config.padNumber(d % 100, 2);
            } else if (index == 1 || index == 2) {
                color = Config.colorOf((int) v, 0);
                // Thousandths of a yuan: v = 1234 gives "1" + "." + padNumber(234, 3) + "元".
                str = decimal(v, 1000, 3) + "元";
            } else if (index == 3) {
                color = Config.colorOf((int) v, 0);
                // Hundredths of a percent: v = 1550 gives "15" + "." + padNumber(50, 2) + "%".
                str = decimal(v, 100, 2) + "%";
            } else if (index == 5) {
                color = v > 0 ? Config.upColor : (v < 0 ? Config.downColor : Config.colorPlain);
                str = Config.formatFixed(v, 0) + "元";
            } else {
                // Reached for indexes 4, 6 and 7: revenue gets 元, the two share counts get 股.
                color = Config.colorAccent;
                str = Config.formatFixed(v, 0) + (index == 4 ? "元" : "股");
            }
            // Anchor 24 is TOP | RIGHT, so each value is right-aligned at the clip's right edge.
            Config.drawText(g, str, clipRect.right, y, 24, color, 0);
        }
    }

    // v / scale with the given number of decimals; the sign is written apart so -5/1000 keeps it.
    private static String decimal(long v, int scale, int digits) {
        // Trace for v = -5, scale 1000, digits 3: sign "-", a = 5, a / scale = 0, fraction
        // padNumber(5, 3).
        String sign = v < 0 ? "-" : "";
        long a = v < 0 ? -v : v;
        return sign + (a / scale) + "." + Config.padNumber((int) (a % scale), digits);
    }

    /**
     * Pages by rowsPerPage with wrap-around. With 8 rows and 5 per page: down from 0 gives 5,
     * which is clamped to 3; down from 3 reaches 8 and wraps to 0. Up from 0 goes to 3, and up
     * from 3 goes to 0.
     */
    protected final void handleKey(int key) {
        if (key == Config.keyUp || key == Config.keyDown) {
            int size = labels.length;
            if (size <= BaseScreen.rowsPerPage) {
                return;
            }
            int old = scrollOffset;
            if (key == Config.keyUp) {
                scrollOffset -= BaseScreen.rowsPerPage;
                if (scrollOffset < 0) {
                    scrollOffset = old > 0 ? 0 : size - BaseScreen.rowsPerPage;
                }
            } else {
                scrollOffset += BaseScreen.rowsPerPage;
                if (scrollOffset >= size) {
                    scrollOffset = 0;
                } else if (scrollOffset + BaseScreen.rowsPerPage >= size) {
                    scrollOffset = size - BaseScreen.rowsPerPage;
                }
            }
            if (old != scrollOffset) {
                // The scroll bar is moved only while scrolling is set.
                if (scrolling) {
                    scroller.setPosition(scrollOffset);
                }
                MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            }
        } else {
            super.handleKey(key);
        }
    }

    /**
     * Called with the scroll bar's new position; repaints only when it actually changes.
     */
    protected final void onScroll(int index) {
        if (scrollOffset != index) {
            scrollOffset = index;
            MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        }
    }

    protected final void onResume() {
        okLabel = "菜";
        cancelLabel = "返";
        customItems = new MenuItem2[7];
        customItems[0] = new MenuItem2(this, Config.keySoftLeft, "菜");
        customItems[1] = new MenuItem2(this, 1, "键");
        customItems[2] = new MenuItem2(this, 101, "操");
        customItems[3] = new MenuItem2(this, 103, "行");
        customItems[4] = new MenuItem2(this, 104, "即");
        customItems[5] = new MenuItem2(this, 105, "K");
        customItems[6] = new MenuItem2(this, Config.keySoftRight, "返");
        // Computed after all seven items exist.
        computeItemGap();
    }
}
