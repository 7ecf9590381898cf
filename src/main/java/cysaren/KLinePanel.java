/*
 * Draws the frame of a quote chart: a header with the stock name or code and three quote values,
 * then an upper price area and an optional lower area with grid lines and value labels on the left
 * axis. The price scale comes from prices, top to bottom in five steps, and the lower scale from
 * pivots. priceToY, volumeToY and indexToX turn values and slot indices into pixels using left,
 * right and the area bounds. Subclasses fill these fields in prepareData, which drawContent calls
 * first, and supply getCount and label. selectedIndex2 is a cursor over the slots, moved by keys
 * and taps, and while it is set the axis price labels are hidden.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

public class KLinePanel extends MenuScreen
{
  protected boolean hasSplit = false;
  /**
   * prices[0] is the value at upperTop and prices[4] the value at upperBottom; [1], [2] and [3]
   * label the quarter, middle and three-quarter lines.
   */
  protected int[] prices = new int[5];
  /**
   * pivots[0] labels lowerTop, pivots[2] labels lowerBottom, and pivots[1] labels the middle line
   * drawn when showVolume is set.
   */
  protected int[] pivots = new int[3];
  protected int latestTime = 0;
  protected boolean showVolume = true;
  protected short lineStyle = 5;
  protected int left = 0;
  protected int right = 0;
  protected int height = 0;
  protected int top = 0;
  protected int bottom = 0;
  protected int upperTop = 0;
  protected int upperBottom = 0;
  protected int lowerTop = 0;
  protected int lowerBottom = 0;
  /**
   * Number of horizontal slots from left to right; indexToX, taps and the up/down step of rows/4
   * all use it.
   */
  protected int rows = 241;
  protected int scrollOffset = 0;
  /**
   * Cursor slot index, or -1 when no slot is selected.
   */
  protected int selectedIndex2 = -1;

  public KLinePanel(BaseScreen paramBaseScreen) {
    super(paramBaseScreen);
    this.loading = true;
    this.showTitleBar = false;
    this.okLabel = "菜单";
  }

  protected void prepareData() {
  }

  protected String label(int paramInt) {
    return "";
  }

  protected void drawKeypad(Graphics paramGraphics) {
  }

  protected void drawContent(Graphics paramGraphics) {
    prepareData();

    CellValue localCellValue = new CellValue();
    localCellValue.decimals = 0;
    localCellValue.market = this.session.code;
    localCellValue.subType = this.session.getValue((short)0);

    paramGraphics.setFont(Config.font);

    if (BaseScreen.titleIcon != null) {
      // Anchor 20 is Graphics.TOP|LEFT. The icon is centred vertically in the title bar, and its
      // width is stored so the text after it starts beyond the icon.
      paramGraphics.drawImage(BaseScreen.titleIcon, 0, (BaseScreen.barHeight - BaseScreen.titleIcon.getHeight()) / 2, 20);

      BaseScreen.titleIconWidth = BaseScreen.titleIcon.getWidth();
    } else {
      BaseScreen.titleIconWidth = 0;
    }

    // i is the width of the left header column: the icon plus the width of a sample name.
    int i = Config.font.stringWidth("上证指数") + BaseScreen.titleIconWidth;

    if (this.session.name.length() != 0) {
      paramGraphics.setColor(Config.textColor);
      paramGraphics.drawString(this.session.name, BaseScreen.titleIconWidth, Config.baseline + (this.height - BaseScreen.barHeight) / 2, 20);
    }
    else {
      localCellValue.type = -2;
      localCellValue.rawValue = this.session.code;
      localCellValue.draw(paramGraphics, BaseScreen.titleIconWidth, Config.baseline + (this.height - BaseScreen.barHeight) / 2, 20);
    }

    localCellValue.decimals = 2;

    // j is a third of the header height less two line gaps; values are drawn at j and at
    // 2j+lineGap.
    int j = (this.height - (Config.lineGap << 1)) / 3;
    String str1 = StockQuote.formatPrice(this.session.getValue((short)41), this.session.code);
    int k = Config.measureText(str1, 2);
    int m;
    // k becomes the width of the right column, the wider of the price text and the time label;
    // anchor 24 is TOP|RIGHT.
    if (this.latestTime > 0) {
      paramGraphics.setColor(Config.itemColor);
      m = Config.drawText(paramGraphics, label(this.latestTime), BaseScreen.screenWidth, (j << 1) + Config.lineGap, 24, Config.itemColor, 2);

      if (k < m) {
        k = m;
      }
    }
    localCellValue.type = 2;
    localCellValue.rawValue = this.session.getValue((short)2);
    String str2 = StockQuote.formatValue(localCellValue.rawValue, this.session.code);
    m = Config.measureText(str2, 2);
    // n right-aligns the middle value so that its text is centred between the left column end i
    // and the right column start screenWidth-k. With screenWidth 240, k 60, i 70 and m 50, n is
    // 150, the text spans 100..150, and its centre 125 matches the centre of 70..180.
    int n = (BaseScreen.screenWidth - k + i + m) / 2;
    localCellValue.draw(paramGraphics, n, j, 24);
    localCellValue.type = 41;
    localCellValue.rawValue = this.session.getValue((short)41);
    localCellValue.draw(paramGraphics, BaseScreen.screenWidth, j, 24);
    localCellValue.type = 6;
    localCellValue.rawValue = this.session.getValue((short)6);
    localCellValue.draw(paramGraphics, n, (j << 1) + Config.lineGap, 24);

    // From here n is one pixel left of the chart's vertical axis, where the axis labels are
    // right-aligned.
    n = this.left - 1;
    paramGraphics.setColor(Config.borderColor);
    paramGraphics.drawRect(0, this.top, BaseScreen.screenWidth - 1, this.bottom - this.top);

    if (this.hasSplit) {
      paramGraphics.drawLine(0, this.upperTop - 1, BaseScreen.screenWidth - 1, this.upperTop - 1);
      paramGraphics.drawLine(0, this.upperBottom + 1, BaseScreen.screenWidth - 1, this.upperBottom + 1);
    }

    paramGraphics.drawLine(this.left, this.upperTop, this.left, this.upperBottom);
    if (this.lowerBottom > this.lowerTop) {
      paramGraphics.drawLine(0, this.lowerTop - 1, BaseScreen.screenWidth - 1, this.lowerTop - 1);
      paramGraphics.drawLine(this.left, this.lowerTop, this.left, this.lowerBottom);
    }

    // Axis price labels appear only when there is no cursor. Anchor 40 is BOTTOM|RIGHT, so the
    // labels at grid lines sit just above them, shifted down by half a line gap.
    if (this.selectedIndex2 < 0) {
      localCellValue.type = 2;
      localCellValue.rawValue = this.prices[0];
      localCellValue.draw(paramGraphics, n, this.upperTop, 24);
      localCellValue.rawValue = this.prices[4];
      localCellValue.draw(paramGraphics, n, this.upperBottom, 40);
    }

    if (this.hasSplit) {
      // setStrokeStyle(1) is Graphics.DOTTED; once set, it applies to every line drawn afterwards
      // in this method.
      paramGraphics.setStrokeStyle(1);
    }

    int i1 = (this.upperTop + this.upperBottom) / 2;
    if (this.selectedIndex2 < 0) {
      localCellValue.rawValue = this.prices[2];
      localCellValue.draw(paramGraphics, n, i1 + Config.lineGap / 2, 40);
    }
    paramGraphics.drawLine(this.left, i1, BaseScreen.screenWidth, i1);
    // Without a split, the vertical midline is solid and the two quarter verticals are dotted,
    // each spanning both areas.
    if (!this.hasSplit) {
      int i2 = (this.left + this.right) / 2;
      paramGraphics.drawLine(i2, this.upperTop, i2, this.lowerBottom);

      paramGraphics.setStrokeStyle(1);
      int i3 = (this.left * 3 + this.right) / 4;
      paramGraphics.drawLine(i3, this.upperTop, i3, this.lowerBottom);
      i3 = (this.left + this.right * 3) / 4;
      paramGraphics.drawLine(i3, this.upperTop, i3, this.lowerBottom);
    }

    int i4 = (this.upperTop * 3 + this.upperBottom) / 4;
    if (this.selectedIndex2 < 0) {
      localCellValue.rawValue = this.prices[1];
      localCellValue.draw(paramGraphics, n, i4 + Config.lineGap / 2, 40);
    }
    paramGraphics.drawLine(this.left, i4, BaseScreen.screenWidth, i4);
    i4 = (this.upperTop + this.upperBottom * 3) / 4;
    if (this.selectedIndex2 < 0) {
      localCellValue.rawValue = this.prices[3];
      localCellValue.draw(paramGraphics, n, i4 + Config.lineGap / 2, 40);
    }
    paramGraphics.drawLine(this.left, i4, BaseScreen.screenWidth, i4);

    // The lower area is drawn only when it has positive height; its labels use lineStyle as the
    // value type.
    if (this.lowerBottom > this.lowerTop) {
      localCellValue.type = this.lineStyle;

      localCellValue.rawValue = this.pivots[0];
      localCellValue.draw(paramGraphics, n, this.lowerTop, 24);
      localCellValue.rawValue = this.pivots[2];
      localCellValue.draw(paramGraphics, n, this.lowerBottom, 40);
      if (this.showVolume) {
        int i5 = (this.lowerTop + this.lowerBottom) / 2;
        paramGraphics.drawLine(this.left, i5, BaseScreen.screenWidth, i5);

        localCellValue.rawValue = this.pivots[1];
        localCellValue.draw(paramGraphics, n, i5 + Config.lineGap / 2, 40);
      }
    }
  }

  protected int indexToX(int paramInt) {
    // Linear interpolation: slot 0 maps to left and slot rows maps to right. With left 30, right
    // 270 and rows 241, slot 120 gives 36030/241 = 149.
    return (this.left * (this.rows - paramInt) + this.right * paramInt) / this.rows;
  }

  // maps a price into the upper chart area, clamped to its bounds
  protected final int priceToY(int paramInt) {
    // The long casts keep products of pixel and price differences from overflowing int. With
    // upperTop 20, upperBottom 120, prices[0] 1100, prices[4] 1000 and price 1050, the result is
    // (20*50+120*50)/100 = 70. Equal bounds make the division throw ArithmeticException.
    int i = (int)(((long)this.upperTop * (paramInt - this.prices[4]) + (long)this.upperBottom * (this.prices[0] - paramInt)) / (this.prices[0] - this.prices[4]));

    if (i < this.upperTop)
      i = this.upperTop;
    else if (i > this.upperBottom) {
      i = this.upperBottom;
    }
    return i;
  }

  // maps a value into the lower chart area, clamped to its bounds
  protected final int volumeToY(int paramInt) {
    // Same mapping as priceToY, with pivots[0] at lowerTop and pivots[2] at lowerBottom; pivots[0]
    // must differ from pivots[2].
    int i = (int)(((long)this.lowerTop * (paramInt - this.pivots[2]) + (long)this.lowerBottom * (this.pivots[0] - paramInt)) / (this.pivots[0] - this.pivots[2]));

    if (i < this.lowerTop)
      i = this.lowerTop;
    else if (i > this.lowerBottom) {
      i = this.lowerBottom;
    }
    return i;
  }

  /**
   * Number of data slots; returning 0 here disables the cursor keys and chart taps until a
   * subclass overrides it.
   */
  protected int getCount() {
    return 0;
  }

  protected void handleKey(int paramInt) {
    int i;
    if (((paramInt == Config.keyLeft) || (paramInt == Config.keyRight) || (paramInt == Config.keyUp) || (paramInt == Config.keyDown) || (paramInt == Config.keySoftRight) || (paramInt == 35)) && ((i = getCount()) > 0))
    {
      // j is the first slot of the last window of rows slots and is never below 0; for example,
      // 300 slots and rows 241 give j 59.
      int j = i - this.rows;
      if (j < 0) {
        j = 0;
      }
      int k = this.selectedIndex2;
      // Right soft or '#' (35) clears the cursor. Left steps back, and from j or from no cursor it
      // wraps to the last slot.
      if ((paramInt == Config.keySoftRight) || (paramInt == 35)) {
        this.selectedIndex2 = -1;
      } else if (paramInt == Config.keyLeft) {
        if (this.selectedIndex2 <= j)
          this.selectedIndex2 = (i - 1);
        else
          this.selectedIndex2 -= 1;
      }
      else if (this.selectedIndex2 >= j) {
        // Up, down and right act only on an existing cursor. Up and down jump rows/4 slots,
        // clamped to j and to the last slot; right steps forward and wraps from the last slot back
        // to j.
        if (paramInt == Config.keyUp) {
          this.selectedIndex2 -= this.rows / 4;
          if (this.selectedIndex2 < j)
            this.selectedIndex2 = j;
        }
        else if (paramInt == Config.keyDown) {
          this.selectedIndex2 += this.rows / 4;
          if (this.selectedIndex2 >= i)
            this.selectedIndex2 = (i - 1);
        }
        else if (this.selectedIndex2 == i - 1)
          this.selectedIndex2 = j;
        else {
          this.selectedIndex2 += 1;
        }

      }

      // Only an actual change is consumed. Otherwise, for example right soft with no cursor, the
      // key falls through to MenuScreen's handling.
      if (k != this.selectedIndex2) {
        MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);

        return;
      }
    }

    super.handleKey(paramInt);
  }

  protected final int measureWidth()
  {
    // Starts from the width of a sample percent string and widens it to fit the five price labels
    // and the first two pivot labels, then adds a 2 pixel margin.
    int i = Config.measureText("-8.88%", 2);
    CellValue localCellValue;
    (localCellValue = new CellValue()).market = this.session.code;

    localCellValue.type = 2;
    for (int j = 0; j < 5; j++) {
      localCellValue.rawValue = this.prices[j];
      int k = Config.measureText(localCellValue.format(), 2);
      if (i < k) {
        i = k;
      }
    }

    localCellValue.type = this.lineStyle;
    for (int j = 0; j < 2; j++) {
      localCellValue.rawValue = this.pivots[j];
      int m = Config.measureText(localCellValue.format(), 2);
      if (i < m) {
        i = m;
      }
    }

    return i + 2;
  }

  protected final boolean onPointerReleased(int paramInt1, int paramInt2) {
    if (super.onPointerReleased(paramInt1, paramInt2)) {
      return true;
    }
    int i;
    // A tap counts only inside the chart's x range and within either the upper or the lower area.
    if (((i = getCount()) <= 0) || (paramInt1 < this.left) || (paramInt1 > this.right) || (((paramInt2 < this.upperTop) || (paramInt2 > this.upperBottom)) && ((paramInt2 < this.lowerTop) || (paramInt2 > this.lowerBottom))))
    {
      return false;
    }
    KLinePanel localKLinePanel = this;

    // Converts x to a slot: with left 30, right 270 and rows 241, x 150 gives 120*241/240 = 120,
    // and a zero-width chart picks the middle slot. scrollOffset then shifts the slot into the
    // data range.
    if (localKLinePanel.right > localKLinePanel.left)
      paramInt1 = (paramInt1 - localKLinePanel.left) * localKLinePanel.rows / (localKLinePanel.right - localKLinePanel.left);
    else {
      paramInt1 = localKLinePanel.rows / 2;
    }
    paramInt1 += this.scrollOffset;
    if ((paramInt1 >= 0) && (paramInt1 < i) && (this.selectedIndex2 != paramInt1))
    {
      this.selectedIndex2 = paramInt1;

      MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);

      return true;
    }

    return false;
  }

  /**
   * Both overrides only pass the call on to the superclass.
   */
  public void setStockCode(int code)
  {
    super.setStockCode(code);
  }

  protected void setSession(StockQuote paramStockQuote)
  {
    super.setSession(paramStockQuote);
  }
}
