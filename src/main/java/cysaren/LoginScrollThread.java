package cysaren;

/**
 * Advances the login message list one line per second and wraps to the first line after the last.
 */
final class LoginScrollThread extends Thread {
   private final LoginScreen owner;
   boolean stopRequested;

   LoginScrollThread(LoginScreen loginscreen) {
      this.owner = loginscreen;
      this.stopRequested = false;
   }

   public final void run() {
      try {
         while(true) {
            sleep(1000L);
            // Checked after the sleep, so a stop takes up to one second. Any exception, including
            // interruption, ends the thread.
            if (this.stopRequested) {
               break;
            }

            LoginScreen.incrementScrollOffset(this.owner);
            if (LoginScreen.getScrollOffset(this.owner) >= LoginScreen.getMessages(this.owner).size()) {
               LoginScreen.resetScrollOffset(this.owner, 0);
            }

            MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
         }
      } catch (Exception e) {
      }

   }
}
