package cysaren;

/**
 * Loads the page's ad image on its own thread.
 */
final class TaskThread extends Thread {

	private final StatusPage task;

	TaskThread(StatusPage screen) {
		task = screen;
	}

	public final void run() {
		StatusPage.loadAdImage(task);
	}
}
