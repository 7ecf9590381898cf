/*
 * Shows a paged, server-sorted table of quotes for stocks, boards or funds, or for the favourites
 * and recently viewed codes, as a name column followed by value columns that scroll sideways. The
 * category picks one of three column sets (stock, board, fund). Each set has its own default
 * columns, sort keys and stored column order, and the constructor restores the last sort key for
 * that set before moving the sort column to the front. onActivate resets the page and fills rows
 * locally for favourites and recent codes. saveState writes the request, loadState reads the reply
 * into the reusable rows buffer, and layoutColumns sizes the columns that fit before drawContent
 * paints them. Keys, pointer events and menu commands move the selection, page, re-sort, drill
 * into a row or reorder favourites, and reset stores a changed sort key.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

//排序的个股列表界面
public final class SortedStockScreen extends BaseScreen
{
	//过滤类型
	private short category = 0;
	//排序后的各字段，取值[0,2]
	private byte columnSet = 0;
	//显示的标题
	private String title = "";
	//自选或指数列表的代码
	private int[] codes = null;
	//可缓存的行数上限，默认为100
	private int pageSize = 100;

	//实际的数量（当前页条目数量）
	private int rowCount = 0;
	//选中的行
	private int selectedRow = 0;
	//行情数据行
	private StockQuote[] rows = null;
	//当前排序的字段
	private short sortKey = 0;
	//排序字段数组
	private short[] sortKeys = null;
	//服务端返回的数据版本标识
	private int stamp = 0;

	/**
	 * Index into columnKeys of the leftmost value column on screen; layoutColumns sets lastColumn
	 * to the last index that still fits after it.
	 */
	private int firstColumn = 0;
	private int lastColumn = 0;
	private int titleWidth = 0;
	/**
	 * Pixel widths by column index; only firstColumn..lastColumn are filled by layoutColumns, and
	 * the size 10 matches the longest default set, the stock columns.
	 */
	private int[] columnWidths = new int[10];
	/**
	 * Gap between value columns; it starts at 4 and layoutColumns adds the leftover width spread
	 * over the shown columns.
	 */
	private int columnGap = 0;

	//过滤的总数量
	private int totalCount = 0;
	//当前页的起始位置
	private int pageOffset = 0;

	//	表格显示的字段ID
	private short[] columnKeys = null;
	//表格字段信息
	private String[] columnNames = null;

	/**
	 * Set when favourites change here, by a reorder or by adding the default indices; leaving with
	 * it set asks whether to save.
	 */
	private boolean dirty = false;
	/**
	 * In move mode the selected favourite is reinserted after markRow; markRow -1 means before the
	 * first row.
	 */
	private boolean moveMode = false;
	private int markRow;
	//每次请求的页数
	private int pageStep = 3;

	//上次的各字段数据排序条件（正数降，负数升）
	private short[] savedSortKeys = { 42, 52, 0 };
	/**
	 * Column keys are both value indices for StockQuote.getValue and field types for CellValue;
	 * key -2 is the code column, the same type used to show a row that has no name.
	 */
	private short[] stockColumnKeys = { 2, 42, 41, -2, 5, 6, 50, 40, 46, 48 };
	private String[] stockColumnNames = {
		"最新", "涨幅", "涨跌", "代码", "总手", "总额", "换手", "量比", "震幅", "涨速"
	};
	//板块显示字段
	private short[] boardColumnKeys = { 52, 51, 42, 50 };
	private String[] boardColumnNames = { "5日涨", "5日换", "涨跌", "换手" };
	//基金显示字段\排序字段
	private short[] fundColumnKeys = { 2, 42, 41, -2 };
	private String[] fundColumnNames = { "净值", "涨幅", "涨跌", "代码" };

	/**
	 * Sort keys per column set; the menu entry numbered i + 2 picks entry i, and command 07 steps
	 * through them in order.
	 */
	private static short[] boardSortKeys = { 52, -52, 51, 42, -42, 50 };
	private static short[] stockSortKeys = { 42, -42, 5, 6, 40, 50, 46, 48 };
	private static short[] fundSortKeys = { 2, -2, 42, -42 };

	/**
	 * mode is the initial sort key, kept only for categories that do not restore a saved one; a
	 * negative category lists a board's constituents and carries the board name as title.
	 */
	public SortedStockScreen(BaseScreen parent, short category, String title, short mode)
	{
		super(parent);

		this.category = category;

		this.title = title;
		if (this.title.length() == 0 && this.category >= 0)
			this.title = Config.titles[this.category];

		//不显示顶端标题栏
		this.showTitleBar = false;

		scroller.fixedRange = true;

		this.okLabel = "选项";
		this.cancelLabel = "返回";

		if (Config.fullMenu)
			onResume();

		this.sortKey = mode;

		// Categories 14 to 16 are boards and 17 is funds; everything else, including favourites,
		// recent codes and negative categories, uses the stock columns.
		if (category == 14 || category == 15 || category == 16)
		{
			//板块指数数据
			this.columnKeys = new short[boardColumnKeys.length];
			this.columnNames = new String[boardColumnNames.length];
			// A stored order fills the new array and names are looked up from the defaults by key,
			// so an unknown stored key gets an empty name; without a stored order the default
			// arrays are used as they are.
			if (IndicatorOrderMenu.loadFromStore("BKCol", this.columnKeys))
			{
				for (int i = 0; i < this.columnKeys.length; ++i)
					this.columnNames[i] = findName(this.columnKeys[i],
						boardColumnKeys, boardColumnNames);
			}
			else
			{
				this.columnKeys = boardColumnKeys;
				this.columnNames = boardColumnNames;
			}
			// columnSet indexes savedSortKeys, is sent in every request and must be echoed by the
			// reply.
			this.columnSet = 1;
			this.sortKeys = boardSortKeys;
		}
		else if (category == 17)
		{
			//基金净值数据
			this.columnKeys = new short[fundColumnKeys.length];
			this.columnNames = new String[fundColumnNames.length];
			if (IndicatorOrderMenu.loadFromStore("FUNDCol", this.columnKeys))
			{
				for (int i = 0; i < this.columnKeys.length; ++i)
					this.columnNames[i] = findName(this.columnKeys[i],
						fundColumnKeys, fundColumnNames);
			}
			else
			{
				this.columnKeys = fundColumnKeys;
				this.columnNames = fundColumnNames;
			}
			this.columnSet = 2;
			this.sortKeys = fundSortKeys;
		}
		else
		{
			this.columnKeys = new short[stockColumnKeys.length];
			this.columnNames = new String[stockColumnNames.length];
			if (IndicatorOrderMenu.loadFromStore("STOCKCol", this.columnKeys))
			{
				for (int i = 0; i < this.columnKeys.length; ++i)
					this.columnNames[i] = findName(this.columnKeys[i],
						stockColumnKeys, stockColumnNames);
			}
			else
			{
				this.columnKeys = stockColumnKeys;
				this.columnNames = stockColumnNames;
			}
			this.columnSet = 0;
			this.sortKeys = stockSortKeys;
		}

		// Categories 11, 12 and 13 and the negative ones (a board's constituents) keep the mode
		// passed in. Others restore the last sort key saved for this column set.
		if (category >= 0 && category != 12 && category != 11 && category != 13)
		{
			//加载失败或新安装时读取旧的记录库
			if (!loadSortRecord())
			{
				// Fallback to the older store with one record per value. A first record of "x"
				// means the keys follow in order; anything else is the last key, with the others
				// following in reverse order. A read error keeps the remaining defaults.
				RecordStore meta = null;
				try
				{
					meta = RecordStore.openRecordStore("sortid", true);
					RecordEnumeration enum1 = meta.enumerateRecords(null, null, false);
					String input = CMainMIDlet.readRecordString(enum1);
					if (input.equals("x"))
					{
						for (int i = 0; enum1.hasNextElement() && i < savedSortKeys.length; ++i)
						{
							savedSortKeys[i] = IndicatorOrderMenu.readShort(enum1);
						}
					}
					else
					{
						savedSortKeys[savedSortKeys.length - 1] = Short.parseShort(input);
						for (int i = savedSortKeys.length - 2; enum1.hasNextElement() && i >= 0; --i)
							savedSortKeys[i] = IndicatorOrderMenu.readShort(enum1);
					}
				}
				catch (Exception ex)
				{
				}
				finally
				{
					if (meta != null)
					{
						try
						{
							meta.closeRecordStore();
						}
						catch (Exception e2)
						{
						}
					}
				}
			}

			//使用上次保存的排序字段
			this.sortKey = savedSortKeys[this.columnSet];

		}

		//将排序字段移到第一列
		moveSortKeyFirst();

		// The rows buffer holds pageSize reusable quotes that replies overwrite in place, with
		// rowCount telling how many are valid. It is created before buildMenu, which reads
		// rows[selectedRow].
		this.rows = new StockQuote[this.pageSize];
		for (int i = 0; i < this.pageSize; ++i)
			this.rows[i] = new StockQuote();

		//带排序选项的主菜单
		buildMenu(this.columnSet + 1);
	}

	//重新布局
	public void relayout()
	{
		super.relayout();

		// Favourites and recent codes are rebuilt from the local lists, since the number of recent
		// codes shown follows rowsPerPage.
		if (category == 12 || category == 13)
		{
			onActivate();
		}

		layoutColumns();
	}

	/**
	 * Sizes the name column from the title and the names on the visible page, then adds value
	 * columns from firstColumn while they fit within clipRect.right, measuring each header and the
	 * visible values only.
	 */
	private void layoutColumns()
	{
		int width = 0;
		// Example: clipRect.right 176, titleWidth 40 and three columns using 120 pixels with their
		// gaps leave 16, so the gap ends as 4 + 16 / 3 = 9.
		this.columnGap = 4;

		int size = this.columnKeys.length - 1;

		// Start of the on-screen page within rows, not the server offset held in the field of the
		// same name. For example, rowsPerPage 8 and selectedRow 13 give 8.
		int pageOffset = this.selectedRow / BaseScreen.rowsPerPage * BaseScreen.rowsPerPage;

		CellValue cv = new CellValue();
		int i, j, nameWidth;
		String realText = this.title;
		this.titleWidth = Config.font.stringWidth(realText);

		//名称列宽度取标题与当前页各行名称的最大宽度
		for (i = 0; i < BaseScreen.rowsPerPage; i++)
		{
			j = pageOffset + i;
			if (j >= this.rowCount)
				break;

			cv.market = this.rows[j].code;
			if (this.rows[j].name == null || this.rows[j].name.length() == 0)
			{
				// A row without a name is shown by its code formatted as type -2, so its width is
				// measured the same way.
				cv.type = -2;
				cv.rawValue = this.rows[j].code;

				nameWidth = Config.font.stringWidth(cv.format());
			}
			else
			{
				nameWidth = Config.font.stringWidth(this.rows[j].name);
			}

			if (this.titleWidth < nameWidth)
				this.titleWidth = nameWidth;

		}

		//最少显示一列
		this.lastColumn = this.firstColumn;
		for (i = this.firstColumn; i <= size; ++i)
		{
			this.columnWidths[i] = 0;

			String shown = null;
			// Headers are measured with the marker they may carry: "< " on a first column with
			// hidden columns to its left, " >" on any column before the final key, and the sort
			// arrow.
			if (i == this.firstColumn && i > 0)
			{
				//第一个字段左侧加"< "
				realText = "< ";
				if (this.sortKey != 0 && (this.sortKey == this.columnKeys[i]
					|| this.sortKey == -this.columnKeys[i]))
					realText += "↓";

				realText += this.columnNames[i];
			}
			else if (i < size)
			{
				realText = this.columnNames[i];
				if (this.sortKey != 0 && (this.sortKey == this.columnKeys[i]
					|| this.sortKey == -this.columnKeys[i]))
					realText += "↓";

				realText += " >";
			}
			else
			{
				realText = this.columnNames[i];
			}

			//初始化为字段标题宽度
			this.columnWidths[i] = Config.font.stringWidth(realText);

			for (j = 0; j < BaseScreen.rowsPerPage; ++j)
			{
				int index = pageOffset + j;
				if (index >= this.rowCount)
					break;

				cv.market = this.rows[index].code;
				cv.type = this.columnKeys[i];
				cv.rawValue = this.rows[index].getValue(cv.type);

				shown = cv.format();
				nameWidth = Config.font.stringWidth(shown);
				//取最大宽度
				if (this.columnWidths[i] < nameWidth)
					this.columnWidths[i] = nameWidth;
			}

			//超过显示边界时停止
			if (this.titleWidth + width + this.columnWidths[i] + this.columnGap > clipRect.right)
			{
				// The overflowing column is left out, so lastColumn keeps the previous index.
				break;
			}

			width += this.columnWidths[i] + this.columnGap;
			this.lastColumn = i;
		}

		//剩余像素加到各分隔
		this.columnGap += (clipRect.right - this.titleWidth - width) / (this.lastColumn - this.firstColumn + 1);
	}

	//显示个股实时报价组合列表屏幕内容
	protected void drawContent(Graphics g)
	{
		int i;
		CellValue cv = new CellValue();

		//清栏目行
		g.setColor(Config.backgroundColor);
		// Clears only the header bar; rows are drawn below it.
		g.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.barHeight);

		//绘制标题
		g.setColor(Config.textColor);
		g.drawString(this.title, 0, Config.baseline, Graphics.TOP | Graphics.LEFT);

		int size = this.columnKeys.length - 1;
		int width = this.titleWidth, nextGap;

		//名称之后是各字段
		for (i = this.firstColumn; i <= this.lastColumn; i++)
		{
			// Each header is right-aligned at the end of its column, and the last shown column
			// ends at the clip edge.
			if (i == this.lastColumn)
				nextGap = clipRect.right;
			else
				nextGap = width + this.columnWidths[i] + this.columnGap;

			if (i == this.firstColumn && i > 0)
			{
				//字段序列的第一个字段左侧加"< "
				g.drawString("< ", width, Config.baseline, Graphics.TOP | Graphics.LEFT);
			}

			width = nextGap;

			// The " >" marker is drawn flush right and the header is shifted left by its width so
			// the two do not overlap.
			if (i == this.lastColumn && i < size)
			{
				//最后显示的字段右侧加" >"
				g.drawString(" >", width, Config.baseline, Graphics.TOP | Graphics.RIGHT);
				width -= Config.font.stringWidth(" >");
			}

			//字段名称，排序字段加上排序方向
			String name = this.columnNames[i];
			if (this.sortKey != 0 && (this.sortKey == this.columnKeys[i]
				|| this.sortKey == -this.columnKeys[i]))
			{
				if (this.sortKey > 0)
					name += "↓";
				else
					name += "↑";
			}

			g.drawString(name,
				width,
				Config.baseline, Graphics.TOP | Graphics.RIGHT);
		}

		//绘制第0行分隔
		g.setColor(Config.lineColor);
		g.drawLine(0, BaseScreen.barHeight - 1, BaseScreen.screenWidth, BaseScreen.barHeight - 1);

		// The page start follows the selection, or the mark in move mode so that the insertion
		// line stays on screen.
		int start = this.selectedRow / BaseScreen.rowsPerPage * BaseScreen.rowsPerPage;
		int end;
		if (this.moveMode)
			start = this.markRow / BaseScreen.rowsPerPage * BaseScreen.rowsPerPage;
		for (int j = 0; j < BaseScreen.rowsPerPage; j++)
		{
			int row = start + j;
			if (row >= this.rowCount)
				break;

			cv.market = this.rows[row].code;
			// Value 0 of the row is given to the formatter as subType for every cell of that row.
			cv.subType = this.rows[row].getValue((short)0);

			//第j行顶部为(j+1)*barHeight
			if (this.selectedRow == row)
			{
				// Screen row j sits below the header, so its top is (j + 1) * barHeight.
				end = (j + 1) * BaseScreen.barHeight;
				//选中行高亮显示
				g.setColor(Config.highlightColor);
				g.fillRect(0, end, clipRect.right, BaseScreen.barHeight);
				Config.drawBevel(g, 0, end, clipRect.right, BaseScreen.barHeight, false);
			}

			//绘制股票名称或代码
			end = (j + 1) * BaseScreen.barHeight + Config.baseline;
			g.setColor(Config.lineColor);
			if (this.rows[row].name == null || this.rows[row].name.length() == 0)
			{
				cv.type = -2;
				cv.rawValue = this.rows[row].code;
				cv.draw(g, 0, end, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawString(this.rows[row].name, 0, end, Graphics.TOP | Graphics.LEFT);
			}

			//名称之后是各字段
			width = this.titleWidth;
			for (i = this.firstColumn; i <= this.lastColumn; i++)
			{
				if (i == this.lastColumn)
					width = clipRect.right;
				else
					width += this.columnWidths[i] + this.columnGap;

				cv.type = this.columnKeys[i];
				cv.rawValue = this.rows[row].getValue(cv.type);

				cv.draw(g, width, end, Graphics.TOP | Graphics.RIGHT);
			}
		}

		if (this.moveMode)
		{
			g.setColor(Config.textColor);
			// The line lies at the bottom of the marked row: markRow 3 gives (3 + 2) * barHeight,
			// and markRow -1 gives (-1 + 2) = 1 bar height, just under the header, since Java's %
			// keeps the sign.
			end = ((this.markRow % BaseScreen.rowsPerPage) + 2) * BaseScreen.barHeight;
			//插入位置画两像素宽的线
			g.drawLine(0, end, clipRect.right, end);
			g.drawLine(0, end + 1, clipRect.right, end + 1);
		}
	}

	/**
	 * Up and down move the selection or the mark, fire opens the selected row, left and right
	 * scroll columns, soft-left opens the menu and soft-right leaves; 42 and 35 are the MIDP key
	 * codes for * and #.
	 */
	protected void handleKey(int code)
	{
		if (code == Config.keyUp || code == Config.keyDown)
		{
			// With no rows the base class handles the key.
			if (this.rowCount <= 0)
			{
				super.handleKey(code);
				return;
			}

			if (this.moveMode)
			{
				// The mark moves within -1..rowCount-1 and wraps only when the whole list is
				// local, that is when totalCount equals rowCount.
				if (code == Config.keyUp)
				{
					if (this.markRow >= 0)
						--this.markRow;
					else if (this.totalCount == this.rowCount)
					{
						if (this.rowCount > 1)
							this.markRow = this.rowCount - 1;
					}
				}
				else
				{
					if (this.markRow < this.rowCount - 1)
						++this.markRow;
					else if (this.totalCount == this.rowCount)
						this.markRow = -1;
				}

				// The scroller works on absolute positions, so the page offset is added.
				if (scrolling)
					scroller.setPosition(this.markRow + this.pageOffset);

				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
				return;
			}

			int row = this.selectedRow;
			int offset = this.pageOffset;
			if (code == Config.keyUp)
			{
				//数据全在本地时循环到最后一行
				if (this.selectedRow > 0)
				{
					--this.selectedRow;
				}
				else if (this.totalCount == this.rowCount)
				{
					// A one-row list does not wrap.
					if (this.rowCount > 1)
						this.selectedRow = this.rowCount - 1;
				}
				else if (this.pageOffset - pageStep * BaseScreen.rowsPerPage >= 0)
				{
					//向前翻页
					this.pageOffset -= pageStep * BaseScreen.rowsPerPage;
					// Paging back moves one request block of pageStep * rowsPerPage rows and
					// selects its last row: with rowsPerPage 8, offset 48 becomes 24 and
					// selectedRow becomes 23.
					this.selectedRow = pageStep * BaseScreen.rowsPerPage - 1;
				}
			}
			else
			{
				if (this.selectedRow < this.rowCount - 1)
				{
					++this.selectedRow;
				}
				else if (this.totalCount == this.rowCount)
				{
					this.selectedRow = 0;
				}
				else if (this.pageOffset + pageStep * BaseScreen.rowsPerPage < this.totalCount)
				{
					//向后翻页
					this.pageOffset += pageStep * BaseScreen.rowsPerPage;
					// Paging forward happens only when the next block starts before totalCount,
					// and it selects the block's first row.
					this.selectedRow = 0;
				}
			}

			//页改变时重新请求数据
			if (offset != this.pageOffset)
			{
				// A new offset needs new data, so the request is rebuilt and sent again.
				onActivate();
				startHeartbeat();
			}
			else
			{
				// Nothing changed, so no repaint.
				if (row == this.selectedRow)
					return;

				if (scrolling)
					scroller.setPosition(this.selectedRow + this.pageOffset);
			}

			MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			return;
		}
		else if (code == Config.keyFire)
		{
			// Fire does nothing while enabled is set, as it is after loadState received an error
			// reply.
			if (this.enabled)
				return;

			if (this.moveMode)
			{
				this.moveMode = false;

				//把选中的自选股移到标记位置
				// Rows show the last codes.length favourites from pageOffset on, so row k is favourite
				// base + k.
				int base = Config.favorites.size() - this.codes.length + this.pageOffset;
				LabeledValue lv = (LabeledValue)Config.favorites.elementAt(base + this.selectedRow);
				int oldCode = lv.code;
				String oldText = lv.text;
				Config.favorites.removeElementAt(base + this.selectedRow);
				// Removal shifts later entries down by one, so a mark at or after the selection is
				// used as is. Example: [A,B,C,D] with A selected and mark 2 gives [B,C,A,D]; D
				// selected with mark -1 gives [D,A,B,C].
				if (this.markRow >= this.selectedRow)
					Config.favorites.insertElementAt(new LabeledValue(oldCode, oldText), base + this.markRow);
				else
					Config.favorites.insertElementAt(new LabeledValue(oldCode, oldText), base + this.markRow + 1);

				//恢复为“选项”
				this.okLabel = "选项";

				//重新查询
				onActivate();
				startHeartbeat();
				// The reorder only changes the list in memory; dirty makes leaving ask whether to
				// save it.
				this.dirty = true;
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
				return;
			}

			if (this.selectedRow >= 0 && this.selectedRow < this.rowCount)
			{
				QuotePage list;
				SortedStockScreen order;
				KlineChartScreen kcs;
				// columnSet 0 opens the quote page for the row, 1 drills into the board's
				// constituents and 2 opens the chart.
				if (this.columnSet == 0)
				{
					//个股
					list = new QuotePage(this);
					list.setStockCode(this.rows[this.selectedRow].code);
					MainCanvas.instance.setScreen(list);
					return;
				}
				else if (this.columnSet == 1)
				{
					//按板块下钻到成分股
					int sortKey;
					// Constituent lists use stock sort keys, so -52 and -42 become -42, 51 and 50
					// become 50, and anything else becomes 42.
					if (this.sortKey == -52
						|| this.sortKey == -42)
						sortKey = -42;
					else if (this.sortKey == 51
						|| this.sortKey == 50)
						sortKey = 50;
					else
						sortKey = 42;

					// The negative category makes the new screen use stock columns and keep the
					// passed sort key instead of a saved one.
					order = new SortedStockScreen(this,
						(short)-this.category,
						this.rows[this.selectedRow].name,
						(short)sortKey);
					order.onActivate();
					MainCanvas.instance.setScreen(order);
					return;
				}
				else
				{
					//净值曲线
					kcs = new KlineChartScreen(this);
					kcs.setStockCode(this.rows[this.selectedRow].code);
					MainCanvas.instance.setScreen(kcs);
					return;
				}
			}
		}
		else if (code == Config.keySoftLeft || code == 42)
		{
			if (this.enabled)
				return;

			// In move mode soft-left commits the move like fire.
			if (this.moveMode)
			{
				//移动自选股时按确定处理
				handleKey(Config.keyFire);
				return;
			}
			else
			{
				popupMenu.setOpen(true);
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
				return;
			}
		}

		if (code == Config.keyLeft || code == Config.keyRight)
		{
			int column = this.firstColumn;
			//左右滚动字段列
			if (code == Config.keyLeft)
			{
				if (this.firstColumn > 0)
					--this.firstColumn;
			}
			else
			{
				int size = this.columnKeys.length;
				// Right only scrolls while some column is hidden past lastColumn.
				if (this.lastColumn < size - 1)
					++this.firstColumn;
			}

			if (this.firstColumn != column)
			{
				layoutColumns();
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			}

			return;
		}
		else if (code == Config.keySoftRight || code == 35)
		{
			// Soft-right in move mode cancels without touching favourites.
			if (this.moveMode)
			{
				this.moveMode = false;
				//恢复为“选项”
				this.okLabel = "选项";
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
				return;
			}

			//自选更新，退出时提示是否需要保存
			if (this.dirty)
			{
				// The prompt is shown once; dirty is cleared, so the next press falls through to
				// the base handler.
				MainCanvas.instance.setScreen(
					new MessageScreen(this,
					800,
					8003,
					"自选有更新，是否需要保存。"));
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);

				this.dirty = false;
				return;
			}
		}

		super.handleKey(code);
	}

	protected void handleCommand(String command)
	{
		// Command 07 steps to the next sort key and returns to the first page: 42 in the stock
		// list becomes -42, the last key wraps to the first, and a key not in the list ends the
		// search at the length and also wraps to index 0.
		if (command.equals("07"))
		{
			//循环排序,列表转到首页
			int i;
			for (i = 0; i < this.sortKeys.length; ++i)
			{
				if (this.sortKey == this.sortKeys[i])
				{
					break;
				}
			}

			++i;
			if (i >= this.sortKeys.length)
				i = 0;

			this.sortKey = this.sortKeys[i];
			this.pageOffset = 0;

			onActivate();
			startHeartbeat();

			MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			return;

		}

		super.handleCommand(command);

		return;
	}

	protected void onActivate()
	{
		// Clears the row count and stamp before a new request; replies repopulate them.
		this.enabled = false;
		this.stamp = 0;
		this.rowCount = 0;

		if (this.category == 12
			|| this.category == 13)
		{
			Vector sortList;
			int pageSize;
			if (this.category == 12)
			{
				// An empty favourites list gets two default indices, which marks it as changed.
				if (Config.favorites.size() == 0)
				{
					//自选股为空时加入默认指数
					LabeledValue lv = new LabeledValue(
						1, "上证指数");
					Config.favorites.addElement(lv);
					lv = new LabeledValue(
						1399001, "深证成指");
					Config.favorites.addElement(lv);
					this.dirty = true;
				}

				sortList = Config.favorites;
				pageSize = this.pageSize;
			}
			else
			{
				sortList = Config.recentlyViewed;
				//指数很少可全部显示
				pageSize = BaseScreen.rowsPerPage;
			}

			int total = sortList.size();
			int offset = 0;
			// Example: 130 favourites with pageSize 100 give offset 30, so entries 30..129 are
			// shown; recent codes are limited to one screen page.
			if (pageSize != 0 && total > pageSize)
			{
				//只显示最后pageSize个
				offset = total - pageSize;
			}

			// totalCount equal to rowCount marks the list as fully local, which enables
			// wrap-around and row-only scrolling elsewhere.
			this.totalCount = this.rowCount = total - offset;
			this.codes = new int[total - offset];
			for (int i = offset; i < total; ++i)
			{
				LabeledValue lv = (LabeledValue)sortList.elementAt(i);
				this.codes[i - offset] = lv.code;

				int j = i - offset;
				// Only code and name are set here; the values come from loadState.
				this.rows[j].code = this.codes[j];
				this.rows[j].name = lv.text;
			}
		}

		updateScroll(this.selectedRow + this.pageOffset, this.totalCount);

		layoutColumns();
	}

	/**
	 * Parses one reply. Returns false when another request is needed (page snapped back or a read
	 * failure) and true otherwise, including replies that are ignored.
	 */
	public boolean loadState(DataInputStream dis, HttpWorker workerThread)
	{
		boolean result = true;
		try
		{
			byte field = dis.readByte();
			//服务端返回错误信息
			if ((field & 0x80) != 0)
			{
				enabled = true;
				pendingText = Config.readText(dis);
				workerThread.stopped = true;
				MainCanvas.instance.setScreen(new
					MessageScreen(this.parent, 101, pendingText));
				return true;
			}

			// Bit 2 asks the worker to stop after this reply.
			if ((field & 2) != 0)
			{
				workerThread.stopped = true;
			}

			// A clear bit 1 means a data block follows; otherwise rows are left as they are.
			if ((field & 1) == 0)
			{
				this.stamp = dis.readInt();

				// The category is read as a signed byte, so negative categories match.
				short category = (short)dis.readByte();
				if (category != this.category)
					return true;

				byte columnSet = dis.readByte();
				short sortKey = dis.readByte();

				//请求条件不一致时丢弃数据
				byte count = dis.readByte();
				short offset = dis.readShort();
				// The reply must echo the request; one made before a sort or page change is
				// dropped.
				if (this.columnSet != columnSet
					|| this.sortKey != sortKey || count != this.pageStep * BaseScreen.rowsPerPage
					|| offset != this.pageOffset)
					return true;

				int total = this.totalCount;
				this.totalCount = dis.readShort();
				// When the list shrank below the requested start, snap to the last screen page and
				// return false. For example, total 25 with rowsPerPage 10 gives (25 - 1) / 10 *
				// 10 = 20. stamp is cleared so the next request is not tied to the old data
				// version.
				if (this.totalCount > 0 && this.pageOffset >= this.totalCount)
				{
					//页起始超出总数时，转到最后一页重新请求
					this.pageOffset = (this.totalCount - 1)
						/ BaseScreen.rowsPerPage * BaseScreen.rowsPerPage;
					this.stamp = 0;

					result = false;
				}

				// The scroller is updated only when the total changed.
				if (total != this.totalCount)
				{
					updateScroll(this.selectedRow + this.pageOffset, this.totalCount);
				}

				this.rowCount = (short)dis.readShort();
				// rowCount is clamped to the rows buffer of pageSize entries.
				if (this.rowCount > this.pageSize)
					this.rowCount = this.pageSize;

				for (int i = 0; i < this.rowCount; i++)
				{
					this.rows[i].code = dis.readInt();
					this.rows[i].name = Config.readString(dis);

					//补全自选股中缺少的名称
					if (this.category == 12)
					{
						// Favourites saved without a name take the name from the reply.
						int pos = Config.indexOf(Config.favorites, this.rows[i].code);
						if (pos >= 0)
						{
							LabeledValue lv = (LabeledValue)Config.favorites.elementAt(pos);
							if (lv.text.length() <= 0)
								lv.text = this.rows[i].name;
						}
					}

					// The field order follows the column set: boards send 51, 52, 50 and 42; the
					// others send 0 and 2, and stocks add six more.
					if (this.columnSet == 1)
					{
						//板块数据
						this.rows[i].values[51] = dis.readInt();
						this.rows[i].values[52] = dis.readInt();
						this.rows[i].values[50] = dis.readInt();
						this.rows[i].values[42] = dis.readInt();
					}
					else
					{
						//净值或个股报价种类
						this.rows[i].values[0] = dis.readInt();
						this.rows[i].values[2] = dis.readInt();
						if (this.columnSet == 0)
						{
							this.rows[i].values[5] = dis.readInt();
							this.rows[i].values[6] = dis.readInt();
							this.rows[i].values[40] = dis.readInt();
							this.rows[i].values[50] = dis.readInt();
							this.rows[i].values[46] = dis.readInt();
							this.rows[i].values[48] = dis.readInt();
						}

						//前收和最新得涨跌及涨幅
						if (this.rows[i].values[2] > 0 && this.rows[i].values[0] > 0)
						{
							// Example: values[0] 1000 and values[2] 1050 give 41 = 50 and 42 =
							// 10000 * 1050 / 1000 - 10000 = 500, the change in hundredths of a
							// percent; the long product keeps 10000 * price from overflowing.
							this.rows[i].values[41] = this.rows[i].values[2] -
								this.rows[i].values[0];
							this.rows[i].values[42] = (int)(10000 * (long)this.rows[i].values[2] /
								this.rows[i].values[0] - 10000);
						}
						else
						{
							this.rows[i].values[41] = 0;
							this.rows[i].values[42] = 0;
						}
					}
				}

				// A selection outside the new rows goes back to the first row.
				if (this.selectedRow < 0 || this.selectedRow >= this.rowCount)
					this.selectedRow = 0;

				layoutColumns();
			}
		}
		catch (Exception ex)
		{
			// A reply cut short: no rows stand, and false asks again.
			this.rowCount = 0;
			result = false;
		}

		return result;
	}

	/**
	 * Writes the request in the order the reply header echoes it: stamp, category, title for
	 * negative categories, column set, sort key, row count pageStep * rowsPerPage, page offset,
	 * then the local code list, which is empty for server lists.
	 */
	public void saveState(DataOutputStream dos)
	{
		try
		{
			enabled = false;

			dos.writeInt(this.stamp);
			dos.writeByte((byte)this.category);
			if (this.category < 0)
			{
				Config.writeString(dos, this.title);
			}
			dos.writeByte(this.columnSet);
			// Sort keys are sent as one byte; every key in the sort tables is within a byte.
			dos.writeByte((byte)this.sortKey);
			dos.writeByte((byte)(this.pageStep * BaseScreen.rowsPerPage));
			dos.writeShort((short)this.pageOffset);

			short count = 0;
			if (this.codes != null)
				count = (short)this.codes.length;

			dos.writeShort(count);
			for (short i = 0; i < count; ++i)
			{
				dos.writeInt(this.codes[i]);
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The base 12 bytes are stamp 4, category 1, column set 1, sort key 1, row count 1, offset 2
	 * and code count 2; 50 favourite codes add 200, giving 212.
	 */
	public int getRequestSize()
	{
		if ((this.category == 12
			||this.category == 13)
			&& this.codes != null)
			return 12 + (this.codes.length << 2);
		else if (this.category < 0)
			return 12 + Config.utfLength(this.title);

		return 12;
	}

	public short getCommand()
	{
		return 307;
	}

	/**
	 * Rotates the column matching the sort key, in either sign, to the front. Example: keys {2,
	 * 42, 41, -2, ...} with sortKey -42 become {42, 2, 41, -2, ...}. No match leaves the order
	 * unchanged.
	 */
	private void moveSortKeyFirst()
	{
		//将sortKey相同的字段移到数组第一项
		int index;
		for (index = 0; index < this.columnKeys.length; ++index)
		{
			if (this.sortKey == this.columnKeys[index] ||
				this.sortKey == -this.columnKeys[index])
				break;
		}

		if (index < this.columnKeys.length)
		{
			short key = this.columnKeys[index];
			String name = this.columnNames[index];

			for (int i = index; i > 0; --i)
			{
				this.columnKeys[i] = this.columnKeys[i - 1];
				this.columnNames[i] = this.columnNames[i - 1];
			}
			this.columnKeys[0] = key;
			this.columnNames[0] = name;
		}
	}

	/**
	 * index is an absolute position. A local list just selects it. A server list with rowsPerPage
	 * 8 and index 19 gets offset 16 and selectedRow 3.
	 */
	protected void onScroll(int index)
	{
		int eventIndex = this.selectedRow;
		int eventOffset = this.pageOffset;
		if (this.totalCount == this.rowCount)
			//本地数据
			this.selectedRow = index;
		else
		{
			//需刷新数据
			this.pageOffset = index / BaseScreen.rowsPerPage * BaseScreen.rowsPerPage;
			this.selectedRow = index % BaseScreen.rowsPerPage;
		}

		if (eventOffset != this.pageOffset)
		{
			onActivate();
			startHeartbeat();
			MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		}
		else
		{
			if (eventIndex != this.selectedRow)
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		}
	}

	protected boolean onPointerPressed(int pointerX, int pointerY)
	{
		if (super.onPointerPressed(pointerX, pointerY))
			return true;

		// BaseScreen row 0 is the header bar, so the subtraction gives -1 for a touch on the header.
		// In move mode that becomes markRow -1, the top slot; otherwise the touch is not a row.
		int row = pointerY / BaseScreen.barHeight - 1;
		// Move mode accepts the header row as -1 so the mark can go above the first row of a page.
		if (row < (this.moveMode ? -1 : 0) || row >= BaseScreen.rowsPerPage)
			return false;

		// On the page starting at 8, a header touch in move mode gives 7, which places the mark
		// after row 7, before the first row shown.
		row += (this.moveMode ? this.markRow : this.selectedRow) / BaseScreen.rowsPerPage * BaseScreen.rowsPerPage;

		if (this.moveMode)
		{
			if (this.markRow != row)
			{
				this.markRow = row;
				// The mark is clamped to the code list of favourites and recent codes.
				if (this.codes != null && this.markRow >= this.codes.length)
					this.markRow = this.codes.length - 1;
				else if (this.markRow < 0)
					this.markRow = -1;

				if (this.scrolling)
					scroller.setPosition(this.markRow + this.pageOffset);
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			}

			return true;
		}

		if (row < this.rowCount)
		{
			if (this.selectedRow != row)
			{
				this.setSelected(row);
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			}

			return true;
		}

		return false;
	}

	protected boolean onPointerMove(int pointerX, int pointerY)
	{
		if (super.onPointerMove(pointerX, pointerY))
			return true;

		// Same row mapping as a press, but the scroller is not moved.
		int row = pointerY / BaseScreen.barHeight - 1;
		if (row < (this.moveMode ? -1 : 0) || row >= BaseScreen.rowsPerPage)
			return false;

		row += (this.moveMode ? this.markRow : this.selectedRow) / BaseScreen.rowsPerPage * BaseScreen.rowsPerPage;

		if (this.moveMode)
		{
			if (this.markRow != row)
			{
				this.markRow = row;
				if (this.codes != null && this.markRow >= this.codes.length)
					this.markRow = this.codes.length - 1;
				else if (this.markRow < 0)
					this.markRow = -1;

				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			}

			return true;
		}

		if (row < this.rowCount)
		{
			if (this.selectedRow != row)
			{
				this.setSelected(row);
				MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			}

			return true;
		}

		return false;
	}

	/**
	 * A release on a row commits it: in move mode it places the mark and commits the move,
	 * otherwise it selects the row and opens it like fire.
	 */
	protected boolean onPointerReleased(int pointerX, int pointerY)
	{
		if (super.onPointerReleased(pointerX, pointerY))
			return true;

		int row = pointerY / BaseScreen.barHeight - 1;
		if (row < (this.moveMode ? -1 : 0) || row >= BaseScreen.rowsPerPage)
			return false;

		row += (this.moveMode ? this.markRow : this.selectedRow) / BaseScreen.rowsPerPage * BaseScreen.rowsPerPage;
		if (row >= this.rowCount)
			return false;

		if (this.moveMode)
		{
			if (this.markRow != row)
			{
				this.markRow = row;
				if (this.scrolling)
					scroller.setPosition(this.markRow + this.pageOffset);
			}

			handleKey(Config.keyFire);

			return true;
		}

		if (this.selectedRow != row)
			this.setSelected(row);

		handleKey(Config.keyFire);

		return true;
	}

	/**
	 * Clamps the row to the local code list when there is one, and to 0 from below, then syncs the
	 * scroller.
	 */
	private void setSelected(int row)
	{
		this.selectedRow = row;
		if (this.codes != null && this.selectedRow >= this.codes.length)
			this.selectedRow = this.codes.length - 1;
		else if (this.selectedRow < 0)
			this.selectedRow = 0;

		if (this.scrolling)
			scroller.setPosition(this.selectedRow + this.pageOffset);
	}

	//自定义菜单命令,键盘菜单
	protected void onResume()
	{
		// Soft-key bar items; item 1 matches the case in handleKeyEvent that acts as fire.
		customItems = new MenuItem2[5];

		customItems[0] = new MenuItem2(this, Config.keySoftLeft, okLabel);
		customItems[1] = new MenuItem2(this, 1, "键盘");
		customItems[2] = new MenuItem2(this, Config.keyLeft, "左");
		customItems[3] = new MenuItem2(this, Config.keyRight, "右");
		customItems[4] = new MenuItem2(this, Config.keySoftRight, cancelLabel);

		computeItemGap();
	}

	//处理菜单命令
	public boolean handleKeyEvent(int key)
	{
		// Dispatches menu ids: 1 fire, 99 to 105 views and modes, 108 and 118 favourites, 700 to
		// 728 help, and anything else a sort choice.
		if (key == 1)
		{
			handleKey(Config.keyFire);
		}
		else if (key == 99)
		{
			MenuScreen list = new QuotePage(this);
			list.setStockCode(this.rows[this.selectedRow].code);
			if (this.columnSet == 1)
			{
				// For boards the quote page gets the negative category and the board name.
				list.mode = (short)-this.category;
				list.caption = this.rows[this.selectedRow].name;
			}

			MainCanvas.instance.setScreen(list);
		}
		else if (key == 100)
		{
			IndicatorOrderMenu dialog = new IndicatorOrderMenu(this,
				this.columnKeys, this.columnNames);
			MainCanvas.instance.setScreen(dialog);
		}
		else if (key == 101)
		{
			// Move mode starts with the mark on the selected row, and the left soft key becomes
			// confirm.
			this.moveMode = true;
			this.markRow = this.selectedRow;

			this.okLabel = "确定";
			return true;
		}
		else if (key == 102)
		{
			MainCanvas.instance.setScreen(new
				WatchlistDialog(this, (short)1, 0));
			return true;
		}
		else if (key == 103 ||
			key == 104 ||
			key == 105)
		{
			// Switching boards keeps the board columns and sort key, rebuilds the menu for the new
			// category and sends a new request.
			if (key == 103)
			{
				this.title = "概念板块";
				this.category = 14;
			}
			else if (key == 104)
			{
				this.title = "行业板块";
				this.category = 15;
			}
			else
			{
				this.title = "地区板块";
				this.category = 16;
			}

			buildMenu(this.columnSet + 1);

			onActivate();
			startHeartbeat();
			return true;
		}
		else if (key == 108 ||
			key == 118)
		{
			// Add is offered only for a code not in favourites and remove only for one that is.
			int pos = Config.indexOf(Config.favorites, this.rows[this.selectedRow].code);
			if (pos < 0 && key == 108)
			{
				MainCanvas.instance.setScreen(new
					WatchlistDialog(this, (short)1,
					this.rows[this.selectedRow].code));
			}
			else if (pos >= 0 && key == 118)
			{
				MainCanvas.instance.setScreen(new
					WatchlistDialog(this, (short)2,
					this.rows[this.selectedRow].code));
			}
		}
		else if (key >= 700
			&& key <= 728)
		{
			// The help id is key - 600: 712 gives 112.
			MainCanvas.instance.setScreen(new MessageScreen(
				this, 105, key - 700 + 100, ""));
		}
		else
		{
			//排序命令
			int column = key - 2;
			short sortKey = this.sortKey;
			if (column >= 0 && column < this.sortKeys.length)
				this.sortKey = this.sortKeys[column];
			else
				this.sortKey = 0;

			// A changed key reloads from the first page with the sort column moved to the front;
			// the heartbeat is restarted either way.
			if (sortKey != this.sortKey)
			{
				//排序改变后从首页重新加载
				this.pageOffset = 0;
				moveSortKeyFirst();

				onActivate();
			}

			startHeartbeat();
		}
		return true;
	}

	/**
	 * The parameter is columnSet + 1: 1 for stocks, 2 for boards and anything else for funds.
	 */
	private void buildMenu(int columnSet)
	{
		//先清空菜单项
		popupMenu.items.removeAllElements();

		MenuItem item;
		MenuItem subItem = new MenuItem(0, "排列顺序");

		if (columnSet == 1)
		{
			popupMenu.add(new MenuItem(1, "个股行情"));
			// Category 11 gets no sort submenu.
			if (this.category != 11)
			{
				for (int i = 0; i < stockSortKeys.length; ++i)
					subItem.add(new MenuItem(
						i + 2,
						StockQuote.getFieldName(stockSortKeys[i])));

				popupMenu.add(subItem);
			}

			if (this.category == 12)
			{
				popupMenu.add(new MenuItem(102,
					"添加自选股"));
				popupMenu.add(new MenuItem(101,
					"移动自选股"));
			}
		}
		else if (columnSet == 2)
		{
			popupMenu.add(new MenuItem(1, "板块细节"));
			popupMenu.add(new MenuItem(99,
				"板块指数"));
			item = new MenuItem(0, "板块切换");
			switch (this.category)
			{
				case 14:
					item.add(new MenuItem(104, "行业板块"));
					item.add(new MenuItem(105, "地区板块"));
					break;
				case 15:
					item.add(new MenuItem(103, "概念板块"));
					item.add(new MenuItem(105, "地区板块"));
					break;
				case 16:
					item.add(new MenuItem(103, "概念板块"));
					item.add(new MenuItem(104, "行业板块"));
					break;
				default:
					break;
			}
			popupMenu.add(item);

			for (int i = 0; i < boardSortKeys.length; ++i)
				subItem.add(new MenuItem(
					i + 2,
					StockQuote.getFieldName(boardSortKeys[i])));
			popupMenu.add(subItem);
		}
		else
		{
			popupMenu.add(new MenuItem(1, "净值曲线"));

			for (int i = 0; i < fundSortKeys.length; ++i)
			{
				// Fund keys 2 and -2 get explicit descending and ascending labels.
				if (fundSortKeys[i] == 2)
				{
					subItem.add(new MenuItem(
						i + 2,
						"净值-降序"));
				}
				else if (fundSortKeys[i] == -2)
				{
					subItem.add(new MenuItem(
						i + 2,
						"净值-升序"));
				}
				else
				{
					subItem.add(new MenuItem(
						i + 2,
						StockQuote.getFieldName(fundSortKeys[i])));
				}
			}
			popupMenu.add(subItem);
		}

		// The favourites entry depends on whether the selected row's code is already a favourite.
		if (Config.indexOf(Config.favorites, this.rows[this.selectedRow].code) >= 0)
			popupMenu.add(
				new MenuItem(118, "从自选股中删除"));
		else
			popupMenu.add(
				new MenuItem(108, "加入到自选股"));

		popupMenu.add(new MenuItem(100, "设置指标顺序"));

		String indicator = "帮助";
		// The help id depends on the column set and the category.
		if (columnSet == 1)
		{
			if (this.category == 12)
			{
				popupMenu.add(new MenuItem(700, indicator));
			}
			else if (this.category == 11)
			{
				popupMenu.add(new MenuItem(701, indicator));
			}
			else if (this.category == 13)
			{
				popupMenu.add(new MenuItem(707, indicator));
			}
			else if (this.category != -14
				&& this.category != -15
				&& this.category != -16)
			{
				popupMenu.add(new MenuItem(712, indicator));
			}
			else
			{
				popupMenu.add(new MenuItem(719, indicator));
			}
		}
		else if (columnSet == 2)
		{
			if (this.category == 14
				|| this.category == 15
				|| this.category == 16)
				popupMenu.add(new MenuItem(718, indicator));
		}
		else
		{
			if (this.category == 17)
				popupMenu.add(new MenuItem(721, indicator));
		}
	}

	public void dispose()
	{
		//根据当前个股设置是否要显示加入自选或从自选中删除
		if (Config.indexOf(Config.favorites, this.rows[this.selectedRow].code) >= 0)
			popupMenu.replace(108,
				118, "从自选股中删除");
		else
			popupMenu.replace(118,
				108, "加入到自选股");
	}

	/**
	 * Copies the new order into the arrays in place, so drawing and moveSortKeyFirst use it, and
	 * stores it under the key for this category's column set; the arguments may not be longer than
	 * the current columns.
	 */
	public void saveColumns(short[] columnKeys, String[] columnNames)
	{
		for (int i = 0; i < columnKeys.length; ++i)
		{
			this.columnKeys[i] = columnKeys[i];
			this.columnNames[i] = columnNames[i];
		}

		if (category == 14 || category == 15 || category == 16)
			IndicatorOrderMenu.saveToStore("BKCol", this.columnKeys);
		else if (category == 17)
			IndicatorOrderMenu.saveToStore("FUNDCol", this.columnKeys);
		else
			IndicatorOrderMenu.saveToStore("STOCKCol", this.columnKeys);
	}

	/**
	 * Fills the caller's arrays from this category's default set; they may not be longer than the
	 * defaults.
	 */
	public void loadDefaultColumns(short[] columnKeys, String[] columnNames)
	{
		short[] defaultKeys;
		String[] defaultNames;

		if (category == 14 || category == 15 || category == 16)
		{
			//板块指数数据
			defaultKeys = boardColumnKeys;
			defaultNames = boardColumnNames;
		}
		else if (category == 17)
		{
			//基金净值数据
			defaultKeys = fundColumnKeys;
			defaultNames = fundColumnNames;
		}
		else
		{
			defaultKeys = stockColumnKeys;
			defaultNames = stockColumnNames;
		}

		for (int i = 0; i < columnKeys.length; ++i)
		{
			columnKeys[i] = defaultKeys[i];
			columnNames[i] = defaultNames[i];
		}
	}

	/**
	 * Returns the buffer capacity, pageSize, not the number of valid rows.
	 */
	public int getRowCount()
	{
		return this.rows.length;
	}

	/**
	 * Steps the selection with wrap-around within the valid rows.
	 */
	public StockQuote nextRow()
	{
		++this.selectedRow;
		if (this.selectedRow >= this.rowCount)
			this.selectedRow = 0;

		return this.rows[this.selectedRow];
	}

	public StockQuote previousRow()
	{
		--this.selectedRow;
		if (this.selectedRow < 0)
			this.selectedRow = this.rowCount - 1;

		return this.rows[this.selectedRow];
	}

	/**
	 * Returns a copy of the default name for the key, or "" when the key is unknown.
	 */
	private static String findName(short field, short[] keys, String[] names)
	{
		for (int i = 0; i < keys.length; ++i)
		{
			if (field == keys[i])
				return new String(names[i]);
		}

		return "";
	}

	/**
	 * Record layout: the key string, an int giving the payload offset, the marker "x", then one
	 * short per column set with the current sortKey put in at columnSet.
	 */
	private boolean saveSortRecord()
	{
		RecordStoreWrapper warehouse = RecordStoreWrapper.open("emstock");
		DataWriter writer = null;

		String key = "sortid";
		int count = this.savedSortKeys.length;
		if (count <= 0)
			return false;

		try
		{
			warehouse.clearRecord(key);

			writer = new DataWriter();
			writer.writeString(key);
			// The offset is the byte length of the key string so far plus 4 for the int itself.
			int position = writer.toByteArray().length;
			writer.writeInt(position + 4);

			writer.writeString("x");
			short value;
			for (int i = 0; i < count; ++i)
			{
				value = this.savedSortKeys[i];
				if (i == this.columnSet)
					value = this.sortKey;

				writer.writeShort(value);
			}
			writer.buffer.close();

			warehouse.save(key,
				writer.buffer.toByteArray());
			writer.close();
		}
		catch (Exception ex)
		{
			return false;
		}
		finally
		{
			warehouse.close();
		}

		return true;
	}

	/**
	 * Reads the layout written by saveSortRecord, skipping the key and offset; a marker other than
	 * "x" is read as the last key, with the others in reverse order. Any failure returns false so
	 * the constructor tries the older store.
	 */
	private boolean loadSortRecord()
	{
		if (!RecordStoreWrapper.storeExists("emstock"))
			return false;

		RecordStoreWrapper warehouse = null;
		BinaryReader reader = null;
		try
		{
			warehouse = RecordStoreWrapper.open("emstock");

			String key = "sortid";
			byte[] data = warehouse.load(key);

			if (data == null)
				return false;

			reader = new BinaryReader(key, data);

			//跳过记录头部
			String columnSet = reader.readString();
			reader.readInt();

			columnSet = reader.readString();
			if (columnSet.equals("x"))
			{
				for (int i = 0; i < this.savedSortKeys.length; ++i)
					this.savedSortKeys[i] = reader.readShort();
			}
			else
			{
				int index = this.savedSortKeys.length - 1;
				this.savedSortKeys[index] = Short.parseShort(columnSet);
				for (--index; index >= 0; --index)
					this.savedSortKeys[index] = reader.readShort();
			}
			reader.close();
		}
		catch (Exception ex)
		{
			return false;
		}
		finally
		{
			warehouse.close();
		}

		return true;
	}

	/**
	 * For categories that restore a saved sort key, a changed key is saved. On success the older
	 * store is deleted; otherwise the older store is rewritten with an "x" record and then each
	 * key as decimal text.
	 */
	protected void reset()
	{
		super.reset();

		//排序字段有变化时保存，失败时写入旧的sortid记录库
		if (category >= 0 && category != 12 && category != 11 && category != 13 && this.sortKey != this.savedSortKeys[this.columnSet])
		{
			if (saveSortRecord())
			{
				RecordStoreWrapper.delete("sortid");
				return;
			}

			RecordStore meta = null;
			try
			{
				RecordStoreWrapper.delete("sortid");
				int count = this.savedSortKeys.length;

				if (count <= 0)
					return;

				meta = RecordStore.openRecordStore("sortid", true);

				String input = "x";
				byte[] output = input.getBytes();
				meta.addRecord(output, 0, output.length);

				Short shortValue;
				for (int i = 0; i < count; ++i)
				{
					shortValue = new Short(this.savedSortKeys[i]);
					if (i == this.columnSet)
						shortValue = new Short(this.sortKey);

					output = shortValue.toString().getBytes();
					meta.addRecord(output, 0, output.length);
				}
			}
			catch (Exception ex)
			{
				return;
			}
			finally
			{
				if (meta != null)
				{
					try
					{
						meta.closeRecordStore();
					}
					catch (Exception e2)
					{
					}
				}
			}
		}
	}
}
