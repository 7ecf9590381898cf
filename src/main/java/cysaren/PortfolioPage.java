/*
 * Screen that requests a holdings summary for the session's code with command 1401 and shows eight
 * labelled numbers, a page of rows at a time. saveState writes the code for the request. loadState
 * drops replies for another code and otherwise either stores the eight values and marks the page
 * pending, or, when the reply's 0x80 flag bit is set, shows its text in a message screen. Once
 * pending, getCommand returns 0. The typed commands "01", "02" and "05" open tick-list, K-line and
 * live-chart screens for the same session.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/*********************************************************************
资产管理
*********************************************************************/
public final class PortfolioPage extends MenuScreen {

    public final int getSoftKeyCode() {
        return 10;
    }

    /**
     * Up and down page through the rows one screen (rowsPerPage rows) at a time, wrapping at
     * both ends. The last page is aligned to end on the last row, so pages may overlap. With 8
     * rows and 5 per screen, down goes 0 → 3 → 0, and up from 0 goes to 3.
     */
    protected final void handleKey(int key) {
        if (key == Config.keyUp || key == Config.keyDown) {
            int size = this.labels.length;
            // With one page of rows or fewer there is nothing to scroll.
            if (size <= BaseScreen.rowsPerPage) {
                return;
            }
            // delta keeps the old offset. Up from a middle page therefore stops at 0 before
            // wrapping (3 goes to 0, then 0 goes to 3), and the repaint below happens only on a
            // real change.
            int delta = this.scrollOffset;
            if (key == Config.keyUp) {
                this.scrollOffset = this.scrollOffset - BaseScreen.rowsPerPage;
                if (this.scrollOffset < 0) {
                    if (delta > 0) {
                        this.scrollOffset = 0;
                    } else {
                        // 前一页
                        this.scrollOffset = size - BaseScreen.rowsPerPage;
                    }
                }
            } else {
                this.scrollOffset = this.scrollOffset + BaseScreen.rowsPerPage;
                if (this.scrollOffset >= size) {
                    this.scrollOffset = 0;
                } else if (this.scrollOffset + BaseScreen.rowsPerPage >= size) {
                    // 后一页
                    this.scrollOffset = size - BaseScreen.rowsPerPage;
                }
            }
            if (delta != this.scrollOffset) {
                // The scroll bar is moved only when one is in use.
                if (super.scrolling) {
                    super.scroller.setPosition(this.scrollOffset);
                }
                // 重绘
                MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            }
        } else {
            super.handleKey(key);
        }
    }

    public final boolean loadState(DataInputStream stream, HttpWorker worker) {
        try {
            // Every path returns true, including a read failure partway through, which leaves the
            // values read so far in place.
            int code = stream.readInt();
            if (code != super.session.code) {
                return true;
            }
            byte flags = stream.readByte();
            // With bit 0x80 clear, bit 0x1 says a record follows: a name, four longs, two ints and
            // two shorts, stored in values[0..7] in row order. Without bit 0x1 nothing changes.
            if ((flags & 0x80) == 0) {
                if ((flags & 0x1) != 0) {
                    super.session.name = Config.readString(stream);
                    Config.saveName(super.session.code, super.session.name);
                    this.values[0] = stream.readLong();
                    this.values[1] = stream.readLong();
                    this.values[2] = stream.readLong();
                    this.values[3] = stream.readLong();
                    this.values[4] = (long)stream.readInt();
                    this.values[5] = (long)stream.readInt();
                    this.values[6] = (long)stream.readShort();
                    this.values[7] = (long)stream.readShort();
                    // pending makes getCommand return 0, and the worker's stopped flag is set once
                    // the data is in.
                    super.pending = true;
                    worker.stopped = true;
                }
                return true;
            }

            // Bit 0x80 means the reply carries text instead of values. The text is kept in
            // pendingText and shown in a MessageScreen opened on the parent.
            super.enabled = true;
            super.pendingText = Config.readText(stream);
            super.pending = true;
            worker.stopped = true;
            MainCanvas.instance.setScreen(new MessageScreen(super.parent, 101, super.pendingText));
        } catch (Exception ex) {
        }
        return true;
    }

    protected final void handleCommand(String command) {
        if (command.equals("01")) {
            // 分时成交明细
            TickListPage ticklist = new TickListPage(super.parent);
            ticklist.setSession(super.session);
            MainCanvas.instance.setScreen(ticklist);
            return;
        }
        if (command.equals("02")) {
            // k线图表
            KlineChartScreen kline = new KlineChartScreen(super.parent);
            kline.setSession(super.session);
            MainCanvas.instance.setScreen(kline);
            return;
        }

        if (command.equals("05")) {
            // 实时曲线
            ChartScreen chart = new ChartScreen(super.parent);
            chart.setSession(super.session);
            MainCanvas.instance.setScreen(chart);
            return;
        }
        // Any other command goes to MenuScreen's handling.
        super.handleCommand(command);
    }

    public final short getCommand() {
        if (super.pending) {
            return 0;
        }
        return 1401;
    }

    public final int getRequestSize() {
        // Matches saveState, which writes exactly one 4-byte int.
        return 4;
    }

    protected final void drawContent(Graphics g) {
        int size = this.labels.length;

        // cv is used only to draw the code as the title while the name is still empty.
        CellValue cv = new CellValue();
        cv.market = super.session.code;
        cv.subType = (int) super.session.values[0];

        g.setFont(Config.font);

        // 标题
        if (super.session.name.length() != 0) {
            // 标题 = 股票名称
            g.setColor(Config.titleColor);
            g.drawString(super.session.name + " 道破天机", BaseScreen.titleIconWidth,
                    Config.baseline, 20);
        } else {
            // 标题 = 股票代码
            cv.type = -2;
            cv.rawValue = super.session.code;
            cv.draw(g, BaseScreen.titleIconWidth, Config.baseline, 20);
        }

        g.setColor(Config.titleColor);

        // 正文内容
        String str = "";
        int color = 0;
        // Draws up to rowsPerPage rows from scrollOffset, one bar height apart below the title.
        // Each row has its label at x 0 and its value drawn at clipRect.right in a colour chosen
        // per row.
        for (int i = 0; i < BaseScreen.rowsPerPage; i++) {
            int index = this.scrollOffset + i;

            if (index >= size) {
                break;
            }

            int y = Config.baseline + BaseScreen.barHeight * (i + 1);

            // 标签
            g.setColor(Config.textColor);
            g.drawString(this.labels[index], 0, y, 20);

            if (index == 0) {
                // 持股市值
                color = Config.colorPlain;
                str = Config.formatFixed(this.values[index], 0);
                str += "元";
            } else if (index == 2) {
                // 持股数量
                color = Config.colorAccent;
                str = Config.formatFixed(this.values[index], 0);
                str += "股";
            } else if (index == 1 || index == 3) {
                // 金额增量/股票增量
                if (this.values[index] >= 0) {
                    color = Config.upColor;
                } else {
                    color = Config.downColor;
                }
                str = Config.formatFixed(this.values[index], 0);
                if (index == 1) {
                    str += "元";
                } else {
                    str += "股";
                }
            } else if (index == 4) {
                // 小数点在两个0前
                color = Config.colorPlain;
                str = String.valueOf(this.values[index] / 100L) + '.'
                        + Config.padNumber((int) (this.values[index] % 100L), 2);
                str += "%";
            } else if (index == 5) {
                // 小数点在两个0前
                int ratio = (int) this.values[index];
                // Ratios below -10000 are not drawn as a percentage. "<新增>" is shown for them when
                // shares are held (values[2] > 0), and nothing otherwise.
                if (ratio < -10000) {
                    str = "";
                    if (this.values[2] > 0L) {
                        color = Config.upColor;
                        str = "<新增>";
                    }
                } else {
                    color = Config.colorOf(ratio, 0);

                    // Negative ratios are formatted from their magnitude so the sign appears once:
                    // -1234 gives -12.34%.
                    if (ratio >= 0) {
                        // 正数
                        str = String.valueOf(ratio / 100) + '.'
                                + Config.padNumber(ratio % 100, 2);
                        str += "%";
                    } else {
                        str = '-' + String.valueOf(-ratio / 100) + '.'
                                + Config.padNumber(-ratio % 100, 2);
                        str += "%";
                    }
                }
            } else if (index == 6) {
                // 持有基金数
                color = Config.colorAccent;
                str = String.valueOf(this.values[index]);
            } else {
                // Only index 7 reaches here, since there are eight labels. It prints as a whole
                // number coloured by Config.colorOf against 0.
                color = Config.colorOf((int) this.values[index], 0);
                str = String.valueOf((int) this.values[index]);
            }

            Config.drawText(g, str, clipRect.right, y, 24, color, 0);
        }

    }

    /**
     * Sets the first shown row and repaints the whole screen. Passing the current offset does
     * nothing.
     */
    protected final void onScroll(int index) {
        if (this.scrollOffset == index) {
            return;
        }
        this.scrollOffset = index;

        MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    }

    protected final void onActivate() {
        // Clearing pending lets getCommand return 1401 again, so fresh data is requested.
        super.enabled = false;
        super.pending = false;

        int size = this.labels.length;
        // Only the eight labelled slots are zeroed. values has eleven.
        for (int i = 0; i < size; i++) {
            this.values[i] = 0;
        }

        this.scrollOffset = 0;
        updateSoftKeys();
        updateScroll(0, size);
    }

    /**
     * Builds seven soft-key entries, with the left and right soft keys at the two ends.
     * computeItemGap is called once the array is filled.
     */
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

    public final void saveState(DataOutputStream stream) {
        try {
            // enabled is cleared each time a request is written.
            super.enabled = false;
            stream.writeInt(super.session.code);
        } catch (Exception ex) {
        }
    }

    public PortfolioPage(BaseScreen parent) {
        super(parent);
        this.scrollOffset = 0;
        this.labels = new String[] { "持股市值", "增量资金", "持股数量", "持股增减", "占流通股",
                "持筹增减", "持有基金", "基金增减" };
        this.values = new long[11];

        // With Config.fullMenu the seven-entry soft-key menu is built at once. Otherwise only the
        // ok label is set.
        super.loading = true;
        if (Config.fullMenu) {
            onResume();
        } else {
            super.okLabel = "菜单";
        }
    }

    /**
     * The label count (8) bounds paging, drawing and onActivate's clearing. values is indexed by
     * row.
     */
    private String[] labels;
    private long values[];
    /**
     * Index of the first row shown, kept within 0..labels.length - rowsPerPage by handleKey.
     */
    private int scrollOffset;
}
