package cysaren;

/**
 * Scrolls the selected row of a NewsListScreen: every half second it advances the owner's scroll
 * offset and repaints the whole screen. Setting stopRequested ends it at the next wake, with no
 * further repaint.
 */
final class ScrollThread extends Thread
{
    boolean stopRequested;
    private final NewsListScreen owner;

    ScrollThread(NewsListScreen owner)
    {
        this.owner = owner;
        stopRequested = false;
    }

    public final void run()
    {
        try
        {
            do
            {
                Thread.sleep(500L);
                if (stopRequested)
                {
                    return;
                }
                NewsListScreen.advanceScroll(owner);
                MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            } while (true);
        }
        catch (Exception e)
        {
            return;
        }
    }
}
