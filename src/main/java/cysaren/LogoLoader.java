/*
 * Thread that loads menu 1 into the canvas home screen, then sets the shared title icon from
 * /logo.png, ignoring any failure.
 */
package cysaren;

import javax.microedition.lcdui.Image;

final class LogoLoader extends Thread {
	private final MainCanvas owner;
	LogoLoader(final MainCanvas owner) {
		this.owner = owner;
	}

	public final void run() {
		try {
			owner.homeScreen.loadMenu(1);
			BaseScreen.titleIcon = Image.createImage("/logo.png");
		} catch (final Exception ignored) {}
	}
}
