/*
 * A thread whose run sleeps five seconds and then ends, keeping the given screen.
 */
package cysaren;

final class DelayThread extends Thread {

	private final BaseScreen screen;

	DelayThread(BaseScreen s) {
		screen = s;
	}

	public final void run() {
		try {
			Thread.sleep(5000L);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
