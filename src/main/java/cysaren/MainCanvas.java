/*
 * Full-screen canvas that owns the home screen and the current screen and forwards painting, key
 * and pointer events to the current one. instance is assigned before any screen is built.
 * setScreen, goBack and goBackAndRefresh switch screens, resetting the one being left and
 * re-laying out the next; sizeChanged derives the shared bar height and rows per page. startLoader
 * runs one tracked HttpWorker, which stopLoaders halts together with the marquee thread.
 */
package cysaren;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {
   public static MainCanvas instance;
   public MainMenu homeScreen;
   public BaseScreen currentScreen;
   public WatchlistDialog watchlistDialog;
   protected static int messageVersion = 0;
   protected static int alertListVersion = 0;
   private HttpWorker loaderThread;
   private HttpWorker secondaryLoader;

   public MainCanvas() {
      this.homeScreen = null;
      this.currentScreen = null;
      this.watchlistDialog = null;
      this.secondaryLoader = null;
      instance = this;

      // Any exception here is swallowed, so fields after the failing step keep their null values.
      try {
         this.setFullScreenMode(true);
         Config.keypadEnabled = true;
         this.currentScreen = new StatusPage();
         this.homeScreen = new MainMenu(null);
         this.watchlistDialog = new WatchlistDialog(null, (short)1, 0);
         (new LogoLoader(this)).start();
         this.updateSize();
         BaseScreen.startMarqueeThread();
      } catch (Exception e) {
      }

   }

   protected final void shutdown() {
      this.stopLoaders();
   }

   public final void showStartScreen() {
      // First run with the keypad off and no phone shows the function-key screen; a saved phone,
      // password and remember mode go straight to the home screen with its heartbeat; anything
      // else shows the login form.
      if (!Config.keypadEnabled && Config.launchCount == 0 && Config.phone.length() == 0) {
         this.currentScreen = new FunctionKeyScreen(null, true);
      }

      else if (Config.phone.length() != 0 && Config.password.length() != 0 && Config.rememberMode != 0) {
         this.currentScreen = this.homeScreen;
         this.homeScreen.restartPending = true;
         this.homeScreen.startHeartbeat();
      } else {
         this.currentScreen = new LoginScreen(null, 0);
      }

      this.currentScreen.relayout();
      this.repaint();
   }

   protected final void sizeChanged(int w, int h) {
      BaseScreen.screenWidth = w;
      BaseScreen.screenHeight = h;
      // Example: fontHeight 16, padding 2 and extraSpacing 1 give barHeight 20. A 320-pixel height
      // then leaves screenHeight 300 and rowsPerPage 300/20-2 = 13.
      BaseScreen.barHeight = Config.fontHeight + Config.padding + Config.extraSpacing + 1;
      BaseScreen.screenHeight -= BaseScreen.barHeight;
      BaseScreen.rowsPerPage = BaseScreen.screenHeight / BaseScreen.barHeight - 2;
      // The marquee offset may not exceed one bar.
      if (BaseScreen.marqueePixel > BaseScreen.barHeight) {
         BaseScreen.marqueePixel = BaseScreen.barHeight;
      }

      if (this.currentScreen != null) {
         this.currentScreen.relayout();
      }

   }

   protected final void updateSize() {
      this.sizeChanged(this.getWidth(), this.getHeight());
   }

   protected final void paint(Graphics g) {
      if (this.currentScreen != null) {
         this.currentScreen.paint(g);
      }

   }

   /**
    * Converts the edges to a width and height; serviceRepaints makes the paint happen before
    * returning. A null rectangle is ignored.
    */
   public final void repaintRegion(Rect r) {
      if (r != null) {
         this.repaint(r.left, r.top, r.right - r.left, r.bottom - r.top);
         this.serviceRepaints();
      }
   }

   public final void repaintArea(int x, int y, int w, int h) {
      // Repaints the w-by-h area from the top-left corner and waits for it; x and y are not read.
      this.repaint(0, 0, w, h);
      this.serviceRepaints();
   }

   protected final void keyPressed(int keyCode) {
      if (this.currentScreen != null) {
         this.currentScreen.onKeyPressed(keyCode);
      }

   }

   /**
    * Held keys act as repeated presses.
    */
   protected final void keyRepeated(int keyCode) {
      if (this.currentScreen != null) {
         this.currentScreen.onKeyPressed(keyCode);
      }

   }

   protected final void keyReleased(int keyCode) {
      if (this.currentScreen != null) {
         // Releases are not passed to the screen; BaseScreen.repaintAll runs instead.
         BaseScreen.repaintAll();
      }

   }

   protected final void pointerPressed(int x, int y) {
      if (this.currentScreen != null) {
         this.currentScreen.handlePress(x, y);
      }

   }

   protected final void pointerDragged(int x, int y) {
      if (this.currentScreen != null) {
         this.currentScreen.handleDrag(x, y);
      }

   }

   protected final void pointerReleased(int x, int y) {
      if (this.currentScreen != null) {
         this.currentScreen.handleRelease(x, y);
      }

   }

   /**
    * Resets the screen being left, treats null as the home screen, then re-lays out the new one
    * and starts its heartbeat before a paint is requested.
    */
   public final void setScreen(BaseScreen screen) {
      if (this.currentScreen != null) {
         this.currentScreen.reset();
      }

      if (screen == null) {
         this.currentScreen = this.homeScreen;
      } else {
         this.currentScreen = screen;
      }

      this.currentScreen.relayout();
      this.currentScreen.startHeartbeat();
      this.repaint();
   }

   /**
    * Does nothing on the home screen; otherwise returns to the parent, or home when there is none,
    * without starting a heartbeat.
    */
   public final void goBack() {
      if (this.currentScreen != null && this.currentScreen != this.homeScreen) {
         this.currentScreen.reset();
         if (this.currentScreen.parent != null) {
            this.currentScreen = this.currentScreen.parent;
         } else {
            this.currentScreen = this.homeScreen;
         }

         this.currentScreen.relayout();
         this.repaint();
      }

   }

   /**
    * Adds a heartbeat start on whichever screen is current after goBack, even when goBack changed
    * nothing.
    */
   public final void goBackAndRefresh() {
      this.goBack();
      this.currentScreen.startHeartbeat();
   }

   /**
    * title and text must be non-null; if either is empty the message is dropped. The stock code
    * becomes the screen's selectedIndex, and fresh vectors receive the wrapped lines.
    */
   protected final void showPushedMessage(int stockCode, String title, String text) {
      if (this.currentScreen != null && title.length() > 0 && text.length() > 0) {
         this.currentScreen.showingMessage = true;
         this.currentScreen.selectedIndex = stockCode;
         this.currentScreen.titleLines = new Vector();
         this.currentScreen.textLines = new Vector();
         BaseScreen.messageTitle = title;
         BaseScreen.messageText = text;
         BaseScreen.wrapText(title, this.currentScreen.titleLines);
         BaseScreen.wrapText(text, this.currentScreen.textLines);
         this.currentScreen.startConnect();
         this.repaint();
      }

   }

   /**
    * A one-shot worker for the ad image; it is kept in no field, so stopLoaders cannot reach it.
    */
   protected static void startAdImageDownload() {
      HttpWorker thread = new HttpWorker();
      thread.screen = null;
      thread.heartbeatMode = false;
      thread.syncMode = false;
      thread.adImageMode = true;
      thread.start();
   }

   protected final void startLoader() {
      // Only one tracked loader runs: any earlier one, and the marquee thread, are stopped first.
      this.stopLoaders();
      this.loaderThread = new HttpWorker();
      this.loaderThread.screen = null;
      this.loaderThread.heartbeatMode = true;
      this.loaderThread.syncMode = true;
      this.loaderThread.start();
   }

   private void stopLoaders() {
      // A live worker is flagged to stop, loses its screen and is dropped.
      if (this.loaderThread != null && this.loaderThread.isAlive()) {
         this.loaderThread.stopped = true;
         this.loaderThread.screen = null;
         this.loaderThread = null;
      }

      if (BaseScreen.marqueeThread != null && BaseScreen.marqueeThread.isAlive()) {
         BaseScreen.marqueeThread.stopRequested = true;
         BaseScreen.marqueeThread = null;
         BaseScreen.marqueeChar = 0;
      }

   }
}
