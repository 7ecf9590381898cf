package cysaren;

/**
 * Calls BaseScreen.tickWaiting about once a second; stopped is only checked after each sleep.
 */
final class TickThread extends Thread
{
    private final BaseScreen owner;
    protected boolean stopped;

    TickThread(BaseScreen owner)
    {
        this.owner = owner;
        stopped = false;
    }

    public final void run()
    {
        try
        {
            while (!stopped)
            {
                Thread.sleep(1000L);
                BaseScreen.tickWaiting();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
