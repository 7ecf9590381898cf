/*
 * Screen that requests recent trades for the session's code with command 601 and lists the latest
 * page as time, price and per-trade volume. saveState writes the 17-byte request, and loadState
 * appends up to 20 trades to records. loadState then trims records to one page plus one, turns
 * cumulative volumes into per-row volumes and sets the price column's x. drawContent shows the
 * last rowsPerPage rows. onActivate clears records and pending before a new request.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*********************************************************************
分时成交明细页面
*********************************************************************/
public final class TickListPage extends MenuScreen {
    /**
     * Each trade is a Bounds: left is the hhmmss time, top the price, right the cumulative volume,
     * bottom the volume since the previous row, and state a colour index.
     */
    private Vector records;
    /**
     * x at which each row's price is drawn.
     */
    private int columnX;

    public final int getSoftKeyCode() {
        return 5;
    }

    public final boolean loadState(DataInputStream stream, HttpWorker worker) {
        try {
            int code = stream.readInt();
            if (code == super.session.code) {
                byte flags = stream.readByte();
                // A zero first flag byte means no trades follow, but pending is still set.
                if (flags != 0) {
                    flags = stream.readByte();
                    if ((flags & 0x1) != 0) {
                        super.session.name = Config.readString(stream);
                        Config.saveName(super.session.code, super.session.name);
                        super.session.values[0] = stream.readInt();
                    }
                    if ((flags & 0x2) != 0) {
                        // Bit 0x2 sets the worker's heartbeatMode.
                        worker.heartbeatMode = true;
                    }

                    short count = stream.readShort();
                    // Counts outside 0..20 skip reading trades. Trimming and the volume pass still
                    // run on the records already held.
                    if (count >= 0 && count <= 20) {
                        Bounds item;
                        for (int i = 0; i < (int) count; i++) {
                            item = new Bounds(this);
                            item.left = stream.readInt(); // 时间(hhmmss)
                            item.top = stream.readInt(); // 成交价
                            item.right = stream.readInt(); // 累积成交量
                            item.state = stream.readByte(); // 颜色
                            this.records.addElement(item);
                        }
                    }
                }
                // pending is set only for a reply matching the session's code.
                this.pending = true;
            }
        } catch (Exception e) {
        }

        // 只保留最后一页多一条记录
        int i = this.records.size();
        // Keeps the last rowsPerPage + 1 rows: one screen plus one earlier row, whose cumulative
        // volume is the baseline for the first shown row. With rowsPerPage 8 and 20 rows, 11 are
        // removed.
        for (int j = 0; j < i - BaseScreen.rowsPerPage - 1; j++) {
            this.records.removeElementAt(0);
        }
        Bounds item;
        int maxVolume = 0;
        int previous = 0;
        int j = this.records.size();
        for (i = 0; i < j; i++) {
            item = (Bounds) this.records.elementAt(i);
            // bottom is this row's cumulative volume minus the previous row's. The first kept row
            // has no predecessor, so it is left out of maxVolume. Cumulative 1000, 1200 and 1500
            // give 1000, 200 and 300, with maxVolume 300.
            item.bottom = item.right - previous;
            if (i > 0 && maxVolume < (int) item.bottom) {
                maxVolume = item.bottom;
            }
            previous = item.right;
            if (i == j - 1) {
                // The last cumulative volume goes to values[5], which saveState sends back with
                // the next request.
                super.session.values[5] = item.right;
            }
        }

        // 计算成交量的起始横坐标
        int timeWidth = Config.font.stringWidth("15:00:00");
        int priceWidth = Config.font.stringWidth(StockQuote.formatValue(
                super.session.getValue((short) 0), super.session.code));
        int volumeWidth = Config.font.stringWidth(StockQuote.formatVolume(
                maxVolume, super.session.code)) + 10;
        // Places prices midway between the time text and the volume column. With width 176, time
        // 48, price 30 and volume 40 this gives (176 + 48 + 30 - 40) / 2 = 107.
        this.columnX = (BaseScreen.screenWidth + timeWidth + priceWidth - volumeWidth) / 2;
        return true;
    }

    protected final void handleCommand(String command) {
        if (command.equals("05")) {
            // 实时曲线
            ChartScreen chart = new ChartScreen(super.parent);
            chart.setSession(super.session);
            MainCanvas.instance.setScreen(chart);
            return;
        }
        super.handleCommand(command);
    }

    /**
     * 4 bytes of code, 1 of page size and three 4-byte ints, as saveState writes them.
     */
    public final int getRequestSize() {
        return 17;
    }

    public final short getCommand() {
        return 601;
    }

    protected final void drawContent(Graphics g) {
        g.setFont(Config.font);

        CellValue cv = new CellValue();
        cv.market = super.session.code;
        cv.subType = (int) super.session.getValue((short) 0);

        if (super.session.name.length() != 0) {
            // 标题 = 股票名称
            g.setColor(Config.titleColor);
            g.drawString(super.session.name, BaseScreen.titleIconWidth,
                    Config.baseline, 20);
        } else {
            // 标题 = 股票代码
            cv.type = -2;
            cv.rawValue = super.session.code;
            cv.draw(g, BaseScreen.titleIconWidth, Config.baseline, 20);
        }

        g.setColor(Config.textColor);
        int count = this.records.size();
        // Until a reply arrives, only the waiting text is shown.
        if (!this.pending) {
            g.drawString("正在下载数据, 请稍等...", 0, BaseScreen.barHeight, 20);
            return;
        }
        if (count == 0) {
            g.drawString("没有相关信息!", 0, BaseScreen.barHeight, 20);
            return;
        }

        // Only the last rowsPerPage rows are drawn. The extra earlier row kept by loadState only
        // supplies the baseline volume.
        int start = count - BaseScreen.rowsPerPage;
        if (start < 0) {
            start = 0;
        }
        String str;
        int top;
        Bounds item;
        for (int i = start; i < count; i++) {
            top = Config.baseline + BaseScreen.barHeight * (i - start + 1);
            item = (Bounds) this.records.elementAt(i);

            // 时间
            g.setColor(Config.textColor);
            // left is hhmmss: 93005 becomes 09:30:05.
            str = Config.padNumber(item.left / 10000, 2) + ':'
                    + Config.padNumber(item.left % 10000 / 100, 2) + ':'
                    + Config.padNumber(item.left % 100, 2);
            g.drawString(str, 0, top, 20);

            // 画出价格
            cv.type = 2;
            cv.rawValue = item.top;
            cv.draw(g, this.columnX, top, 24);

            // 最后标上成交量
            cv.type = -8;
            // Volumes are drawn at the screen's right edge in the colour given by the trade's
            // state byte.
            cv.rawValue = item.bottom;
            cv.colorIndex = item.state;
            cv.draw(g, BaseScreen.screenWidth, top, 24);
        }

    }

    protected final void onActivate() {
        super.pending = false;
        // Records and pending are cleared together, so the waiting text shows until the next
        // reply.
        this.records.removeAllElements();
        updateSoftKeys();

        // 计算成交量的起始横坐标
        int timeWidth = Config.font.stringWidth("15:00:00");
        int priceWidth = Config.font.stringWidth(StockQuote.formatValue(
                super.session.getValue((short) 0), super.session.code));
        // Sized for a zero volume with no margin. loadState recomputes the width from the largest
        // volume plus 10.
        int volumeWidth = Config.font.stringWidth(StockQuote.formatVolume(0,
                super.session.code));
        this.columnX = (BaseScreen.screenWidth + timeWidth + priceWidth - volumeWidth) / 2;
    }

    public final void saveState(DataOutputStream stream) {
        try {
            stream.writeInt(super.session.code);
            // The page size is sent as one byte.
            stream.writeByte((byte) BaseScreen.rowsPerPage);
            // Without a name, -1 is sent in place of values[0].
            if (super.session.name.length() == 0) {
                stream.writeInt(-1);
            } else {
                stream.writeInt((int) super.session.values[0]);
            }

            // Before the first reply both trailing ints are -1. After it they are values[2] and
            // values[5], the last cumulative volume.
            if (super.pending) {
                stream.writeInt((int) super.session.values[2]);
                stream.writeInt((int) super.session.values[5]);
            } else {
                stream.writeInt(-1);
                stream.writeInt(-1);
            }
        } catch (Exception e) {
        }
    }

    protected final void onResume() {
        super.okLabel = "菜";
        super.cancelLabel = "返";
        super.customItems = new MenuItem2[7];
        super.customItems[0] = new MenuItem2(this, Config.keySoftLeft, "菜");
        super.customItems[1] = new MenuItem2(this, 1, "键");
        super.customItems[2] = new MenuItem2(this, 101, "操");
        super.customItems[3] = new MenuItem2(this, 103, "行");
        super.customItems[4] = new MenuItem2(this, 104, "即");
        super.customItems[5] = new MenuItem2(this, 105, "K");
        super.customItems[6] = new MenuItem2(this, Config.keySoftRight, "返");
        computeItemGap();
    }

    public TickListPage(BaseScreen parent) {
        super(parent);
        records = new Vector();
        columnX = 0;

        // With Config.fullMenu the seven-entry soft-key menu is built at once. Otherwise only the
        // ok label is set.
        super.loading = true;
        if (Config.fullMenu) {
            onResume();
        } else {
            super.okLabel = "菜单";
        }
    }
}
