/*
 * Every 500 ms, advances the owner's scroll offset through BrokerListScreen.incrementScrollOffset
 * and repaints the whole screen. Setting stopped ends the thread after the next sleep, and any
 * exception, such as an interrupt, ends it quietly.
 */
package cysaren;

final class BrokerScrollThread extends Thread
{
    boolean stopped;
    private final BrokerListScreen owner;

    BrokerScrollThread(BrokerListScreen owner)
    {
        this.owner = owner;
        stopped = false;
    }

    public final void run()
    {
        try
        {
            do
            {
                Thread.sleep(500L);
                if (stopped)
                {
                    return;
                }
                BrokerListScreen.incrementScrollOffset(owner);
                MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            } while (true);
        }
        catch (Exception e)
        {
            return;
        }
    }
}
