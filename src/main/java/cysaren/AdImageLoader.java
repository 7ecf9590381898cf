/*
 * Runs StatusPage.loadAdImage for one page on a separate thread.
 */
package cysaren;

final class AdImageLoader extends Thread {

	private final StatusPage page;

	AdImageLoader(StatusPage screen) {
		page = screen;
	}

	public final void run() {
		StatusPage.loadAdImage(page);
	}
}
