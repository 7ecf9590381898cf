/*
 * A form row that keeps its rectangle, focus flag and an optional linked item. paint fills a
 * full-width band behind the row in the highlight colour when focused or the unfocused colour
 * otherwise, and handleKey returns false, so every key falls through to the screen.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

public class FormItem {
   protected boolean selected;
   protected boolean hidden;
   protected Rect bounds;
   protected FormItem linkedItem;

   FormItem() {
      this.bounds = new Rect();
      this.linkedItem = null;
      this.selected = false;
      this.hidden = false;
   }

   public void setFocused(boolean selected) {
      this.selected = selected;
   }

   public void paint(Graphics g) {
      if (this.selected) {
         g.setColor(Config.highlightColor);
         // Example: top 40 and bottom 59 fill from y 38 with height 24, two pixels past each edge.
         g.fillRect(0, this.bounds.top - 2, BaseScreen.screenWidth, this.bounds.bottom - this.bounds.top + 5);
      } else {
         g.setColor(Config.unfocusedColor);
         g.fillRect(0, this.bounds.top - 2, BaseScreen.screenWidth, this.bounds.bottom - this.bounds.top + 5);
      }

   }

   public void setBounds(int left, int top, int right, int bottom) {
      this.bounds.setBounds(left, top, right, bottom);
   }

   public boolean handleKey(int keyCode) {
      return false;
   }
}
