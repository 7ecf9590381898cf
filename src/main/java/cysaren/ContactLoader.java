package cysaren;

/**
 * Reads the device contacts for a FriendSelectScreen on its own thread, then gives the screen one
 * unchecked box per number and sets up its scroll bar (one position per contact).
 */
final class ContactLoader extends Thread {
   private final FriendSelectScreen owner;

   ContactLoader(FriendSelectScreen screen) {
      this.owner = screen;
   }

   public final void run() {
      FriendSelectScreen.loadContacts(this.owner);
      int count = FriendSelectScreen.getNumbers(this.owner).size();
      FriendSelectScreen.setChecked(this.owner, new boolean[count]);
      this.owner.scroller.fixedRange = true;
      this.owner.updateScroll(0, count);
      MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
   }
}
