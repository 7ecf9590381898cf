/*
 * Shows device contacts as a paged list with a checkbox on each row and a menu of three commands.
 * The constructor starts a ContactLoader thread; loadContacts fills the paired names and numbers
 * vectors, and checked stays null until setChecked assigns it. Keys and taps move the cursor or
 * toggle the row under it, and command 100 hands every checked number to the parent screen before
 * returning to it.
 */
package cysaren;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Lists device contacts with checkboxes. Command 100 adds the checked numbers to the parent, which
 * must be a RecommendScreen.
 */
public final class FriendSelectScreen extends BaseScreen {
   private final Vector names;
   private final Vector numbers;
   private boolean[] checked;
   /**
    * Index of the highlighted contact; the page drawn is the one containing it.
    */
   int cursor;

   public FriendSelectScreen(BaseScreen owner) {
      super(owner);
      this.names = new Vector();
      this.numbers = new Vector();
      this.cursor = 0;
      this.popupMenu.items.removeAllElements();
      this.popupMenu.add(new MenuItem(100, "进行推荐"));
      this.popupMenu.add(new MenuItem(101, "全选"));
      this.popupMenu.add(new MenuItem(102, "全部取消"));
      this.okLabel = "菜单";
      ContactLoader loader = new ContactLoader(this);
      loader.start();
   }

   protected final void drawContent(Graphics g) {
      g.setFont(Config.font);
      g.setColor(Config.titleColor);
      g.drawString("选择好友", titleIconWidth, Config.padding, 20);
      if (this.numbers.size() <= 0) {
         return;
      } else {
         // Start of the page holding the cursor: with 13 rows per page, cursor 15 gives 15/13*13 =
         // 13, so contacts 13 to 25 are listed, each row one bar below the title bar.
         int firstIndex = this.cursor / rowsPerPage * rowsPerPage;
         Config.font.stringWidth("指标名称");
         int y = 0;

         int index;
         while(y < rowsPerPage && (index = firstIndex + y) < this.names.size()) {
            int rowY = barHeight * (y + 1);
            if (this.cursor == index) {
               g.setColor(Config.highlightColor);
               g.fillRect(0, rowY, clipRect.right, barHeight);
               Config.drawBevel(g, 0, rowY, clipRect.right, barHeight, false);
            }

            g.setColor(Config.outlineColor);
            // The box is half a bar high and centred vertically: barHeight 20 gives a 10-pixel box
            // at rowY + 5.
            int boxSize = barHeight / 2;
            int boxY = rowY + boxSize / 2;
            g.drawRect(5, boxY, boxSize, boxSize);
            if (this.checked[index]) {
               g.drawString("√", 5 + (boxSize - Config.font.stringWidth("√")) / 2, boxY + (boxSize - Config.fontHeight) / 2, 20);
            }

            String name = (String)this.names.elementAt(index);
            String phone = (String)this.numbers.elementAt(index);
            g.setColor(Config.outlineColor);
            // Anchor 20 draws the name left-aligned, 5 pixels after the box; anchor 24
            // right-aligns the number at the clip edge.
            g.drawString(name, boxSize + 5 + 5, rowY + Config.padding, 20);
            g.drawString(phone, clipRect.right, rowY + Config.padding, 24);
            ++y;
         }

      }
   }

   /**
    * Soft right or '#' goes back, soft left or '*' opens the menu, select toggles the current row,
    * and up and down move the cursor; any other key returns without a repaint.
    */
   public final void handleKey(int keyCode) {
      if (keyCode != Config.keySoftRight && keyCode != '#') {
         if (keyCode != Config.keySoftLeft && keyCode != '*') {
            if (keyCode == Config.keyFire) {
               // No row to toggle while the contacts load or when there are none.
               if (this.checked == null || this.cursor >= this.checked.length) {
                  return;
               }
               this.checked[this.cursor] = !this.checked[this.cursor];
            } else {
               int rowCount;
               // Moving needs at least two contacts; with one or none the cursor stays where it
               // is.
               if (keyCode != Config.keyUp && keyCode != Config.keyDown || (rowCount = this.numbers.size()) <= 1) {
                  return;
               }

               int oldRow = this.cursor;
               if (keyCode == Config.keyUp) {
                  --this.cursor;
                  // The cursor wraps: up from the first row goes to the last, down from the last
                  // to the first.
                  if (this.cursor < 0) {
                     this.cursor = rowCount - 1;
                  }
               } else {
                  ++this.cursor;
                  if (this.cursor >= rowCount) {
                     this.cursor = 0;
                  }
               }

               if (oldRow == this.cursor) {
                  return;
               }

               // The scroll bar follows the cursor while it is shown.
               if (this.scrolling) {
                  this.scroller.setPosition(this.cursor);
               }
            }
         } else {
            this.popupMenu.setShown(true);
         }

         MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
      } else {
         MainCanvas.instance.goBackAndRefresh();
      }
   }

   /**
    * The base class gets the tap first; only a tap it leaves is tested against the rows.
    */
   protected final boolean onPointerReleased(int x, int y) {
      if (super.onPointerReleased(x, y)) {
         return true;
      } else {
         int row;
         int index;
         // Rows are bar-high bands below the title: barHeight 20 and y 65 give row 65/20-1 = 2,
         // the third contact on the current page. Taps on the title or past the last contact
         // return false.
         if ((row = y / barHeight - 1) >= 0 && row < rowsPerPage && (index = row + this.cursor / rowsPerPage * rowsPerPage) < this.numbers.size()) {
            // A tap on another row moves the cursor there; a tap on the row already under the
            // cursor toggles its box.
            if (this.cursor != index) {
               this.cursor = index;
               if (this.scrolling) {
                  this.scroller.setPosition(this.cursor);
               }
            } else {
               this.handleKey(Config.keyFire);
            }

            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Returns true for the three menu commands and false for any other id.
    */
   public final boolean handleKeyEvent(int commandId) {
      boolean changed;
      int index;
      RecommendScreen store;
      if (commandId == 100) {
         changed = false;
         // The parent must be a RecommendScreen, or the cast throws.
         store = (RecommendScreen)this.parent;

         for(index = 0; index < this.numbers.size(); ++index) {
            if (this.checked[index]) {
               store.addFriend((String)this.numbers.elementAt(index));
               changed = true;
            }
         }

         // The screen leaves either way; the parent's pending flag is cleared and its heartbeat
         // restarted only when at least one number was added.
         MainCanvas.instance.goBackAndRefresh();
         if (changed) {
            store.pending = false;
            store.startHeartbeat();
         }

         return true;
      } else if (commandId == 101) {
         for(index = 0; index < this.checked.length; ++index) {
            this.checked[index] = true;
         }

         return true;
      } else if (commandId == 102) {
         for(index = 0; index < this.checked.length; ++index) {
            this.checked[index] = false;
         }

         return true;
      } else {
         return false;
      }
   }

   static void loadContacts(FriendSelectScreen screen) {
      try {
         // read-only contact list; field 105 is the formatted name, 115 the phone number
         ContactList contactList = (ContactList)PIM.getInstance().openPIMList(1, 1);
         Enumeration enumeration = contactList.items();

         while(enumeration.hasMoreElements()) {
            Contact contact = (Contact)enumeration.nextElement();
            // One name and one number per contact, in the same order, so an index pairs them. A
            // contact without a name or a number is left out.
            try {
               String name = contact.getString(105, 0);
               String number = contact.getString(115, 0);
               // Both reads come before either add, so a failed number read adds no name and the
               // two vectors keep equal length.
               screen.names.addElement(name);
               screen.numbers.addElement(number);
            } catch (Exception e) {
            }
         }
         contactList.close();
      } catch (Exception e) {
         // Any failure while opening, reading or closing the list leaves the screen. Entries added
         // so far stay.
         MainCanvas.instance.goBackAndRefresh();
      }

   }

   /**
    * Stores the array and returns it, so a caller can assign and use it in one expression.
    */
   static boolean[] setChecked(FriendSelectScreen screen, boolean[] checked) {
      screen.checked = checked;
      return checked;
   }

   /**
    * Returns the field itself, so entries the loader adds later show through.
    */
   static Vector getNumbers(FriendSelectScreen screen) {
      return screen.numbers;
   }
}
