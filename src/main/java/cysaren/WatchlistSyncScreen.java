/*
 * Handles the server reply that syncs the watchlist. While waiting it shows a wrapped notice, and
 * the request carries only Config.phone. loadState replaces Config.favorites with the returned
 * codes, saves them under "ZXG" and opens the sorted stock list; the soft-right key opens that
 * list without waiting.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WatchlistSyncScreen extends BaseScreen
{
 private Vector items = new Vector();
 /**
  * Static, so it holds across screens: after the first successful sync, later replies never
  * trigger the dialog reload.
  */
 public static boolean synced = false;
 public final void relayout()
 {
  super.relayout();
  wrapText("您的自选股有更新操作，正在同步自选股到您的手机中...", items);
 }

 protected final void handleKey(int key)
 {
 // Leaves for the sorted list before a reply arrives; onActivate is called before the list is
 // shown.
 if (key == Config.keySoftRight || key == 35)
  {
   SortedStockScreen ss = new SortedStockScreen(parent, (short) 12, "", (short) 0);
   ss.onActivate();
   MainCanvas.instance.setScreen(ss);
  }
 }
 
 protected final void drawContent(Graphics g)
 {
  int count = items.size();
  
  g.setColor(Config.titleColor);
  String title = "更新自选股";
  g.drawString(title, (screenWidth-Config.font.stringWidth(title))/2, Config.baseline, 20);

  g.setColor(Config.textColor);
  for (int i = 0; i < items.size(); ++i)
  {
   int textY = barHeight*(i+1) + Config.baseline;
   g.drawString((String)items.elementAt(i), 0, textY, 20);

  }

 
  
 }

 public final boolean loadState(DataInputStream dis, HttpWorker worker)
 {
  try
  {
   int stateCode = dis.readInt();
   String message = Config.readString(dis);
   if (stateCode != 0)
   {
    MainCanvas mc = MainCanvas.instance;
    MessageScreen ms = new MessageScreen(parent, 500, message);
    mc.setScreen(ms);
   }
   else
   {

   // On success the reply holds major and minor version ints, then a count and that many stock
   // codes.
   int versionMajor = dis.readInt();
   int versionMinor = dis.readInt();
   Config.listReady = true;
int count = dis.readInt();
   Config.favorites.removeAllElements();
   for (int i = 0; i < count; ++i)
   {
    int code = dis.readInt();
    int index;
    // Duplicate codes in the reply are kept only once.
    if ((index = Config.indexOf(Config.favorites, code)) < 0)
    { 
    LabeledValue item = new LabeledValue(code,"");
    Config.favorites.addElement(item);
    }
	} 
	   CMainMIDlet.instance.saveList("ZXG", Config.favorites);
	   SortedStockScreen ss = new SortedStockScreen(parent, (short) 12, "", (short) 0);
   ss.onActivate();
   MainCanvas.instance.setScreen(ss);
    // Versions are compared as one number, major times a million plus minor; major 2 with minor 15
    // gives 2000015.
    long local = (long)Config.storedVersionMajor * 1000000L + Config.storedVersionMinor;
    long remote = (long)versionMajor * 1000000L + versionMinor;
    if (remote > local && !synced)
    {
     MainCanvas.instance.watchlistDialog.reload();
    }
    // The new versions are stored after the comparison, so the check above compares the reply's
    // version with the previously stored one.
    Config.storedVersionMajor = Config.versionMajor = versionMajor;
    Config.storedVersionMinor = Config.versionMinor = versionMinor;
	synced = true;
	  
   
   
  
  }
   pending = true;

   worker.stopped = true;
  }
  catch (Exception e) {}
  return true;
 }

 public final void saveState(DataOutputStream dos)
 {
  try
  {
   Config.writeString(dos, Config.phone);
  }
  catch (Exception e) {}
 }
 
 public final int getRequestSize()
 {
  return Config.utfLength(Config.phone);
 }

 public final short getCommand()
 {
  // 2901 is sent as the request command until a reply sets pending.
  if (pending) return 0;
  else return 2901;
 }
}
