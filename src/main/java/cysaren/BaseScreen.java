/*
 * Base screen that every page builds on. It paints a shared frame: a title bar, a bottom soft-key
 * bar, an optional two-row digit keypad, the input box, a scroll bar, a popup menu, a loading bar
 * and the message or connecting overlays, plus a marquee strip below screenHeight that cycles
 * through quoteList. Keys and pointer events pass through onKeyPressed and
 * handlePress/handleDrag/handleRelease. These give open overlays, the popup and the input box
 * first claim, then fall to the overridable handleKey, onMenuAction and onPointer hooks. Static
 * helpers read and write the binary fields for login, sync, quote list, status and ad image
 * replies, and they share static state across all screens. startHeartbeat binds an HttpWorker to
 * the current screen only when getCommand or restartPending asks for one.
 */
package cysaren;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseScreen implements KeyHandler {
  /**
   * Paint styles. STYLE_SELECTED fills with selectedBg and draws a pressed bevel. STYLE_NORMAL is
   * used for bar buttons and STYLE_PLAIN for keypad keys.
   */
  private static int STYLE_NORMAL = 1;
  private static int STYLE_SELECTED = 2;
  protected static int STYLE_PLAIN = 3;

  /**
   * titleIconWidth is refreshed on every paint that shows the title bar, and is 0 when there is no
   * icon.
   */
  protected static Image titleIcon;
  protected static int titleIconWidth = 0;
  /**
   * screenHeight is the bottom of the page area; the marquee strip is painted from screenHeight
   * down to screenHeight + barHeight.
   */
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  public static int barHeight = 26;
  /**
   * Used by drawTitle to cap drawn lines and by updateScroll to decide whether the scroll bar is
   * needed.
   */
  public static int rowsPerPage = 10;

  /**
   * handleCommand uses parent to parent new pages and walks the parent chain to find a
   * StockMatchScreen.
   */
  protected BaseScreen parent = null;

  protected boolean showTitleBar = true;
  /**
   * An empty okLabel or cancelLabel drops that button from the default bottom bar.
   */
  protected String okLabel = "确认";
  protected String cancelLabel = "取消";

  /**
   * handleKey refuses to open the popup menu while session.code is 0 or less.
   */
  protected StockQuote session = new StockQuote();
  /**
   * When true, handleCommand retargets this screen to a typed six-digit code instead of opening a
   * new QuotePage.
   */
  protected boolean loading = false;
  /**
   * A single static instance, so every screen reads and edits the same typed text and input mode.
   */
  protected static KeypadScreen inputBox = new KeypadScreen(6, 16);
  protected boolean enabled = true;
  protected String pendingText = "";
  /**
   * handleCommand clears this flag on a reused StockMatchScreen.
   */
  protected boolean pending = false;

  /**
   * Read and cleared by startHeartbeat; a set flag lets a worker start even when getCommand
   * returns 0.
   */
  protected boolean restartPending = false;
  protected HttpWorker heartbeat;
  protected static String serverUrl = "mobile.quotes.example:80";

  /**
   * While non-null, drawLoadingBar paints the bar; animFrame is static and is advanced by
   * tickWaiting and reset to 0 by stopWaiting.
   */
  private TickThread waitingAnimation = null;
  private static int animFrame = 0;
  /**
   * Set by writeLoginRequest and cleared by readLoginResponse or by cancel; while set, the bottom
   * bar shows only cancel and the connecting box is drawn.
   */
  public boolean connecting = false;

  boolean scrolling = false;
  ScrollBar scroller = new ScrollBar(this);
  /**
   * Area the page content may use; its right edge stops one pixel left of the scroll track while
   * scrolling is on.
   */
  protected Rect clipRect = new Rect();

  /**
   * Cleared whenever the pushed-message overlay is closed or opened for details.
   */
  protected DelayThread pendingThread = null;
  protected boolean showingMessage = false;
  /**
   * Passed as the second NewsItem argument when a pushed message is opened for details.
   */
  protected int selectedIndex = 0;
  /**
   * Wrapped lines shown by drawPushedMessage; the overlay draws nothing while either is null.
   */
  protected Vector titleLines;
  protected Vector textLines;
  protected static String messageTitle;
  protected static String messageText;
  /**
   * Filled by readQuotes. drawMarquee shows the entry at currentQuote, and '*' or a tap on the
   * strip opens it.
   */
  protected static Vector quoteList = new Vector();
  protected static int marqueeColor = Config.lineColor;
  protected static int currentQuote = 0;
  /**
   * drawMarquee moves marqueeStart up to marqueeChar while the rest of the text is still about a
   * screen wide. Once marqueeChar passes the end of the text, it resets both and steps to the next
   * quote.
   */
  protected static int marqueeChar = 0;
  protected static int marqueeStart = 0;
  /**
   * Vertical offset subtracted from the marquee baseline; barHeight puts the text on the strip
   * row, 0 puts it one bar lower.
   */
  protected static int marqueePixel = BaseScreen.barHeight;
  protected static MarqueeThread marqueeThread = null;
  protected static String statusText = "";
  /**
   * Derived from accessLevel at login. accessLevel and sessionId come from the login reply and are
   * echoed back by writeStatus.
   */
  protected static boolean restricted = false;
  private static short accessLevel;
  private static int sessionId;

  MenuItem popupMenu = new MenuItem();
  /**
   * Record store that readAdImage rewrites with the newest ad image.
   */
  protected static String recordStoreName = "eadimg";

  protected static Image adImage = null;
  /**
   * Sent by writeAdRequest and compared with the version in each ad reply.
   */
  protected static int adVersion = 0;

  /**
   * When set, these replace the default ok/keyboard/cancel buttons, spaced by customItemGap from
   * computeItemGap.
   */
  protected MenuItem2[] customItems = null;
  private int customItemGap = 0;
  /**
   * Rebuilt on every paint and read by hitTest, so touches always match the buttons drawn last.
   */
  private MenuItem2[] menuItems = null;
  private int menuItemGap = 0;
  /**
   * Button or keypad key under the pointer; a true selected flag marks a keypad key rather than a
   * bar button.
   */
  private MenuItem2 focusedItem = null;
  protected boolean showKeypad = false;
  protected boolean inputSuppressed = false;
  protected boolean allowKeyboard = true;


  /**
   * Leaves parent null and does not set the popup menu's owner.
   */
  public BaseScreen() {
  }

  public BaseScreen(BaseScreen parent) {
    this();
    this.parent = parent;
    this.popupMenu.setOwner(this);
  }

  /**
   * Recomputes geometry after a size change. The track is placed at the right edge, from just
   * below the title bar to screenHeight - 1. This must happen before scroller.layout and before
   * clipRect reads track.left.
   */
  public void relayout() {
    scroller.track.setBounds(screenWidth - ScrollBar.barWidth - 1, barHeight + 1, screenWidth - 1, screenHeight - barHeight - 1);
    scroller.layout();
    clipRect.setBounds(0, 0, screenWidth, screenHeight);
    if (scrolling) {
      clipRect.right = scroller.track.left - 1;
    }
    else {
      clipRect.right = screenWidth;
    }
    if (popupMenu != null) {
      popupMenu.layout();
    }
    if (customItems != null) {
      computeItemGap();
    }
    inputBox.layoutDialog();
  }

  /**
   * Paints back to front inside the graphics clip, using the clip to skip regions that need no
   * redraw.
   */
  public void paint(Graphics gr) {
    int i, x, y;
    // The clip as left, top, right, bottom, matching Rect's use elsewhere.
    Rect clip = new Rect(gr.getClipX(), gr.getClipY(), gr.getClipX() + gr.getClipWidth(), gr.getClipY() + gr.getClipHeight());
    // The marquee strip lies below screenHeight, so it is repainted only when the clip reaches
    // that strip.
    if (clip.intersects(0, screenHeight, screenWidth, screenHeight + barHeight)) {
      drawMarquee(gr);
    }
    if (!clip.intersects(0, 0, screenWidth, screenHeight)) {
      return;
    }
    // A popup that is not full screen is painted over the existing frame, leaving the rest of the
    // screen untouched.
    if (popupMenu.isOpen() && !popupMenu.fullScreen) {
      if (clip.overlaps(popupMenu.bounds)) {
        popupMenu.paint(gr);
      }
      return;
    }
    // Color 0 clears the page to black before the bars are drawn.
    gr.setColor(0);
    gr.fillRect(0, 0, screenWidth, screenHeight);
    gr.setFont(Config.font);
    if (showTitleBar) {
      gr.setColor(Config.panelColor);
      gr.fillRect(0, 0, screenWidth, barHeight);
      gr.setColor(Config.lineColor);
      gr.drawLine(0, barHeight - 1, screenWidth, barHeight - 1);
      if (titleIcon != null) {
        gr.drawImage(titleIcon, 0, (barHeight - titleIcon.getHeight()) / 2, 20);
        titleIconWidth = titleIcon.getWidth();
      }
      else {
        titleIconWidth = 0;
      }
    }
    // Top of the bottom button bar; Config.baseline is then added so y becomes the text position.
    y = screenHeight - barHeight;
    gr.setColor(Config.panelColor);
    gr.fillRect(0, y, screenWidth, barHeight);
    gr.setColor(Config.lineColor);
    gr.drawLine(0, y, screenWidth, y);
    y += Config.baseline;
    // true: draw the items' own labels instead of the ok/cancel texts
    boolean p = true;
    String key;
    menuItems = null;
    menuItemGap = 0;
    menuItemGap = 0;
    // Priority of the bottom bar: message overlay, then connecting, then a non-empty input box, then
    // the screen's own buttons.
    if (showingMessage) {
      menuItems = new MenuItem2[2];
      menuItems[0] = new MenuItem2(this, Config.keySoftLeft, "详细");
      menuItems[1] = new MenuItem2(this, Config.keySoftRight, "关闭");
      menuItemGap = computeGap(menuItems);
    }
    else if (connecting) {
      menuItems = new MenuItem2[1];
      menuItems[0] = new MenuItem2(this, Config.keySoftRight, "取消");
      menuItemGap = 0;
    }
    else if (inputBox.getLength() > 0 && !this.inputSuppressed) {
      // With the keypad enabled, a middle keyboard button with id 1 sits between confirm and
      // cancel.
      if (Config.keypadEnabled) {
        menuItems = new MenuItem2[3];
        menuItems[0] = new MenuItem2(this, Config.keySoftLeft, "确认");
        // Item id 1 opens TradeKeyboard through onMenuAction.
        menuItems[1] = new MenuItem2(this, 1, "键盘");
        menuItems[2] = new MenuItem2(this, Config.keySoftRight, "取消");
      }
      else {
        menuItems = new MenuItem2[2];
        menuItems[0] = new MenuItem2(this, Config.keySoftLeft, "确认");
        menuItems[1] = new MenuItem2(this, Config.keySoftRight, "取消");
      }
      menuItemGap = computeGap(menuItems);
    }
    else {
      // Default bar: up to three buttons in left-to-right order. A gap is computed only when there
      // is more than one, so a lone button keeps gap 0 and stretches to the right edge.
      if (this.customItems == null) {
        MenuItem2 item1 = null;
        MenuItem2 item2 = null;
        MenuItem2 item3 = null;
        int n = 0;
        if (this.okLabel.length() > 0) {
          item1 = new MenuItem2(this, Config.keySoftLeft, this.okLabel);
          n++;
        }
        if (this.allowKeyboard && Config.keypadEnabled) {
          item2 = new MenuItem2(this, 1, "键盘");
          n++;
        }
        if (this.cancelLabel.length() > 0) {
          item3 = new MenuItem2(this, Config.keySoftRight, this.cancelLabel);
          n++;
        }
        if (n > 0) {
          menuItems = new MenuItem2[n];
          i = 0;
          if (item1 != null) {
            menuItems[i++] = item1;
          }
          if (item2 != null) {
            menuItems[i++] = item2;
          }
          if (item3 != null) {
            menuItems[i++] = item3;
          }
          if (i > 1) {
            menuItemGap = computeGap(menuItems);
          }
        }
        // Default and custom buttons show okLabel and cancelLabel for the soft-key ids rather than
        // their own labels.
        p = false;
      }
      else {
        p = false;
        menuItems = customItems;
        menuItemGap = this.customItemGap;
      }
    }
    // Each button but the last is w + gap wide, and the last runs to the right edge. For example,
    // at width 240 with two 24-pixel labels the gap is (240-2-1-48)/2 = 94, so the first button
    // spans 0..118 and the second 118..239.
    if (menuItems != null && menuItems.length > 0) {
      gr.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
      x = 0;
      for (i = 0; i < menuItems.length; i++) {
        gr.setColor(Config.lineColor);
        int w = Config.font.stringWidth(menuItems[i].label);
        int style;
        // Only bar buttons highlight here; a focused keypad key has selected set and is
        // highlighted by drawKeypad instead.
        if (focusedItem != null && !focusedItem.selected && focusedItem.itemId == menuItems[i].itemId) {
          style = STYLE_SELECTED;
        }
        else {
          style = STYLE_NORMAL;
        }
        if (i != menuItems.length - 1) {
          Config.drawBevel(gr, x, screenHeight - barHeight, w + menuItemGap, barHeight - 1, false);
        }
        else {
          Config.drawBevel(gr, x, screenHeight - barHeight, screenWidth - x - 1, barHeight - 1, false);
        }
        if (!p) {
          if (menuItems[i].itemId == Config.keySoftLeft) {
            key = okLabel;
          }
          else if (menuItems[i].itemId == Config.keySoftRight) {
            // Without the keypad, the cancel label is prefixed with '#', the key that onKeyPressed
            // and handleKey also treat as cancel.
            if (Config.keypadEnabled) {
              key = cancelLabel;
            }
            else {
              key = "#" + cancelLabel;
            }
          }
          else {
            key = menuItems[i].label;
          }
        }
        else {
          key = menuItems[i].label;
        }
        // The last label is centred in what is left of the bar: with the numbers above, (239 + 118
        // - 24) / 2 = 166.
        if (i == menuItems.length - 1) {
          gr.drawLine(screenWidth - 1, screenHeight - barHeight, screenWidth - 1, screenHeight);
          if (style == STYLE_SELECTED) {
            gr.setColor(Config.selectedBg);
            gr.fillRect(x + 1, screenHeight - barHeight + 1, screenWidth - x - 2, barHeight - 2);
            Config.drawBevel(gr, x + 1, screenHeight - barHeight + 1, screenWidth - x - 2, barHeight - 2, true);
            gr.setColor(Config.lineColor);
          }
          else {
            gr.setColor(Config.textColor);
          }
          gr.drawString(key, (screenWidth - 1 + x - w) / 2, y, 20);
        }
        else {
          if (style == STYLE_SELECTED) {
            gr.setColor(Config.selectedBg);
            gr.fillRect(x + 1, screenHeight - barHeight + 1, w + menuItemGap - 1, barHeight - 2);
            Config.drawBevel(gr, x + 1, screenHeight - barHeight + 1, w + menuItemGap - 1, barHeight - 2, true);
            gr.setColor(Config.lineColor);
          }
          else {
            gr.setColor(Config.textColor);
          }
          gr.drawString(key, x + menuItemGap / 2, y, 20);
          x += w + menuItemGap;
        }
      }
    }
    // Drawn from back to front; the message and connecting overlays come last so nothing covers
    // them.
    drawContent(gr);
    if (showKeypad) {
      drawKeypad(gr);
    }
    drawInputBox(gr);
    if (scrolling) {
      scroller.paint(gr);
    }
    if (clip.overlaps(popupMenu.bounds)) {
      popupMenu.paint(gr);
    }
    drawLoadingBar(gr);
    if (showingMessage) {
      drawPushedMessage(gr);
    }
    else if (connecting) {
      drawConnecting(gr);
    }
  }

  /**
   * An open overlay takes every key: the pushed message closes or opens details, and connecting only
   * accepts cancel. After that the popup, then the input box, get the key before the screen does.
   */
  public void onKeyPressed(int keyCode) {
    if (showingMessage) {
      if (keyCode == Config.keySoftRight || keyCode == '#') {
        showingMessage = false;
        pendingThread = null;
        MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
      }
      else if (keyCode == Config.keySoftLeft || keyCode == '*') {
        showingMessage = false;
        pendingThread = null;
        // Details open a StockInfoPage built from messageTitle and messageText, with selectedIndex
        // passed into the NewsItem.
        StockInfoPage screen = new StockInfoPage(this);
        screen.title = "股市直播";
        screen.stock = new NewsItem(300, selectedIndex, 0, 0, messageTitle);
        screen.notice = messageText;
        screen.onActivate();
        MainCanvas.instance.setScreen(screen);
      }
      return;
    }
    else if (connecting) {
      if (keyCode == Config.keySoftRight || keyCode == '#') {
        connecting = false;
        // Cancelling also stops the worker, which clears the loading animation too.
        stopHeartbeat();
        MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
      }
      return;
    }
    // An open popup takes every remaining key and the whole page is repainted.
    if (popupMenu.isOpen()) {
      popupMenu.onCommand(keyCode);
      MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
      return;
    }
    // True means the input box took the key; only the box is repainted.
    if (inputBox.handleKey(keyCode)) {
      MainCanvas.instance.repaintRegion(inputBox.bounds);
      return;
    }
    // '*' opens the current marquee quote only when the keypad is off and quotes exist; every
    // other case goes to handleKey. The current screen is reused when it is already a
    // StockInfoPage.
    if (Config.keypadEnabled || keyCode != '*' || quoteList.size() <= 0) {
      this.handleKey(keyCode);
      return;
    }

    StockInfoPage screen;
    if (this instanceof StockInfoPage) {
      screen = (StockInfoPage)this;
    }
    else {
      screen = new StockInfoPage(this);
    }
    screen.session = session;
    screen.title = "操盘精灵";
    screen.stock = (NewsItem) quoteList.elementAt(currentQuote);
    screen.onActivate();
    MainCanvas.instance.setScreen(screen);
  }

  /**
   * Finds the bar button or keypad key at a point, using the same widths as paint. The keypad
   * spans two rows of barHeight + 2 ending at the bar's top, in columns of bw + 2. Key = row * 5 +
   * column, so columns 0-4 give 0-9. In the sixth column, row 0 gives -1 and row 1 gives 10. For
   * example, at width 240 without scrolling, bw = 38, so x = 85 is column 2, and in row 1 that is
   * key 7.
   */
  private MenuItem2 hitTest(int x, int y) {
    if (menuItems != null && y >= screenHeight - barHeight && y <= screenHeight) {
      int right = 0;
      for (int i = 0; i < menuItems.length; i++) {
        int w = Config.font.stringWidth(menuItems[i].label);
        if (i == menuItems.length - 1) {
          right = screenWidth - 1;
        }
        else {
          right += w + menuItemGap;
        }
        if (x <= right) {
          return menuItems[i];
        }
      }
    }
    if (showKeypad && y >= screenHeight - (barHeight * 3) - 4 && y < screenHeight - barHeight) {
      int top = screenHeight - (barHeight * 3) - 4;
      int bw = (clipRect.right - clipRect.left - 10) / 6;
      int row = (y - top) / (barHeight + 2);
      x /= (bw + 2);
      int key = row * 5 + x;
      if (x < 5) {
        // Keypad hits come back as new items with selected set, which handleRelease turns into key
        // codes.
        MenuItem2 item = new MenuItem2(this, key, "");
        item.selected = true;
        return item;
      }
      if (row == 0) {
        key = -1;
      }
      MenuItem2 item = new MenuItem2(this, key, "");
      item.selected = true;
      return item;
    }
    return null;
  }

  /**
   * Returns whether the point is on a button or key; the page is repainted only when the focused
   * id actually changes.
   */
  protected final boolean updateFocus(int x, int y) {
    MenuItem2 item = hitTest(x, y);
    if (item == null) {
      if (this.focusedItem != null) {
        focusedItem = null;
        MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
      }
      return false;
    }
    else {
      if (focusedItem == null || item.itemId != focusedItem.itemId) {
        focusedItem = item;
        MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
      }
      return true;
    }
  }

  protected static void repaintAll() {
    MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
  }

  protected void handlePress(int x, int y) {
    if (updateFocus(x, y)) {
      return;
    }
    else {
      // Presses outside buttons reach the popup or the scroll bar through onPointerPressed.
      onPointerPressed(x, y);
    }
  }

  /**
   * Drags over buttons only move the focus; elsewhere they go to onPointerMove.
   */
  protected void handleDrag(int x, int y) {
    if (updateFocus(x, y)) {
      return;
    }
    else {
      onPointerMove(x, y);
    }
  }

  /**
   * Focus is always cleared on release. A bar button runs onMenuAction with its id. A keypad key
   * becomes a key code: 10 maps to keyClear and digits to '0' + key % 10, so key 7 sends '7'.
   */
  protected void handleRelease(int x, int y) {
    if (focusedItem != null) {
      focusedItem = null;
      MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
    }
    MenuItem2 item = hitTest(x, y);
    if (item != null) {
      if (!item.selected) {
        this.onMenuAction(item.itemId);
      }
      else {
        int key = item.itemId;
        if (key == 10) {
          key = Config.keyClear;
        }
        else {
          key = key % 10 + '0';
        }
        onKeyPressed(key);
      }
    }
    else {
      // A release below screenHeight lands on the marquee strip and opens the current quote, as
      // '*' does.
      if (y > screenHeight) {
        if (quoteList.size() <= 0) {
          return;
        }
        StockInfoPage screen;
        if (this instanceof StockInfoPage) {
          screen = (StockInfoPage)this;
        }
        else {
          screen = new StockInfoPage(this);
        }
        screen.session = session;
        screen.title = "操盘精灵";
        screen.stock = (NewsItem) quoteList.elementAt(currentQuote);
        screen.onActivate();
        MainCanvas.instance.setScreen(screen);
        return;
      }
      this.onPointerReleased(x, y);
    }
  }

  /**
   * Clears the two keypad rows and draws a 2 by 6 grid. Row 0 shows 0-4 and row 1 shows 5-9. The
   * sixth key of row 0 is always plain and blank, and the sixth key of row 1 shows a back arrow
   * for key 10. Anchor 17 is TOP|HCENTER.
   */
  private void drawKeypad(Graphics gr) {
    gr.setFont(Config.font);
    int top = screenHeight - (barHeight * 3) - 4;
    int bw = (clipRect.right - clipRect.left - 10) / 6;
    gr.setColor(0);
    gr.fillRect(0, top, screenWidth, (barHeight << 1) + 2);
    int x, y;
    int key, key2;
    for (int row = 0; row < 2; row++) {
      for (int i = 0; i < 6; i++) {
        key = row * 5 + i;
        int style;
        if (this.focusedItem != null && this.focusedItem.selected && this.focusedItem.itemId == key) {
          style = STYLE_SELECTED;
        }
        else {
          style = STYLE_PLAIN;
        }
        if (key == 5 && row == 0) {
          style = STYLE_PLAIN;
        }
        x = i * (bw + 2);
        y = top + row * (barHeight + 2);
        if (style == STYLE_SELECTED) {
          gr.setColor(Config.selectedBg);
        }
        else {
          gr.setColor(Config.bodyColor);
        }
        gr.fillRect(x, y, bw, barHeight);
        Config.drawBevel(gr, x, y, bw, barHeight, style == STYLE_SELECTED);
        gr.setColor(Config.lineColor);
        if (i < 5) {
          key2 = key;
          gr.drawString( key2 + "", x + bw / 2, y + Config.baseline, 17);
        }
        else if (key == 10) {
          gr.drawString("\u2190", x + bw / 2, y + Config.baseline, 17);
        }
      }
    }
  }

  protected void drawContent(Graphics gr) {
  }

  protected void drawInputBox(Graphics gr) {
    if (!inputBox.hidden) {
      inputBox.paint(gr);
    }
  }

  // progress bar at the bottom edge that grows and shrinks with the frame counter
  protected final void drawLoadingBar(Graphics gr) {
    if (waitingAnimation == null) {
      return;
    }
    gr.setColor(Config.selectedBg);
    int c = animFrame % 20;
    if (c <= 0) {
      return;
    }
    else {
      if (c <= 10) {
        c = c;
      }
      else {
        c = 20 - c;
      }
      int y = screenWidth / 10;
      int x = 0;
      for (int i = 0; i < c; i++) {
        gr.fillRect(x, screenHeight - 3, (y << 1) / 3, 4);
        x += y;
      }
    }
  }

  /**
   * Centres a box two font lines tall plus padding, sized to the wider first line, in the middle
   * of the page.
   */
  protected void drawConnecting(Graphics gr) {
    String s = "  正在连接服务器...  ";
    String s2 = "请稍等...";
    int w = Config.font.stringWidth(s);
    int w2 = Config.font.stringWidth(s2);
    gr.setFont(Config.font);
    gr.setColor(Config.selectedBg);
    gr.fillRect((screenWidth - w) / 2 - 4, screenHeight / 2 - Config.fontHeight - 6, w + 8, (Config.fontHeight << 1) + 12);
    Config.drawBevel(gr, (screenWidth - w) / 2 - 4, screenHeight / 2 - Config.fontHeight - 6, w + 8, (Config.fontHeight << 1) + 12, false);
    gr.setColor(Config.lineColor);
    gr.drawString(s, (screenWidth - w) / 2, (screenHeight - 4) / 2 - Config.fontHeight, 20);
    gr.drawString(s2, (screenWidth - w2) / 2, (screenHeight + 4) / 2, 20);
  }

  /**
   * The panel grows upward from just above the bottom bar, one barHeight per line plus 4, and its
   * top is clamped to a third of the screen. Title lines use the highlight color. When the next
   * row would reach the bottom, drawing stops, and ">>" is drawn at the right if lines remain. For
   * example, with height 320, bar 26 and three lines, y1 = 293 - 78 - 4 = 211.
   */
  private void drawPushedMessage(Graphics gr) {
    if (titleLines == null || textLines == null) {
      return;
    }
    int n1 = titleLines.size();
    int n2 = n1 + textLines.size();
    int y2 = screenHeight - barHeight - 1;
    int y1 = y2 - barHeight * n2 - 4;
    if (y1 < screenHeight / 3) {
      y1 = screenHeight / 3;
    }
    gr.setColor(Config.bodyColor);
    gr.fillRect(0, y1, screenWidth, y2 - y1);
    Config.drawBevel(gr, 0, y1, screenWidth, y2 - y1, false);
    gr.setColor(Config.highlightColor);
    String s;
    for (int i = 0; i < n2; i++) {
      int y = y1 + i * barHeight + 1;
      if (i < n1) {
        gr.setColor(Config.highlightColor);
        s = (String)titleLines.elementAt(i);
      }
      else {
        gr.setColor(Config.lineColor);
        s = (String)textLines.elementAt(i - n1);
      }
      gr.drawString(s, 2, y + Config.baseline, 20);
      if (y + (barHeight << 1) >= y2) {
        if (i < n2 - 1) {
          gr.drawString(">>", screenWidth - 2, y + Config.baseline, 24);
        }
        break;
      }
    }
  }

  /**
   * The shown text is the default text, replaced by a non-empty statusText, replaced in turn by
   * the current quote. The text is drawn from marqueeStart, so scrolling drops leading characters
   * rather than moving pixels. When marqueeChar has passed the end, the counters reset and
   * currentQuote advances, wrapping to 0.
   */
  static void drawMarquee(Graphics gr) {
    gr.setColor(Config.bodyColor);
    gr.fillRect(0, screenHeight, screenWidth, barHeight);
    gr.setFont(Config.font);
    String s = "欢迎使用操盘手软件...";
    if (statusText.length() > 0) {
      s = statusText;
    }
    if (quoteList.size() > 0 && currentQuote < quoteList.size()) {
      s = ((NewsItem)quoteList.elementAt(currentQuote)).text;
      if (!Config.keypadEnabled) {
        s = s + " (‘*’键查看)";
      }
    }
    if (marqueeChar < s.length()) {
      int w = Config.font.substringWidth(s, marqueeChar, s.length() - marqueeChar);
      // marqueeStart follows marqueeChar only while the remaining text is at least a screen width
      // minus one wide character, so the text stops shifting once its tail fits.
      if (w >= screenWidth - Config.font.charWidth('益')) {
        marqueeStart = marqueeChar;
      }
    }
    else {
      marqueeStart = marqueeChar = 0;
      marqueePixel = 0;
      currentQuote++;
      if (currentQuote >= quoteList.size()) {
        currentQuote = 0;
      }
    }
    s = s.substring(marqueeStart);
    gr.setColor(marqueeColor);
    gr.drawString(s, 0, screenHeight + barHeight + Config.baseline - marqueePixel,  20);
  }

  /**
   * Default soft keys: left or '*' opens the popup menu if a stock code is set, and right or '#'
   * goes back and refreshes.
   */
  protected void handleKey(int keyCode) {
    if (keyCode == Config.keySoftLeft || keyCode == '*') {
      if (session.code <= 0) {
        return;
      }
      popupMenu.setOpen(true);
      MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
    }
    else if (keyCode == Config.keySoftRight || keyCode == '#') {
      MainCanvas.instance.goBackAndRefresh();
    }
  }

  /**
   * Dispatches typed input. Two fixed six-digit strings reset the settings or show an info alert.
   * Short numeric strings map to fixed screens, six-digit numbers open a quote, and anything else
   * goes to a stock match search.
   */
  protected void handleCommand(String s) {
    if (s.equals("000000")) {
      MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
      Config.reset();
      Config.repaintNeeded = true;
      Config.resizeNeeded = true;
    }
    else if (s.equals("345678")) {
      showAlert(serverUrl + "\nVersion=" + 0 + "\n" + "J2ME", this, 100);
    }
    else {
      if (Config.isNumeric(s)) {
        if (s.equals("0")) {
          MainCanvas.instance.homeScreen.loadMenu(1);
          MainCanvas.instance.setScreen(null);
          return;
        }
        if (s.equals("03")) {
          ChartScreen screen = new ChartScreen(parent);
          screen.setStockCode(1);
          MainCanvas.instance.setScreen(screen);
          return;
        }
        if (s.equals("04")) {
          ChartScreen screen = new ChartScreen(parent);
          screen.setStockCode(1399001);
          MainCanvas.instance.setScreen(screen);
          return;
        }
        if (s.equals("06")) {
          MainCanvas.instance.homeScreen.openItem(101);
          return;
        }
        // Numbers without a leading zero: 610 opens item 10411, and 60-69 map onto 10401-10410, so
        // 63 opens 10404.
        if (s.charAt(0) != '0') {
          int n = Integer.valueOf(s).intValue();
          if (n == 610) {
            MainCanvas.instance.homeScreen.openItem(10411);
            return;
          }
          if (n >= 60 && n <= 69) {
            MainCanvas.instance.homeScreen.openItem(n - 60 + 10401);
            return;
          }
        }
        if (s.length() == 6) {
          int code = Integer.valueOf(s).intValue();
          // codes outside the 5/6/9 ranges get the market offset
          if (inputBox.getMode() != 0) {
            int type = code / 100000;
            if (type == 6 || type == 9 || type == 5) {
              if (inputBox.getMode() == 1) {
                code += 1000000;
              }
            }
            else {
              code += 1000000;
            }
          }
          // While loading, this screen switches to the new code instead of opening another page.
          // The worker is stopped before setStockCode and restarted after it.
          if (loading) {
            stopHeartbeat();
            setStockCode(code);
            startHeartbeat();
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            return;
          }
          QuotePage screen;
          // A SortedStockScreen becomes the new page's parent; other screens hand over their own
          // parent.
          if (this instanceof SortedStockScreen) {
            screen =  new QuotePage(this);
          }
          else {
            screen =  new QuotePage(parent);
          }
          screen.setStockCode(code);
          MainCanvas.instance.setScreen(screen);
          return;
        }
      }
      // Walks up the parent chain. It reuses an existing StockMatchScreen, creates one under the
      // first SortedStockScreen met, or otherwise creates one with no parent, then copies the
      // input text bytes and mode into it.
      BaseScreen screen = this;
      StockMatchScreen smScreen = null;
      while (screen != null) {
        if (screen instanceof StockMatchScreen) {
          smScreen = (StockMatchScreen) screen;
          smScreen.pending = false;
          break;
        }
        if (screen instanceof SortedStockScreen) {
          smScreen = new StockMatchScreen(screen);
          break;
        }
        screen = screen.parent;
      }
      if (smScreen == null) {
        smScreen = new StockMatchScreen(null);
      }
      smScreen.type = inputBox.getMode();
      smScreen.data = new byte[inputBox.getLength()];
      System.arraycopy(inputBox.getText().getBytes(), 0, smScreen.data, 0, inputBox.getLength());
      MainCanvas.instance.setScreen(smScreen);
    }
  }

  /**
   * Defaults for subclasses that talk to the server. A zero command makes startHeartbeat skip
   * starting a worker unless restartPending is set.
   */
  public int getRequestSize() {
    return 0;
  }

  public short getCommand() {
    return 0;
  }

  protected short getServiceKind() {
    return 0;
  }

  /**
   * Default reply handler: reads nothing and reports success.
   */
  public boolean loadState(DataInputStream in,  HttpWorker sender) {
    return true;
  }

  public void saveState(DataOutputStream out) {
  }

  /**
   * onActivate runs after reset, so subclasses see the new stock code.
   */
  public void setStockCode(int code) {
    session.code = code;
    session.reset();
    onActivate();
  }

  /**
   * Swaps in another quote session and reruns onActivate so the screen reflects it.
   */
  protected void setSession(StockQuote session) {
    this.session = session;
    onActivate();
  }

  protected void onActivate() {
  }

  protected int getSoftKeyCode() {
    return -1;
  }

  public boolean isClosable() {
    return true;
  }

  /**
   * Wraps text into lines that fit the width left of the scroll bar. limit estimates characters
   * per line from a three-character sample. Each run is measured only once it exceeds limit
   * characters, then on every character after that. When too wide, the run is cut before the
   * current character and restarts at it. Carriage returns and newlines end a line and blank lines
   * are dropped. For example, with limit 10, the first measure happens at 11 characters; if too
   * wide, 10 go out.
   */
  public static void wrapText(String text, Vector out) {
    int lineWidth = screenWidth - ScrollBar.barWidth - 2;
    int charWidth = Config.font.stringWidth("操盘手");
    charWidth = charWidth / 3;
    int limit = lineWidth / charWidth;
    char[] buf = text.toCharArray();
    int len = buf.length;
    int start = -1;
    for (int i = 0; i < len; i++) {
      if (buf[i] == '\r' || buf[i] == '\n') {
        if (start >= 0 && i > start) {
          out.addElement(new String(buf, start, i - start));
          start = -1;
        }
        continue;
      }
      if (start < 0) {
        start = i;
      }
      if (i - start < limit && i != len - 1) {
        continue;
      }
      String s = new String(buf, start, i - start + 1);
      int w = Config.font.stringWidth(s);
      if (w > lineWidth) {
        out.addElement(new String(buf, start, i - start));
        start = i;
      }
      // The final character always flushes the current run, so text without a trailing newline
      // still gives its last line.
      if (i == len - 1) {
        out.addElement(new String(buf, start, i - start + 1));
      }
    }
  }

  /**
   * Draws title at x on the title bar and, when lines is not null, those lines (from wrapText)
   * one a row below it, as far as a page holds.
   */
  protected final void drawTitle(Graphics g, String title, int x, Vector lines) {
    g.setFont(Config.font);
    g.setColor(Config.titleColor);
    g.drawString(title, x, Config.baseline, Graphics.TOP | Graphics.LEFT);
    if (lines != null) {
      g.setColor(Config.textColor);
      for (int i = 0; i < lines.size() && i < rowsPerPage; ++i) {
        // Wrapped lines start one bar below the top, directly under the title bar; anchor
        // TOP|LEFT.
        g.drawString((String) lines.elementAt(i), 0, barHeight * (i + 1) + Config.baseline, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Any running worker is stopped first. A new one starts only when a restart was requested or
   * getCommand is non-zero, and the request flag is cleared.
   */
  protected final void startHeartbeat() {
    stopHeartbeat();
    if (restartPending || getCommand() != 0) {
      restartPending = false;
      heartbeat = new HttpWorker();
      heartbeat.screen = this;
      heartbeat.start();
    }
  }

  /**
   * Also ends the loading animation. A live worker is flagged to stop and has its screen reference
   * cleared; a worker that already ended stays referenced.
   */
  protected final void stopHeartbeat() {
    stopWaiting();
    if (heartbeat != null && heartbeat.isAlive()) {
      heartbeat.stopped = true;
      heartbeat.screen = null;
      heartbeat = null;
    }
  }

  /**
   * Any earlier animation thread is stopped first, so only one runs per screen.
   */
  protected final void startWaiting() {
    stopWaiting();
    waitingAnimation = new TickThread(this);
    waitingAnimation.start();
  }

  /**
   * Resetting animFrame to 0 makes drawLoadingBar draw nothing, and the bottom rows are repainted
   * to erase the bar.
   */
  protected final void stopWaiting() {
    if (waitingAnimation != null && waitingAnimation.isAlive()) {
      waitingAnimation.stopped = true;
      waitingAnimation = null;
    }
    animFrame = 0;
    MainCanvas.instance.repaint(0, BaseScreen.screenHeight - 4, BaseScreen.screenWidth, BaseScreen.screenHeight);
  }

  /**
   * Advances the frame read by drawLoadingBar and repaints the bottom edge where the bar lies.
   */
  protected static void tickWaiting() {
    MainCanvas.instance.repaint(0, BaseScreen.screenHeight - 4, BaseScreen.screenWidth, BaseScreen.screenHeight);
    animFrame++;
  }

  protected final void startConnect() {
    pendingThread = new DelayThread(this);
    pendingThread.start();
  }

  /**
   * Reads a status short and a message string. A negative status opens a message screen with code
   * 2 and a positive one with code 1, and both stop the sender. On zero, the account fields
   * follow. Any read exception ends the method silently, keeping whatever fields were already
   * stored.
   */
  protected void readLoginResponse(DataInputStream in, HttpWorker sender) {
    try {
      connecting = false;
      MainCanvas.alertListVersion = 0;
      int n = in.readShort();
      String s = Config.readString(in);
      if (n < 0) {
        sender.stopped = true;
        MainCanvas.instance.setScreen(new MessageScreen(null, 2, s));
        return;
      }
      if (n > 0) {
        sender.stopped = true;
        MainCanvas.instance.setScreen(new MessageScreen(null, 1, s));
        return;
      }
      // The fields after the status must be read in exactly this order; the two ints after the
      // version are the server's watchlist version.
      Config.userNo = in.readInt();
      serverUrl = Config.readString(in);
      accessLevel = in.readShort();
      sessionId = in.readInt();
      int major = in.readInt();
      int minor = in.readInt();
      int patch = in.readInt();
      Config.versionMajor = in.readInt();
      Config.versionMinor = in.readInt();
      Config.sessionFlagA = in.readInt();
      Config.sessionFlagB = in.readInt();
      Config.ready = true;
      new StartupThread(this).start();
      // Access levels 0 and 1 are unrestricted; every other value sets restricted.
      if (accessLevel == 0 || accessLevel == 1) {
        restricted = false;
      }
      else {
        restricted = true;
      }
      Config.ready = true;
      CMainMIDlet.instance.onLogin();
      n = 101;
      // The server's version is packed as major*10000 + minor*100 + patch; for example, 2.7.0
      // gives 20700, which exceeds 20602 and raises the upgrade prompt with code 102.
      int version = major * 10000 + minor * 100 + patch;
      if (version > 20602) {
        Config.upgradeAvailable = true;
        s = "\n目前服务器已有更新版本v" + major + "." + minor +"." + patch + "，下载新版?";
        n = 102;
      }
      // With no upgrade, a non-empty server message is still shown, with code 101.
      if (s.length() > 0) {
        sender.stopped = true;
        MainCanvas.instance.setScreen(new MessageScreen(null, n, s));
        return;
      }
    }
    catch (Exception ex) {
    }
  }

  /**
   * Field order here must match loginRequestSize and the server's reader. Setting connecting makes
   * the next paint show the connecting overlay.
   */
  protected final void writeLoginRequest(DataOutputStream out) {
    try {
      out.writeInt(Config.userNo);
      Config.writeString(out, Config.phone);
      Config.writeString(out, Config.password);
      out.writeInt(0);
      Config.writeString(out, "J2ME");
      out.writeInt(1);
      out.writeInt(2);
      out.writeInt(6);
      out.writeInt(2);
      connecting = true;
      MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
    }
    catch (Exception ex) {
    }
  }

  /**
   * 24 counts the six ints written by writeLoginRequest. Each string adds Config.utfLength. Keep both
   * in step when fields change.
   */
  protected static int loginRequestSize() {
    return 24 + Config.utfLength(Config.phone) + Config.utfLength(Config.password) + Config.utfLength("J2ME");
  }

  /**
   * A set 0x80 bit ends the reply. A set 0x01 bit means a pushed message follows: a message
   * version, a stock code, a title and a text. A changed version also flags a repaint.
   */
  protected static void readSyncReply(DataInputStream in) {
    try {
      byte flag = in.readByte();
      if ((flag & 0x80) != 0) {
        return;
      }
      if ((flag & 0x01) != 0) {
        int n = in.readInt();
        if (MainCanvas.messageVersion != n) {
          MainCanvas.messageVersion = n;
          Config.repaintNeeded = true;
        }
        int stockCode = in.readInt();
        String title = Config.readString(in);
        String text = Config.readString(in);
        MainCanvas.instance.showPushedMessage(stockCode, title, text);
      }
    }
    catch (Exception ex) {
    }
  }

  /**
   * Reports the last message version seen, so the server can tell what is new; syncRequestSize
   * must match.
   */
  protected static void writeSyncRequest(DataOutputStream out) {
    try {
      out.writeInt(MainCanvas.messageVersion);
      Config.writeString(out, Config.phone);
    }
    catch (Exception ex) {
    }
  }

  /**
   * The leading type short is applied to every item. Only a set 0x01 flag replaces the list, and
   * the old list is emptied before reading, so a reply cut partway leaves a partial list. After a
   * full read, the marquee restarts at the first quote.
   */
  protected static void readQuotes(DataInputStream in) {
    try {
      short sType = in.readShort();
      byte flags = in.readByte();
      if ((flags & 0x01) != 0) {
        quoteList.removeAllElements();
        int n = in.readInt();
        if (MainCanvas.alertListVersion != n) {
          MainCanvas.alertListVersion = n;
          Config.repaintNeeded = true;
        }
        n = in.readShort();
        for (int i = 0; i < n; i++) {
          int code = in.readInt();
          int tag = in.readInt();
          String s = Config.readString(in);
          s = s.trim();
          NewsItem quote = new NewsItem(sType, 0, code, tag, s);
          quoteList.addElement(quote);
        }
        marqueeStart = marqueeChar = 0;
        marqueePixel = 0;
        currentQuote = 0;
        startMarqueeThread();
      }
    }
    catch (Exception ex) {
    }
  }

  /**
   * The marquee thread object is created once and started when it is not running.
   */
  public static void startMarqueeThread() {
    if (marqueeThread == null) {
      marqueeThread = new MarqueeThread();
    }
    if (!marqueeThread.isAlive()) {
      marqueeThread.start();
    }
  }

  /**
   * Echoes the quote list version and the login's access level and session id.
   */
  protected static void writeStatus(DataOutputStream out) {
    try {
      out.writeInt(MainCanvas.alertListVersion);
      out.writeByte(5);
      out.writeShort(accessLevel);
      out.writeInt(sessionId);
    }
    catch (Exception ex) {
    }
  }

  /**
   * Matches writeSyncRequest: one int plus the device id string.
   */
  protected static int syncRequestSize() {
    return 4 + Config.utfLength(Config.phone);
  }

  protected static void showAlert(String s, BaseScreen parent, int code) {
    MainCanvas.instance.setScreen(new MessageScreen(parent, code, s));
  }

  /**
   * Releases any scroll-bar press and stops the worker and the loading animation.
   */
  protected void reset() {
    scroller.onRelease();
    stopHeartbeat();
  }

  public final void updateScroll(int itemCount, int pageSize) {
    // The scroll bar appears, and clipRect narrows, only when pageSize exceeds rowsPerPage.
    if (pageSize > rowsPerPage) {
      scrolling = true;
      clipRect.right = scroller.track.left - 1;
      scroller.setRange(itemCount, pageSize, rowsPerPage);
    }
    else {
      scrolling = false;
      clipRect.right = screenWidth;
    }
  }

  protected void onScroll(int position) {
  }

  /**
   * While the popup is open it takes every press, even when it declines the point. Returns true
   * when the press was handled.
   */
  protected boolean onPointerPressed(int x, int y) {
    if (popupMenu.isOpen()) {
      if (popupMenu.handlePointerPress(x, y)) {
        MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
      }
      return true;
    }
    else if (scrolling && scroller.track.contains(x, y)) {
      scroller.onPress(x, y);
      return true;
    }
    return false;
  }

  /**
   * Once the scroll bar is pressed, drags keep reaching it even outside the track.
   */
  protected boolean onPointerMove(int x, int y) {
    if (scrolling && (scroller.isPressed() || scroller.track.contains(x, y))) {
      scroller.onDrag(x, y);
      return true;
    }
    return false;
  }

  protected boolean onPointerReleased(int x, int y) {
    if (popupMenu.isOpen()) {
      if (popupMenu.handlePointerRelease(x, y)) {
        MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
      }
      return true;
    }
    else if (scrolling && (scroller.isPressed() || scroller.track.contains(x, y))) {
      scroller.onRelease();
      return true;
    }
    return false;
  }

  protected void onResume() {
  }

  /**
   * Requires customItems to be non-null and non-empty; uses the same spacing rule as computeGap
   * and stores it for paint.
   */
  protected final void computeItemGap() {
    int w = 0;
    for (int i = 0; i < customItems.length; i++) {
      w += Config.font.stringWidth(customItems[i].label);
    }
    customItemGap = (screenWidth - customItems.length - 1 - w) / customItems.length;
    if (customItemGap < 0) {
      customItemGap = 0;
    }
  }

  /**
   * Splits the width left after the labels evenly across items, less one pixel per item and one
   * more, clamped at 0. For example, with width 240 and three labels totalling 90, (240-3-1-90)/3
   * = 48.
   */
  private static int computeGap(MenuItem2[] items) {
    int w = 0;
    for (int i = 0; i < items.length; i++) {
      w += Config.font.stringWidth(items[i].label);
    }
    int v = (screenWidth - items.length - 1 - w) / items.length;
    if (v < 0) {
      v = 0;
    }
    return v;
  }

  /**
   * Negative ids are replayed as key codes, id 1 opens the trade keyboard, and ids 101-107 stop
   * the worker before going to handleKeyEvent.
   */
  protected void onMenuAction(int itemId) {
    if (itemId < 0) {
      onKeyPressed(itemId);
    }
    else if (itemId == 1) {
      MainCanvas.instance.setScreen(new TradeKeyboard(this));
    }
    else if (itemId >= 101 && itemId <= 107) {
      stopHeartbeat();
      handleKeyEvent(itemId);
    }
  }

  /**
   * Needs at least three custom items; the third is given id 101 when the user is unrestricted or
   * the session passes either check.
   */
  protected void updateSoftKeys() {
    if (!restricted || session.isWatched() || session.isSmeBoard()) {
      if (customItems != null) {
        customItems[2].update(101,"操");
      }
    }
  }

  public boolean handleKeyEvent(int keyCode) {
    return false;
  }

  public void dispose() {
  }

  /**
   * Sends the cached ad version along with screenWidth and the canvas height.
   */
  protected static void writeAdRequest(DataOutputStream out) {
    try {
      out.writeShort(0);
      out.writeInt(adVersion);
      out.writeShort(screenWidth);
      out.writeShort(MainCanvas.instance.getHeight());
    }
    catch (Exception ex) {
    }
  }

  /**
   * Reads a version, two ignored shorts and a length. Returns false on any exception, including a
   * cut image.
   */
  protected static boolean readAdImage(DataInputStream in) {
    try {
      int version = in.readInt();
      in.readShort();
      in.readShort();
      int dataLength = in.readInt();
      if (adVersion != version && dataLength > 0) {
        // The store is deleted and reopened, so only the newest image is kept. The header is
        // always read, but the image bytes are read only when the version differs and the length
        // is positive, and before the store is touched, so a cut reply keeps the old image.
        byte[] bdata = readBytes(in, dataLength);
        RecordStoreWrapper.delete(recordStoreName);
        RecordStoreWrapper mgr = RecordStoreWrapper.open(recordStoreName);
        mgr.clearRecord("adimgdata");
        DataWriter buf = new DataWriter();
        buf.writeString("adimgdata");
        buf.writeInt(version);
        buf.writeInt(dataLength);
        // The header size is measured before this int is written, so adding 4 gives the offset
        // where the image bytes start in the record.
        buf.writeInt(buf.toByteArray().length + 4);
        buf.writeBytes(bdata);
        buf.buffer.close();
        mgr.save("adimgdata", buf.buffer.toByteArray());
        mgr.close();
        buf.close();
      }
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  /**
   * Loops because read may return fewer bytes than asked. For example, 2500 bytes arrive in reads
   * of at most 1024, 1024 and 452. A -1 before the length is reached throws EOFException.
   */
  private static byte[] readBytes(DataInputStream in, int length) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[1024];
    int remaining = length;
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
      if (n < 0) {
        throw new EOFException();
      }
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }
}
