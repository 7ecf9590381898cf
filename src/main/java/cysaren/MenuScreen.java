/*
 * Builds a popup menu for the current stock and chart type, and turns the chosen menu ids into the
 * next screen. That screen gets this screen's session and, for an SME board stock, its mode and
 * caption. setStockCode and setSession rebuild the menu, so the watchlist item and help entry
 * follow the current stock.
 */
package cysaren;

public class MenuScreen extends BaseScreen {
	
	/**
	 * Passed on to the next screen only when the session is an SME board stock, and to the sorted
	 * list opened by id 162.
	 */
	protected short mode = 0;
	protected String caption = "";

	public MenuScreen() {
	}

	public MenuScreen(BaseScreen sc) {
		super(sc);
	}

	/**
	 * The content depends on code = getSoftKeyCode() % 1000 + 1. Indicators and indicator
	 * parameters appear only for codes 1 and 5, and periods only for 1, 2 and 5. For example, a
	 * soft key code of 1004 gives code 5.
	 */
	protected void buildMenu(int kind) {
		// The menu is cleared first, so rebuilding it on every session change does not stack
		// duplicate items.
		popupMenu.items.removeAllElements();
		popupMenu.add(new MenuItem(103, "行情"));
		if (session.isSmeBoard()) {
			popupMenu.add(new MenuItem(162, "板块细节"));
		}
		MenuItem subMenu;
		(subMenu = new MenuItem(13, "特色功能")).add(new MenuItem(101, "操盘线(05)"));
		subMenu.add(new MenuItem(102, "明日提示(02)"));
		popupMenu.add(subMenu);
		int code;
		if ((code = getSoftKeyCode() % 1000 + 1) == 1 || code == 5) {
			(subMenu = new MenuItem(51, "指标(07)")).add(new MenuItem(15101, "成交量均线"));
			subMenu.add(new MenuItem(15102, "MACD"));
			subMenu.add(new MenuItem(15103, "KDJ"));
			subMenu.add(new MenuItem(15104, "RSI"));
			subMenu.add(new MenuItem(15105, "WR"));
			subMenu.add(new MenuItem(15106, "VR"));
			popupMenu.add(subMenu);
		}
		if (code == 1 || code == 5 || code == 2) {
			(subMenu = new MenuItem(52, "周期(08)")).add(new MenuItem(15201, "日线"));
			subMenu.add(new MenuItem(15202, "周线"));
			subMenu.add(new MenuItem(15203, "月线"));
			subMenu.add(new MenuItem(15204, "5分钟线"));
			subMenu.add(new MenuItem(15205, "15分钟线"));
			subMenu.add(new MenuItem(15206, "30分钟线"));
			subMenu.add(new MenuItem(15207, "60分钟线"));
			popupMenu.add(subMenu);
		}
		(subMenu = new MenuItem(13, "图形")).add(new MenuItem(104, "走势(05)"));
		subMenu.add(new MenuItem(105, "Ｋ线(05)"));
		popupMenu.add(subMenu);
		(subMenu = new MenuItem(14, "详细")).add(new MenuItem(106, "分笔(01)"));
		subMenu.add(new MenuItem(107, "财务"));
		subMenu.add(new MenuItem(111, "道破天机"));
		popupMenu.add(subMenu);
		// Offers remove (118) when the code is already in favorites, otherwise add (108).
		if (Config.indexOf(Config.favorites, session.code) >= 0) {
			popupMenu.add(new MenuItem(118, "从自选股中删除"));
		} else {
			popupMenu.add(new MenuItem(108, "加入到自选股"));
		}
		(subMenu = new MenuItem(10, "资讯")).add(new MenuItem(109, "即时信息"));
		subMenu.add(new MenuItem(110, "信息地雷"));
		popupMenu.add(subMenu);
		if (code == 1 || code == 5) {
			popupMenu.add(new MenuItem(53, "指标参数"));
		}
		// Paging items appear only when the parent is a sorted list with more than one row.
		if (parent instanceof SortedStockScreen) {
			SortedStockScreen sorted;
			if ((sorted = (SortedStockScreen) parent).getRowCount() > 1) {
				(subMenu = new MenuItem(12, "翻页")).add(new MenuItem(160,
						"下翻股票"));
				subMenu.add(new MenuItem(161, "上翻股票"));
				popupMenu.add(subMenu);
			}
		}
		String label = "帮助";
		// Each chart code gets its own help id between 713 and 728, and code 3 splits by board.
		// Code 8, and any code not listed, gets no help item.
		if (code == 4) {
			popupMenu.add(new MenuItem(717, label));
		} else if (code == 3) {
			if (session.isSmeBoard()) {
				popupMenu.add(new MenuItem(720, label));
			} else {
				popupMenu.add(new MenuItem(713, label));
			}
		} else if (code == 5) {
			popupMenu.add(new MenuItem(715, label));
		} else if (code == 1) {
			popupMenu.add(new MenuItem(714, label));
		} else if (code == 2) {
			popupMenu.add(new MenuItem(723, label));
		} else if (code == 6) {
			popupMenu.add(new MenuItem(724, label));
		} else if (code == 7) {
			popupMenu.add(new MenuItem(725, label));
		} else if (code == 9) {
			popupMenu.add(new MenuItem(727, label));
		} else if (code == 10) {
			popupMenu.add(new MenuItem(728, label));
		} else if (code == 11) {
			popupMenu.add(new MenuItem(726, label));
		}
	}

	/**
	 * Calls replace with ids 108 and 118, ordered by whether the code is now a favorite, using the
	 * label buildMenu gives that item.
	 */
	public final void dispose() {
		if (Config.indexOf(Config.favorites, session.code) >= 0) {
			popupMenu.replace(108, 118, "从自选股中删除");
		} else {
			popupMenu.replace(118, 108, "加入到自选股");
		}
	}

	/**
	 * Returns true for every key, including ids it does not match. New screens take this screen's
	 * parent rather than this screen, so leaving them returns to the same parent.
	 */
	public boolean handleKeyEvent(int key) {
		MenuScreen sc = null;
		// Both go through a WatchlistDialog; a key that does not fit the current watch state does
		// nothing but still counts as handled.
		if (key == 108 || key == 118) {
			int pos;
			if ((pos = Config.indexOf(Config.favorites, session.code)) < 0 && key == 108) {
				MainCanvas.instance.setScreen(new WatchlistDialog(this, (short) 1, session.code));
			} else if (pos >= 0 && key == 118) {
				MainCanvas.instance.setScreen(new WatchlistDialog(this, (short) 2, session.code));
			}
			return true;
		} else if (key == 101 || key == 105) {
			sc = new KlineChartScreen(parent);
			if (key == 101) {
				((KlineChartScreen) sc).kMode = 0;
			} else {
				((KlineChartScreen) sc).kMode = 1;
			}
		} else if (key == 103) {
			sc = new QuotePage(parent);
		} else if (key == 162) {
			SortedStockScreen sorted;
			(sorted = new SortedStockScreen(this, mode, caption, (short) 42)).onActivate();
			MainCanvas.instance.setScreen(sorted);
			return true;
		} else if (key == 104) {
			sc = new ChartScreen(parent);
		} else if (key == 106) {
			sc = new TickListPage(parent);
		} else if (key == 107) {
			sc = new FinancePage(parent);
		} else if (key == 111) {
			sc = new PortfolioPage(parent);
		} else if (key == 109 || key == 110) {
			// Id 109 maps to news kind 101, and 110 to kind 102. An existing news parent is reused
			// with the new kind instead of stacking another one.
			int kind;
			if (key == 109) {
				kind = 101;
			} else {
				kind = 102;
			}
			if (parent instanceof NewsListScreen) {
				NewsListScreen news = (NewsListScreen) parent;
				news.kind = (short) kind;
				sc = news;
			} else {
				(sc = new NewsListScreen(parent, "", (short) kind)).okLabel = "菜单";
			}
		} else if (key == 102) {
			// The period comes from this screen when it is a K-line chart, and is 0 otherwise.
			short period = 0;
			if (this instanceof KlineChartScreen) {
				period = ((KlineChartScreen) this).period;
			}
			sc = new TomorrowHintScreen(parent, period);
		} else if (key == 160 || key == 161) {
			// Paging replaces this screen's session with the parent list's next or previous row
			// and shows this screen again. Setting the session there also rebuilds the menu.
			if (parent instanceof SortedStockScreen) {
				SortedStockScreen sorted;
				if (key == 160) {
					session = (sorted = (SortedStockScreen) parent).nextRow();
				} else {
					session = (sorted = (SortedStockScreen) parent).previousRow();
				}
				sc = this;
			}
		} else if (key >= 700 && key <= 728) {
			// Help pages: the page id follows the menu id unless the chart type picks its own.
			int code = getSoftKeyCode() % 1000 + 1;
			// For example, key 723 gives page 123.
			int idx = key - 700 + 100;
			if (code == 1) {
				idx = 114;
			} else if (code == 5) {
				idx = 115;
			}
			MainCanvas.instance.setScreen(new MessageScreen(this, 105, idx, ""));
		}
		// Passing the session to the new screen also makes it rebuild its menu.
		if (sc != null) {
			sc.setSession(session);
			if (session.isSmeBoard()) {
				sc.mode = mode;
				sc.caption = caption;
			}
			MainCanvas.instance.setScreen(sc);
		}
		return true;
	}

	protected void handleKey(int key) {
		// Left pages to the previous row and right to the next. The base key handling still runs
		// afterwards.
		if (key == Config.keyLeft || key == Config.keyRight) {
			if (key == Config.keyLeft) {
				handleKeyEvent(161);
			} else {
				handleKeyEvent(160);
			}
		}
		super.handleKey(key);
	}

	/**
	 * The menu is rebuilt after the code changes, so the watchlist and help items match the new
	 * stock.
	 */
	public void setStockCode(int code) {
		super.setStockCode(code);
		buildMenu(0);
	}

	protected void setSession(StockQuote sc) {
		super.setSession(sc);
		buildMenu(0);
	}
}
