/*
 * Runs the startup connection screen: the constructor starts an ad-image loader thread, a
 * ConnectRetryThread and the heartbeat, and shows a status line that depends on the network mode.
 * With no ad image, or with Config.noAds set, it paints a centered welcome title over wrapped
 * intro text paged by rowsPerPage. Otherwise it paints the stored image and the marquee strip. A
 * server reply, or a login response with noAds set, moves it to a confirm state through
 * showConfirm. The cancel keys restore the saved network mode, reset the screen and return to the
 * start screen.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusPage extends BaseScreen
{
    /**
     * Wrapped into items by relayout and shown only when no ad image is drawn.
     */
    private static String introText;
    private String welcomeText;
    /**
     * Wrapped lines of introText; topIndex is the first one shown.
     */
    private Vector items;
    private ConnectRetryThread retryThread;
    private boolean confirmed;
    private int topIndex;
    /**
     * Network mode captured at construction and put back when the user cancels.
     */
    private int savedMode;

    public StatusPage()
    {
        welcomeText = "\u6b22\u8fce\u4f7f\u7528\u64cd\u76d8\u624b";
        items = new Vector();
        savedMode = Config.networkMode;
        confirmed = false;
        topIndex = 0;
        AdImageLoader t = new AdImageLoader(this);
        t.start();
        restartPending = true;
        allowKeyboard = false;
        okLabel = "";
        cancelLabel = "\u53d6\u6d88";
        // The status message reflects networkMode as it stands at construction.
        if (Config.networkMode == 0)
        {
            BaseScreen.statusText = "\u6b63\u5728\u5c1d\u8bd5cmwap/uniwap\u8fde\u63a5\u7f51\u7edc...";
        }
        else
        {
            BaseScreen.statusText = "\u6b63\u5728\u5c1d\u8bd5cmnet/uninet\u8fde\u63a5\u7f51\u7edc...";
        }
        retryThread = new ConnectRetryThread(this);
        retryThread.start();
        startHeartbeat();
    }

    public final void relayout()
    {
        // Rewraps introText for the current size and resets scrolling to the top.
        super.relayout();
        items.removeAllElements();
        BaseScreen.wrapText(introText, items);
        updateScroll(0, items.size());
    }

    protected final void reset()
    {
        // Sets the retry thread's elapsedSeconds to 999 before dropping it, clears the status
        // line, and drops the shared ad image when noAds is set.
        super.reset();
        if (retryThread != null)
        {
            retryThread.elapsedSeconds = 999;
            retryThread = null;
        }
        // The retry thread is dropped so a second reset does not touch it.
        BaseScreen.statusText = "";
        if (Config.noAds)
        {
            BaseScreen.adImage = null;
        }
    }

    public final void paint(Graphics g)
    {
        // Clears to black first. Without an ad it defers to the base paint; otherwise it draws the
        // image, and redraws the marquee only when the clip reaches the strip from screenHeight to
        // screenHeight+barHeight.
        g.setColor(0);
        g.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        if (BaseScreen.adImage == null || Config.noAds)
        {
            super.paint(g);
            return;
        }
        drawContent(g);
        Rect clip = new Rect(g.getClipX(), g.getClipY(), g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight());
        if (clip.intersects(0, BaseScreen.screenHeight, BaseScreen.screenWidth, BaseScreen.screenHeight + BaseScreen.barHeight))
        {
            BaseScreen.drawMarquee(g);
        }
        drawLoadingBar(g);
    }

    protected final void drawContent(Graphics g)
    {
        if (BaseScreen.adImage == null || Config.noAds)
        {
            g.setFont(Config.font);
            g.setColor(Config.titleColor);
            int titleX = (BaseScreen.screenWidth - Config.font.stringWidth(welcomeText)) / 2;
            g.drawString(welcomeText, titleX, Config.baseline, 20);
            g.setColor(Config.itemColor);
            int size = items.size();
            int row = 0;
            // Draws up to rowsPerPage lines from topIndex, one bar height apart below the title,
            // and stops early at the end of items.
            do
            {
                if (row >= BaseScreen.rowsPerPage)
                {
                    break;
                }
                int index = topIndex + row;
                if (index >= size)
                {
                    break;
                }
                int lineY = Config.baseline + BaseScreen.barHeight * (row + 1);
                g.drawString((String)items.elementAt(index), 0, lineY, 20);
                row++;
            }
            while (true);
            return;
        }
        int imgWidth = BaseScreen.adImage.getWidth();
        int imgHeight = BaseScreen.adImage.getHeight();
        int imgX = (BaseScreen.screenWidth - imgWidth) / 2;
        // The image is centered over the screen plus the bottom bar. Anchor 20 is TOP|LEFT, and
        // 40, used for the cancel label in the corner, is BOTTOM|RIGHT.
        int imgY = (BaseScreen.screenHeight + BaseScreen.barHeight - imgHeight) / 2;
        g.drawImage(BaseScreen.adImage, imgX, imgY, 20);
        g.setColor(Config.titleColor);
        g.drawString("\u53d6\u6d88", BaseScreen.screenWidth, BaseScreen.screenHeight, 40);
    }

    /**
     * Overridden with an empty body, so this screen draws nothing for the connecting state.
     */
    protected final void drawConnecting(Graphics g) { }

    protected final void handleKey(int key)
    {
        int size;
        int oldTop;
        // Both soft keys, star, pound and fire all cancel: the network mode is restored before
        // reset and before the start screen is shown.
        if (key == Config.keySoftLeft || key == Config.keySoftRight || key == Canvas.KEY_STAR || key == Canvas.KEY_POUND || key == Config.keyFire)
        {
            Config.networkMode = savedMode;
            reset();
            MainCanvas.instance.showStartScreen();
        }
        else if (key == Config.keyUp || key == Config.keyDown)
        {
            size = items.size();
            if (size > BaseScreen.rowsPerPage)
            {
                oldTop = topIndex;
                // Up from the first page wraps to the start of the last page: 10 lines at 4 per
                // page gives (10-1)/4*4 = 8. Down past the end wraps to 0.
                if (key == Config.keyUp)
                {
                    topIndex -= BaseScreen.rowsPerPage;
                    if (topIndex < 0)
                    {
                        topIndex = (size - 1) / BaseScreen.rowsPerPage * BaseScreen.rowsPerPage;
                    }
                }
                else
                {
                    topIndex += BaseScreen.rowsPerPage;
                    if (topIndex >= size)
                    {
                        topIndex = 0;
                    }
                }
                if (oldTop != topIndex)
                {
                    if (scrolling)
                    {
                        scroller.setPosition(topIndex);
                    }
                    MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
                }
            }
        }
    }

    private void showConfirm()
    {
        // If reset has cleared the retry thread, a new one is started at 97 elapsed seconds; an
        // existing one is set to 97. The soft labels then switch to the confirm form, and
        // isConfirmed exposes the flag.
        if (retryThread == null)
        {
            // A retry after a network error comes back after reset ended the retry thread.
            retryThread = new ConnectRetryThread(this);
            retryThread.elapsedSeconds = 97;
            retryThread.start();
        }
        retryThread.elapsedSeconds = 97;
        confirmed = true;
        okLabel = "\u786e\u5b9a";
        cancelLabel = "";
        MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    }

    public final boolean loadState(DataInputStream in, HttpWorker worker)
    {
        try
        {
            // Reads nothing from the reply: it stops the worker, enters the confirm state and
            // always returns true.
            worker.stopped = true;
            showConfirm();
        }
        catch (Exception e)
        {

        }
        return true;
    }

    protected final void readLoginResponse(DataInputStream in, HttpWorker worker)
    {
        super.readLoginResponse(in, worker);
        // After the base login handling, confirms only while this screen is showing and ads are
        // off.
        if (MainCanvas.instance.currentScreen == this && Config.noAds)
        {
            showConfirm();
        }
    }

    public final void saveState(DataOutputStream out)
    {
        try
        {
            // Writes two ints, 203 and 0 (8 bytes), then repaints.
            out.writeInt(203);
            out.writeInt(0);
            MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        }
        catch (Exception e) { }
    }

    public final int getRequestSize()
    {
        int kind;
        // The request size is 4 with noAds and 8 otherwise, and getCommand likewise gives 0 or
        // 0x451.
        if (Config.noAds)
        {
            kind = 4;
        }
        else
        {
            kind = 8;
        }
        return kind;
    }

    public final short getCommand()
    {
        int flags;
        if (Config.noAds)
        {
            flags = 0;
        }
        else
        {
            flags = 0x451;
        }
        return (short)flags;
    }

    protected final void onScroll(int offset)
    {
        if (topIndex != offset)
        {
            topIndex = offset;
            MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        }
    }

    protected final void refreshView()
    {
        // Moves to the start screen only while this page is current, so a refresh after navigating
        // away does nothing.
        if (MainCanvas.instance.currentScreen == this)
        {
            MainCanvas.instance.showStartScreen();
        }
    }

    static void loadAdImage(StatusPage dialog)
    {
        // Reads the adimgdata record: a skipped string, then the ad version into
        // BaseScreen.adVersion, then the image length and its byte offset. The image is built only
        // when the length is positive and runs exactly to the record's end, such as a 1200-byte
        // record with offset 200 and length 1000. A failure leaves adImage unchanged, the store is
        // closed in finally, and the canvas repaints whenever the store exists.
        if (RecordStoreWrapper.storeExists(BaseScreen.recordStoreName))
        {
            RecordStoreWrapper store = null;
            try
            {
                store = RecordStoreWrapper.open(BaseScreen.recordStoreName);
                byte[] record = store.load("adimgdata");
                if (record != null)
                {
                    BinaryReader reader = new BinaryReader("", record);
                    reader.readString();
                    BaseScreen.adVersion = reader.readInt();
                    int imageLen = reader.readInt();
                    int imageOffset = reader.readInt();
                    if (imageLen > 0 && imageLen == record.length - imageOffset)
                    {
                        BaseScreen.adImage = Image.createImage(record, imageOffset, imageLen);
                    }
                    reader.close();
                }
            }
            catch (Exception e) { }
            finally
            {
                if (store != null)
                {
                    store.close();
                }
            }
            Canvas c = (Canvas) MainCanvas.instance;
            c.repaint();
        }
    }

    static boolean isConfirmed(StatusPage dialog)
    {
        return dialog.confirmed;
    }

    public final short getServiceKind()
    {
        return 2;
    }

    public final boolean isClosable()
    {
        // True only when the phone, the password and a nonzero userNo are all set.
        return Config.phone.length() != 0
               && Config.password.length() != 0
               && Config.userNo != 0;
    }

    static
    {
        introText = "手机操盘手行情版，行情永不离线，不错过每一秒行情；手机操盘手决策版，明确提示买卖时机，不错过每一个机会。操盘手全国统一客服热线：400-000-0000";
    }
}
