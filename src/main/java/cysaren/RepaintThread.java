package cysaren;

import javax.microedition.lcdui.Canvas;

final class RepaintThread extends Thread {

	boolean stopRequested = false;

	/**
	 * Marquee tick: scrolls 2 pixels every 100 ms up to a bar height, then advances a character
	 * every 500 ms; beyond 5 characters past marqueeStart it jumps to 999.
	 */
	public final void run() {
		try {
			while (true) {
				if (Screen.marqueePixel >= Screen.barHeight) {
					Thread.sleep(500L);
				} else {
					Thread.sleep(100L);
				}
				if (stopRequested) {
					return;
				}
				if (Screen.marqueePixel < Screen.barHeight) {
					Screen.marqueePixel += 2;
				} else {
					Screen.marqueeChar++;
				}
				if (Screen.marqueeChar - Screen.marqueeStart > 5) {
					Screen.marqueeChar = 999;
				}
				((Canvas) MainCanvas.instance).repaint(0, Screen.screenHeight, Screen.screenWidth, Screen.barHeight);
			}
		} catch (Exception ex) {
		}
	}
}
