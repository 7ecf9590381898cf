/*
 * Shows a paged, numbered list menu and turns each selection into either another menu or a new
 * screen. loadMenu fills the entry list and title for a numeric menu code, and configureMenu
 * builds the options popup for it. Choosing an entry forms an item id as menuCode * 100 plus the
 * entry id, or its 1-based position when the id is 0. openItem dispatches on that id and falls
 * back to loadMenu when no screen matches. Because sub-menu codes nest this way, restoreSelection
 * can go back up by dividing by 100. Key presses, numeric commands, scroller callbacks and taps
 * all change selectedIndex and then reuse the fire-key path.
 */
package cysaren;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 主菜单
 */
public final class MainMenu extends BaseScreen
{
    private int mode;

    /** 下一个屏幕的动作编号 */
    private int target;

    /** 菜单编号 */
    private int menuCode;

    /** 菜单标题 */
    private String title;

    /** 菜单条目 */
    private Vector entries;

    /** 当前选中索引 */
    private int selectedIndex;

    /** 菜单项最大宽度 */
    private int maxWidth;

    /** 精品资讯栏目类型列表 */
    private short[] marketCodes;

    /** 精品资讯栏目名称列表 */
    private String[] marketNames;

    /** 牛博士课堂栏目类型列表 */
    private short[] tutorialCodes;

    /** 牛博士课堂栏目名称列表 */
    private String[] tutorialNames;

    /** 基金与理财栏目类型列表 */
    private short[] financeCodes;

    /** 基金与理财栏目名称列表 */
    private String[] financeNames;

    /**
     * 构造函数
     */
    public MainMenu(BaseScreen parent)
    {
        super(null);

        // Starts on the first entry with no jump target; title and entries stay unset or empty
        // until loadMenu runs, so loadMenu must be called before the first draw.
        selectedIndex = 0;
        mode = 0;
        target = 0;
        maxWidth = 0;

        // 初始化精品资讯栏目
        marketCodes = new short[] { 315, 301, 302, 303, 304, 305, 306, 307, 308, 309 };
        // Codes and names are parallel arrays read at the same index by openItem: index 0 is
        // reached as item 10601, so both arrays must keep the same length and order.
        marketNames = new String[] { "主力资金", "今日要闻", "交易提示", "发行上市", "名家点金", "跑马场", "板块监控", "业绩预测", "行业研究", "数据统计" };

        // 初始化牛博士课堂栏目
        tutorialCodes = new short[] { 316, 317, 318, 319, 320 };
        // Read at index itemId - 11501, so the five entries of menu 115 map to items 11501..11505.
        tutorialNames = new String[] { "新手入门", "中级培训", "高级提升", "功能推荐", "博士答疑" };

        // 初始化基金与理财栏目
        financeCodes = new short[] { 310, 311, 312, 313, 314 };
        // Read at index itemId - 1061102, because position 1 of menu 10611 is taken by 开放基金净值
        // (item 1061101).
        financeNames = new String[] { "外围股指", "黄金外汇石油", "开放基金发行", "基金评级研究", "理财产品信息" };

        // 初始化图标数组
        String[] icons = new String[] {
            "wdzx.png", "dpfx.png", "zdpm.png", "bkjc.png",
            "gszb.png", "jpzx.png", "nbskt.png", "tjhy.png",
            "wtjy.png", "zjll.png", "cpjl.png", "xtgn.png"
        };

        // 初始化标志
        scroller.fixedRange = true;

        // 初始化条目列表
        entries = new Vector();

        // 初始化加载状态
        loading = false;

        // 设置按钮文本
        okLabel = "选择";
        // loadMenu resets both labels on each menu change, and the top menu then overrides the
        // cancel label.
        cancelLabel = "返回";
    }

    /**
     * 重新布局屏幕
     */
    public final void relayout()
    {
        // Only delegates; the menu-specific layout work happens in configureMenu, which calls
        // super.relayout itself.
        super.relayout();
    }

    /**
     * 绘制内容
     */
    protected final void drawContent(Graphics g)
    {
        // 绘制标题
        g.setColor(Config.highlightColor);
        // Centres the title across the full screen width; title must already be set by loadMenu.
        int titleX = (screenWidth - Config.font.stringWidth(title)) / 2;
        g.drawString(title, titleX, Config.baseline, Graphics.TOP | Graphics.LEFT);

        // 绘制菜单项
        int entryCount = entries.size();
        // The page holding the selection starts at a multiple of rowsPerPage: with 5 rows and
        // index 7, the page starts at 5.
        // onPointerReleased uses the same formula, so both must change together.
        int pageStart = selectedIndex / rowsPerPage * rowsPerPage;
        // Centres a block maxWidth wide inside the clip area and then shifts right by the width of
        // ". ", so numbers can sit right-aligned at textX while labels start there left-aligned.
        int textX = (clipRect.right - maxWidth) / 2 + Config.font.stringWidth(". ");
        // Width is measured with the largest number the list can show, e.g. 12 entries gives "12.
        // ", so the arrow clears every row's number.
        int numberWidth = Config.font.stringWidth(String.valueOf(entryCount) + ". ");
        // The selection arrow is right-aligned 2 pixels left of that widest number column.
        int arrowX = textX - numberWidth - 2;

        for (int i = 0; i < rowsPerPage; i++)
        {
            int itemIndex = pageStart + i;
            // The last page can be short, so drawing stops at the end of the list.
            if (itemIndex >= entryCount) break;

            // Row i is drawn one bar lower than its index because the first bar holds the title;
            // onPointerReleased subtracts 1 for the same reason.
            int itemY = barHeight * (i + 1) + Config.baseline + 1;

            // 绘制选中标记
            if (selectedIndex == itemIndex)
            {
                g.setColor(Config.highlightColor);
                // The colour chosen here stays in effect for the number and label drawn below, so
                // the selected row is fully highlighted.
                g.drawString("→", arrowX, itemY, Graphics.TOP | Graphics.RIGHT);
            }
            else
            {
                g.setColor(Config.normalColor);
            }

            // 绘制编号
            String number = String.valueOf(itemIndex + 1) + ". ";
            g.drawString(number, textX, itemY, Graphics.TOP | Graphics.RIGHT);

            // 绘制标签
            ListEntry entry = (ListEntry)entries.elementAt(itemIndex);
            g.drawString(entry.label, textX, itemY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 处理按键
     */
    protected final void handleKey(int keycode)
    {
        // 方向键上下
        if (keycode == Config.keyUp || keycode == Config.keyDown)
        {
            int count = entries.size();
            // With zero or one entry, up and down do nothing, not even the marquee colour update.
            if (count > 1)
            {
                int oldIndex = selectedIndex;

                // 上键
                if (keycode == Config.keyUp)
                {
                    selectedIndex--;
                    if (selectedIndex < 0)
                    {
                        // Wraps around: up from the first entry goes to the last, and down from
                        // the last goes back to the first.
                        selectedIndex = count - 1;
                    }
                }
                else // 下键
                {
                    selectedIndex++;
                    if (selectedIndex >= count)
                    {
                        selectedIndex = 0;
                    }
                }

                // 如果选项改变
                if (oldIndex != selectedIndex)
                {
                    if (scrolling)
                    {
                        // Keeps the scroller in step when the list is longer than a page.
                        scroller.setPosition(selectedIndex);
                    }
                    MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
                }

                // 更新高亮颜色
                if (selectedIndex == 10 && menuCode == 1)
                {
                    // Index 10 of the top menu is 操盘精灵, the only case that switches the shared
                    // marquee colour to the highlight colour.
                    BaseScreen.marqueeColor = Config.highlightColor;
                }
                else
                {
                    BaseScreen.marqueeColor = Config.normalColor;
                }
            }
            return;
        }
        // 选项键
        else if (keycode == Config.keySoftLeft || keycode == 42)
        {
            // 特殊菜单项直接调用选择
            if (menuCode == 1 || menuCode == 10704 || menuCode == 1070402)
            {
                // These three menus get no popup from configureMenu, so the left soft key (or key
                // 42) acts as confirm.
                handleKey(Config.keyFire);
                return;
            }
            // 显示弹出菜单
            else if (popupMenu != null)
            {
                // The popup holds the 选择 and 帮助 items that configureMenu built for the current
                // selection.
                popupMenu.setVisible(true);
                MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
                return;
            }
            return;
        }
        // 确认键
        else if (keycode == Config.defaultKeyFire || keycode == Config.keyFire)
        {
            // Item ids nest under the menu code, e.g. 板块监测 in menu 1 has id 9 and opens 109.
            ListEntry entry = (ListEntry)entries.elementAt(selectedIndex);

            // 根据ID打开对应项
            if (entry.id <= 0)
            {
                // Entries added without an id use their 1-based position, e.g. index 2 in menu 115
                // gives 11503 (高级提升, code 318).
                int itemId = menuCode * 100 + selectedIndex + 1;
                openItem(itemId);
            }
            else
            {
                int itemId = menuCode * 100 + entry.id;
                openItem(itemId);
            }
            return;
        }
        // 软键
        else if (keycode == Config.softLeftKey || keycode == Config.keySoftRight || keycode == 35)
        {
            // 顶层菜单按右软键时弹出确认界面
            if (menuCode < 100 && (keycode == Config.keySoftRight || keycode == 35))
            {
                // Among the menu codes loadMenu handles, only the top menu 1 is below 100, so only
                // there does the right soft key or key 35 open a confirm screen instead of going
                // up.
                ConfirmScreen confirm = new ConfirmScreen(this, 1);
                MainCanvas.instance.setScreen(confirm);
                return;
            }

            // 恢复上一级菜单
            restoreSelection();
            // Rebuilds the popup for the parent menu that restoreSelection just reloaded, using
            // its restored selection.
            configureMenu(menuCode);
            MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            return;
        }

        // 其他按键交给父类处理
        super.handleKey(keycode);
    }

    /**
     * 加载菜单项
     */
    protected final boolean loadMenu(int menuId)
    {
        // Every load starts at the first entry and default labels; restoreSelection moves the
        // selection afterwards if it needs to.
        menuCode = menuId;
        entries.removeAllElements();
        selectedIndex = 0;
        okLabel = "选择";
        cancelLabel = "返回";

        // 主菜单
        if (menuCode == 1)
        {
            title = "操 盘 手";
            addEntry("我的自选", 1);
            addEntry("大盘分析", 3);
            addEntry("涨跌排名", 4);
            addEntry("板块监测", 9);
            addEntry("股市直播", 10);
            addEntry("精品资讯", 6);
            addEntry("牛博士", 15);
            addEntry("推荐好友", 13);
            addEntry("委托交易", 12);
            addEntry("最近浏览", 5);
            addEntry("操盘精灵", 14);
            addEntry("系统功能", 7);
            // The top menu shows 退出 because going back from it opens the confirm screen instead of
            // a parent menu.
            cancelLabel = "退出";
        }
        // 排名菜单
        else if (menuCode == 104)
        {
            title = "涨跌排名";
            addEntry("沪深Ａ股(60)", 1);
            addEntry("上证Ａ股(61)", 2);
            addEntry("上证Ｂ股(62)", 3);
            addEntry("深证Ａ股(63)", 4);
            addEntry("深证Ｂ股(64)", 5);
            addEntry("中小板(69)", 10);
            addEntry("权证(610)", 11);
            addEntry("上证基金(65)", 6);
            addEntry("深证基金(66)", 7);
            addEntry("上证债券(67)", 8);
            addEntry("深证债券(68)", 9);
            // configureMenu runs after the entries exist, because it reads the entry at
            // selectedIndex to build the popup ids.
            configureMenu(menuCode);
        }
        // 教程菜单
        else if (menuCode == 115)
        {
            title = "牛博士课堂";
            int count = tutorialNames.length;
            for (int i = 0; i < count; i++)
            {
                // Tutorial entries carry id 0, so they are opened by position as 11501..11505.
                addEntry(tutorialNames[i]);
            }
            configureMenu(menuCode);
        }
        // 精品资讯菜单
        else if (menuCode == 106)
        {
            title = "精品资讯";
            int count = marketNames.length;
            for (int i = 0; i < count; i++)
            {
                addEntry(marketNames[i]);
            }
            // Id 11 lets the fund entry open sub-menu 10611, one past the ten positional entries
            // 10601..10610.
            addEntry("基金与理财", 11);
            configureMenu(menuCode);
        }
        // 系统功能菜单
        else if (menuCode == 107)
        {
            title = "系统功能";
            addEntry("用户登录", 1);
            addEntry("用户注册", 2);
            addEntry("查询密码", 15);
            addEntry("修改密码", 14);
            addEntry("查询到期日", 10);
            if (!Config.functionKeysDisabled)
            {
                // Entries here have fixed ids, so leaving this one out shifts positions but not
                // the item ids the others open.
                addEntry("设置功能键", 9);
            }
            addEntry("软件升级", 3);
            addEntry("软件缴费", 4);
            addEntry("用户协议", 5);
            // Id 716 gives item 107 * 100 + 716 = 11416; openItem then sees entryId 716 and shows
            // help message index 116.
            addEntry("快捷键说明", 716);
            addEntry("设置字体", 7);
            addEntry("网络设置", 11);
            addEntry("关于", 13);
            configureMenu(menuCode);
        }
        // 软件缴费菜单
        else if (menuCode == 10704)
        {
            title = "软件缴费";
            int count = Config.paymentItems.length;
            for (int i = 0; i < count; i++)
            {
                // Payment entries have id 0, so position 2 gives 1070402, which loads the 年卡缴费
                // sub-menu, and position 6 gives 1070406.
                addEntry(Config.paymentItems[i]);
            }
        }
        // 年卡缴费菜单
        else if (menuCode == 1070402)
        {
            title = "年卡缴费";
            // These open 107040201 (card top-up page) and 107040202 (message target 202).
            addEntry("年卡充值");
            addEntry("购买年卡");
        }
        // 板块监测菜单
        else if (menuCode == 109)
        {
            title = "板块监测";
            addEntry("概念板块", 15);
            addEntry("行业板块", 16);
            addEntry("地区板块", 17);
            configureMenu(menuCode);
        }
        // 基金理财菜单
        else if (menuCode == 10611)
        {
            title = "基金与理财";
            // Placed first so it opens 1061101 as a stock list of type 17, which pushes the
            // finance names to 1061102 onward.
            addEntry("开放基金净值");
            int count = financeNames.length;
            for (int i = 0; i < count; i++)
            {
                addEntry(financeNames[i]);
            }
            configureMenu(menuCode);
        }
        // 委托交易菜单
        else if (menuCode == 112)
        {
            title = "委托交易";
            addEntry("电话委托", 1);
            addEntry("网页委托", 2);
            configureMenu(menuCode);
        }

        // 计算最大宽度
        maxWidth = 0;
        int count = entries.size();
        if (count > 0)
        {
            for (int i = 0; i < count; i++)
            {
                ListEntry entry = (ListEntry)entries.elementAt(i);
                int width = Config.font.stringWidth(entry.label);
                if (maxWidth < width)
                {
                    maxWidth = width;
                }
            }

            // 更新滚动
            updateScroll(selectedIndex, count);
            return true;
        }
        else
        {
            // 没有菜单项
            BaseScreen.showAlert("正在开发！", this, 100);
            restoreSelection();
            // false tells openItem not to repaint, since restoreSelection has already repainted
            // the parent.
            return false;
        }
    }

    /**
     * 配置菜单
     */
    private void configureMenu(int menuId)
    {
        // 特殊菜单不需要帮助项
        if (menuCode == 1 || menuCode == 10704 || menuCode == 1070402)
        {
            // Clearing and hiding the popup makes the left soft key behave as confirm in handleKey
            // for these menus.
            okLabel = "选择";

            if (popupMenu != null && popupMenu.items != null)
            {
                popupMenu.items.removeAllElements();
                popupMenu.setVisible(false);
            }

            super.relayout();
            return;
        }

        // 查找对应的帮助项
        int helpId = -1;
        if (menuId == 104)
        {
            // Each call passes menuCode, so menuId and menuCode are equal here; a menu not listed
            // keeps helpId -1 and gets no popup rebuild.
            helpId = 702;
        }
        else if (menuCode == 106)
        {
            helpId = 705;
        }
        else if (menuCode == 107)
        {
            helpId = 711;
        }
        else if (menuCode == 109)
        {
            helpId = 703;
        }
        else if (menuCode == 10611)
        {
            helpId = 706;
        }
        else if (menuCode == 112)
        {
            helpId = 708;
        }
        else if (menuCode == 115)
        {
            helpId = 722;
        }

        // 获取选中项ID
        int selectedId = -1;
        if (entries != null && entries.size() > 0)
        {
            // Uses the same id rule as the fire key, so the popup's 选择 item carries exactly the id
            // that confirming would open.
            ListEntry entry = (ListEntry)entries.elementAt(selectedIndex);
            if (entry.id > 0)
            {
                selectedId = menuCode * 100 + entry.id;
            }
            else
            {
                selectedId = menuCode * 100 + selectedIndex + 1;
            }
        }

        // 设置选项和帮助
        if (helpId >= 0 && selectedId >= 0)
        {
            // The left soft key now opens a popup instead of confirming directly.
            okLabel = "选项";

            if (popupMenu != null && popupMenu.items != null)
            {
                popupMenu.items.removeAllElements();
                // handleKeyEvent treats this id (outside 700..728) as a plain confirm of the
                // current selection, while the 帮助 id opens its help message.
                popupMenu.addItem(new MenuItem(selectedId, "选择"));
                popupMenu.addItem(new MenuItem(helpId, "帮助"));
            }

            super.relayout();
        }
    }

    /**
     * 恢复选中状态
     */
    private void restoreSelection()
    {
        // Codes of 100 or less have no parent, so the top menu stays as it is.
        if (menuCode > 100)
        {
            // e.g. 10611 splits into parent 106 and entry id 11, which reselects 基金与理财 at index
            // 10.
            int itemId = menuCode % 100;
            int menuId = menuCode / 100;

            if (loadMenu(menuId))
            {
                // If no entry has that id, the first entry stays selected; this happens when
                // returning from 1070402, because the payment entries all have id 0.
                selectedIndex = 0;
                int count = entries.size();
                for (int i = 0; i < count; i++)
                {
                    ListEntry entry = (ListEntry)entries.elementAt(i);
                    if (entry.id == itemId)
                    {
                        selectedIndex = i;
                        if (scrolling)
                        {
                            scroller.setPosition(selectedIndex);
                        }
                        break;
                    }
                }
                MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            }
        }
    }

    /**
     * 打开菜单项
     */
    public final void openItem(int itemId)
    {
        // Cleared on each call so a value left from an earlier selection cannot trigger a message
        // screen.
        target = 0;

        // 股票列表类
        if (itemId == 101 || itemId == 103 || itemId == 105 || (itemId >= 10401 && itemId <= 10416) || (itemId >= 10915 && itemId <= 10917) || itemId == 1061101)
        {
            SortedStockScreen screen;

            // 自选股特殊处理
            if (itemId == 101)
            {
                // Major and minor are folded into one number, e.g. 2 and 15 give 2000015; the long
                // type keeps large majors from overflowing.
                long localVer = Config.storedVersionMajor * 1000000L + Config.storedVersionMinor;
                long serverVer = Config.versionMajor * 1000000L + Config.versionMinor;

                // The list opens directly when both versions agree. A local major of 0, or a local
                // version other than the server's, goes through the sync screen first.
                if (localVer == serverVer && WatchlistSyncScreen.synced)
                {
                    // When the versions match but no sync has happened yet and the local major is
                    // not 0, the tests below fall through to the last branch, which also opens the
                    // list directly.
                    screen = new SortedStockScreen(parent, (short)12, "", (short)0);
                }
                else if (Config.storedVersionMajor == 0)
                {
                    WatchlistSyncScreen sync = new WatchlistSyncScreen();
                    MainCanvas.instance.setScreen(sync);
                    return;
                }
                else if (localVer != serverVer)
                {
                    WatchlistSyncScreen sync = new WatchlistSyncScreen();
                    MainCanvas.instance.setScreen(sync);
                    return;
                }
                else
                {
                    screen = new SortedStockScreen(parent, (short)12, "", (short)0);
                }
            }
            else if (itemId == 103)
            {
                screen = new SortedStockScreen(parent, (short)11, "", (short)0);
            }
            else if (itemId == 105)
            {
                screen = new SortedStockScreen(parent, (short)13, "", (short)0);
            }
            else if (itemId == 1061101)
            {
                screen = new SortedStockScreen(parent, (short)17, "", (short)0);
            }
            else if (itemId >= 10915 && itemId <= 10917)
            {
                // Items 10915..10917 (concept, industry, region sectors) become list types 14..16
                // with code 52.
                screen = new SortedStockScreen(parent, (short)(itemId - 10901), "", (short)52);
            }
            else
            {
                // Items 10401..10416 become types 0..15 with code 42, e.g. 中小板 (id 10) gives 10410
                // and type 9.
                screen = new SortedStockScreen(parent, (short)(itemId - 10401), "", (short)42);
            }

            // The screen is activated before it becomes current.
            screen.onActivate();
            MainCanvas.instance.setScreen(screen);
            return;
        }
        // 新闻资讯列表
        else if (itemId == 110 || (itemId >= 10601 && itemId <= 10610) || (itemId >= 1061102 && itemId <= 1061199) || itemId == 114 || (itemId >= 11501 && itemId <= 11505))
        {
            String title = "";
            short type = -1;

            if (itemId == 110)
            {
                title = "股市直播";
                type = 300;
            }
            else if (itemId >= 1061102 && itemId <= 1061199)
            {
                // Ids past the five finance names leave type at -1, so nothing opens.
                if (itemId - 1061102 < financeNames.length)
                {
                    title = financeNames[itemId - 1061102];
                    type = financeCodes[itemId - 1061102];
                }
            }
            else if (itemId >= 11501 && itemId <= 11505)
            {
                if (itemId - 11501 < tutorialNames.length)
                {
                    title = tutorialNames[itemId - 11501];
                    type = tutorialCodes[itemId - 11501];
                }
            }
            else if (itemId == 114)
            {
                title = "操盘精灵";
                type = 400;
            }
            else if (itemId - 10601 < marketNames.length)
            {
                // The remaining range 10601..10610 maps to marketNames[0..9]; 10611 is outside
                // this branch and falls through to loading the fund sub-menu.
                title = marketNames[itemId - 10601];
                type = marketCodes[itemId - 10601];
            }

            // A type still at -1 means no entry matched; the method returns without changing
            // screen.
            if (type >= 0)
            {
                NewsListScreen screen = new NewsListScreen(parent, title, type);

                // 操盘精灵特殊处理
                if (type == 400 && BaseScreen.quoteList.size() > 0)
                {
                    // When quotes are already held, the list is filled from them and marked
                    // pending and disabled instead of starting empty.
                    screen.setItems(BaseScreen.quoteList);
                    screen.pending = true;
                    screen.enabled = false;
                }

                MainCanvas.instance.setScreen(screen);
            }
            return;
        }
        // 登录注册
        else if (itemId == 10701)
        {
            MainCanvas.instance.setScreen(new LoginScreen(parent, 0));
            return;
        }
        else if (itemId == 10702)
        {
            MainCanvas.instance.setScreen(new MessageScreen(null, 1, "注册用户请编辑短信内容A发送到106600000000（不收取服务费,只收取基本通信费0.1元，由移动或联通收取）"));
            return;
        }
        else if (itemId == 10715)
        {
            MainCanvas.instance.setScreen(new MessageScreen(null, 3, "注册用户请编辑短信内容A发送到106600000000（不收取服务费,只收取基本通信费0.1元，由移动或联通收取）"));
            return;
        }
        // 修改密码
        else if (itemId == 10714)
        {
            MainCanvas.instance.setScreen(new PasswordScreen(this));
            return;
        }
        // 电话委托
        else if (itemId == 11201)
        {
            BrokerListScreen screen = new BrokerListScreen(this, (short)0, null, null);
            MainCanvas.instance.setScreen(screen);
            // Unlike the web-trading branch, this one calls onShow after the screen has been made
            // current.
            screen.onShow();
            return;
        }
        // 网页委托
        else if (itemId == 11202)
        {
            BrokerListScreen screen = new BrokerListScreen(this, (short)2701, null, null);
            MainCanvas.instance.setScreen(screen);
            return;
        }
        // 软件升级、用户协议等信息界面
        else if (itemId == 10703 || itemId == 10705 || itemId == 10706)
        {
            // Maps 10703, 10705 and 10706 to targets 102, 104 and 105.
            target = 100 + (itemId - 10701);
        }
        // 缴费相关
        else if (itemId == 1070401 || (itemId >= 1070403 && itemId <= 1070405))
        {
            // Maps 1070401 to 201 and 1070403..1070405 to 203..205; 1070402 falls through to
            // loadMenu as a sub-menu.
            target = 200 + (itemId - 1070400);
        }
        else if (itemId == 1070406)
        {
            MainCanvas.instance.setScreen(new MessageScreen(this, 502, "操盘手提示：\n您选择的金额与充值卡面额必须一致，否则将可能导致支付不成功、或支付余额丢失。\n支持全国通用的神州行卡（卡号17位）\n支持江苏移动充值卡（卡号16）\n支持浙江移动充值卡（卡号10位）\n纸质的充值卡请撕开看内部的充值卡序列号、密码\n"));
            return;
        }
        else if (itemId == 107040201)
        {
            MainCanvas.instance.setScreen(new CardTopUpPage(this, 1));
            return;
        }
        else if (itemId == 107040202)
        {
            target = 202;
        }
        // 设置字体
        else if (itemId == 10707)
        {
            MainCanvas.instance.setScreen(new FontScreen(parent));
            return;
        }
        // 设置功能键
        else if (itemId == 10709)
        {
            MainCanvas.instance.setScreen(new FunctionKeyScreen(parent, false));
            return;
        }
        else if (itemId == 10710)
        {
            target = 600;
        }
        // 网络设置
        else if (itemId == 10711)
        {
            MainCanvas.instance.setScreen(new SettingsScreen(parent));
            return;
        }
        // 关于
        else if (itemId == 10713)
        {
            MainCanvas.instance.setScreen(new MessageScreen(null, 103, "操盘手java手机版\r\n版本:V2.6.2\r\n网址：wap.stockapp.example\r\n版权所有：示例科技\r\n"));
            return;
        }
        // 推荐好友
        else if (itemId == 113)
        {
            MainCanvas.instance.setScreen(new RecommendScreen(this));
            return;
        }
        else if (itemId == 108)
        {
            MainCanvas.instance.setScreen(new ConfirmScreen(parent, 0));
            return;
        }

        // 帮助说明项
        int entryId = itemId - menuCode * 100;
        if (entryId >= 700 && entryId <= 728)
        {
            target = 105;
        }

        // 处理跳转目标
        if (target != 0)
        {
            // The upgrade target opens only when an upgrade is flagged; otherwise an up-to-date
            // message appears.
            if (target == 102 && !Config.upgradeAvailable)
            {
                MainCanvas.instance.setScreen(new MessageScreen(this, 101, "您的版本已是最新版本！"));
                return;
            }

            if (target == 105)
            {
                // For 10706 the target is also 105 but entryId is 6. The index becomes -594, so
                // the message opens without an index.
                int index = entryId - 700 + 100;
                // Only the help entries give a positive index (700..728 maps to 100..128); other
                // ways to target 105 open the message without one.
                if (index <= 0)
                {
                    MainCanvas.instance.setScreen(new MessageScreen(this, target, ""));
                }
                else
                {
                    MainCanvas.instance.setScreen(new MessageScreen(this, target, index, ""));
                }
            }
            else
            {
                // Targets 104, 201..205 and 600 open the message screen with no index.
                MainCanvas.instance.setScreen(new MessageScreen(this, target, ""));
            }
        }
        // 加载子菜单
        else if (loadMenu(itemId))
        {
            MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        }
    }

    /**
     * 处理快捷命令
     */
    protected final void handleCommand(String command)
    {
        // 如果是数字命令且不是0开头
        if (Config.isNumeric(command) && command.charAt(0) != '0')
        {
            // A leading '0' is rejected above, so "3" selects the third entry while "03" goes to
            // the base class.
            int index = Integer.valueOf(command).intValue();
            // Only positions 1..entries.size() are taken, so out-of-range numbers also go to the
            // base class.
            if (index > 0 && index <= entries.size())
            {
                selectedIndex = index - 1;
                // Uses the left soft key path: the three popup-less menus open the entry at once,
                // the others show the options popup.
                handleKey(Config.keySoftLeft);
                return;
            }
        }

        // 其他命令交给父类处理
        super.handleCommand(command);
    }

    /**
     * 添加菜单项
     */
    private void addEntry(String label)
    {
        ListEntry entry = new ListEntry(this);
        // Id 0 means openItem uses the entry's 1-based position.
        entry.id = 0;
        entry.label = label;
        entries.addElement(entry);
    }

    /**
     * 添加带ID的菜单项
     */
    private void addEntry(String label, int id)
    {
        ListEntry entry = new ListEntry(this);
        entry.id = id;
        entry.label = label;
        entries.addElement(entry);
    }

    /**
     * 设置选中项并重绘
     */
    protected final void onScroll(int index)
    {
        // Called with the scroller's new position; the whole screen is repainted so the page and
        // arrow follow it.
        selectedIndex = index;
        MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    }

    /**
     * 处理命令编号
     */
    public final boolean handleKeyEvent(int commandId)
    {
        // 帮助说明项
        if (commandId >= 700 && commandId <= 728)
        {
            // Help ids from the popup map straight to message indexes, e.g. 716 gives 116.
            MainCanvas.instance.setScreen(new MessageScreen(this, 105, commandId - 700 + 100, ""));
        }
        else
        {
            // Any other id, including the 选择 item's id, confirms the current selection.
            handleKey(Config.keyFire);
        }
        return true;
    }

    /**
     * 处理指针释放
     */
    protected final boolean onPointerReleased(int x, int y)
    {
        // 首先检查父类处理
        if (super.onPointerReleased(x, y))
        {
            // When the base class takes the tap, the menu leaves its selection alone.
            return true;
        }

        // 计算点击的行索引
        int row = y / barHeight - 1;
        if (row >= 0 && row < rowsPerPage)
        {
            // Same page formula as drawContent, so the tapped row matches the entry drawn there.
            int pageStart = selectedIndex / rowsPerPage * rowsPerPage;
            int index = pageStart + row;

            if (index < entries.size())
            {
                if (selectedIndex != index)
                {
                    selectedIndex = index;
                    if (scrolling)
                    {
                        scroller.setPosition(selectedIndex);
                    }
                }
                // A tap both selects the entry and opens it, with no separate confirm step.
                handleKey(Config.keyFire);
                return true;
            }
        }

        // Taps on the title bar, below the last row, or past the end of a short page are not
        // handled here.
        return false;
    }
}
