/*
 * Background thread that sleeps 150 ms, then calls ScrollBar.repeatStep, looping until the
 * volatile stopRequested flag is set.
 */
package cysaren;

final class ScrollRepeater
	extends Thread
{
	volatile boolean stopRequested;
	private final ScrollBar scrollBar;

	ScrollRepeater(ScrollBar sb)
	{
		super();
		this.scrollBar = sb;
		this.stopRequested = false;
	}

	public final void run()
	{
		try {
			while (!this.stopRequested) {
				Thread.sleep(150L);
				ScrollBar.repeatStep(this.scrollBar);
			}
		} catch (Exception e) {
		}
	}
}
