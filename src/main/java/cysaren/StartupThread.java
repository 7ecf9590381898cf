package cysaren;

/**
 * Started once a login succeeds: fetches the start-page ad image (command 3101) through
 * MainCanvas.startAdImageDownload.
 */
final class StartupThread extends Thread {
  private final BaseScreen screen;

  StartupThread(BaseScreen screen) {
    this.screen = screen;
  }

  public final void run() {
    MainCanvas.startAdImageDownload();
  }
}
