/*
 * Animates a marquee through static BaseScreen fields and repaints the bar below the screen area
 * after each tick.
 */
package cysaren;


final class MarqueeThread extends Thread {

	boolean stopRequested = false;

	public final void run() {
		try {
			while (true) {
				// The pixel offset grows by 2 every 100 ms until it reaches the bar height, and
				// then the character index advances every 500 ms.
				if (BaseScreen.marqueePixel >= BaseScreen.barHeight) {
					Thread.sleep(500L);
				} else {
					Thread.sleep(100L);
				}
				if (stopRequested) {
					return;
				}
				if (BaseScreen.marqueePixel < BaseScreen.barHeight) {
					BaseScreen.marqueePixel += 2;
				} else {
					BaseScreen.marqueeChar++;
				}
				// Once the index is more than five characters past the start, it is parked at 999.
				if (BaseScreen.marqueeChar - BaseScreen.marqueeStart > 5) {
					BaseScreen.marqueeChar = 999;
				}
				MainCanvas.instance.repaint(0, BaseScreen.screenHeight, BaseScreen.screenWidth, BaseScreen.barHeight);
			}
		} catch (Exception ex) {
		}
	}
}
