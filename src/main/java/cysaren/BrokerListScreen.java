/*
 * Shows a pinyin-searchable list of brokers and runs the flow for choosing, adding, deleting and
 * dialing them. A screen of type 0 holds the user's own list. It loads that list from local
 * storage and saves it again in reset. Other types fill their rows from a server reply in
 * loadState, and getRequestSize and saveState supply the region and subtitle for that request.
 * Picking a row on a province screen opens a city screen, a city row opens a detail screen, and a
 * detail row is added to the type-0 screen three parents up. Selection, paging, drawing and
 * deletion all index into filteredBrokers, the subset of allBrokers that matches the search text.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BrokerListScreen extends BaseScreen
{
 private String title;
 private short type; // if 0, it is main broker list 
                	// if 2403,it is province broker list 
                	// if 2503,it is city broker list
                	// if 2603,it is detail broker list
                	// if 2701, it is dialbroker list
 private String region = null;
 private String subtitle = null;
 /**
  * Every entry this screen holds; handleCommand rebuilds filteredBrokers from it, so entries added
  * or removed here must also be reflected there.
  */
 private Vector allBrokers = new Vector();
 protected Vector filteredBrokers = new Vector();
 /**
  * Indexes filteredBrokers, never allBrokers, so it must be clamped whenever the filtered list
  * shrinks.
  */
 protected int selectedIndex4 = 0; // selected item index, 0 based
private BrokerScrollThread scrollThread = null;
/**
 * Number of leading characters cut from the selected row's text while it scrolls;
 * incrementScrollOffset raises it and cancelScroll sets it back to 0.
 */
private  int scrollOffset = 0;
 /**
  * Set by add and delete; saveBrokers writes only when this is set.
  */
 private boolean dirty = false;
 protected TextItem searchBox = null;
 // list lines per page
 private int pageSize = BaseScreen.rowsPerPage - 1;
 private String helpText = "操盘手提示：\n选择添加券商后，您可输入券商，地名的拼音直接快速找到希望添加的券商\n添加成功该号码会保存到您的券商列表中，可直接选择\"拨号\"进行电话委托";

 BrokerListScreen(BaseScreen aParent, short brokerType, String theRegion, String theSubtitle)
 {
  super(aParent);
  type = brokerType; region = theRegion; subtitle = theSubtitle;
  okLabel = "确定";
  cancelLabel = "返回";
  // The title is the region when one is given, else a fixed label chosen by type, with the
  // subtitle appended after a dash.
  if (theRegion == null)
  {
   if (brokerType == 0)
    title = "我的券商";
   else
    title = "券商列表";
  }
  else
   title = theRegion;
  if (theSubtitle != null)
   title += "-" + theSubtitle;
  // The user's own list is read from storage rather than downloaded, so pending is set at once;
  // getCommand then returns 0 and drawContent skips the download notice.
  if (brokerType == 0)
  {
   loadFromRecordStore();
   okLabel = "选项";
   buildMenu();


   pending = true;
  }
  else if(brokerType == 2603)
  	okLabel = "添加";

  if(brokerType == 2701)
	allowKeyboard= false;
  searchBox = new TextItem("拼音查询:", 4);
  searchBox.textField.directInput = false;
  searchBox.setFocused(true);
  enabled = false;
  showKeypad = false;
  scroller.fixedRange = true;
  // The scroller range follows the filtered list, which for type 0 is already loaded at this
  // point.
  updateScroll(0, filteredBrokers.size());
 }

 public final void relayout()
 {
  super.relayout();
// The search box is one bar high and sits one bar plus 4 pixels above the clip bottom; with
// clipRect.bottom 200 and barHeight 20 its vertical arguments are 156 and 176.
int wordHeight = barHeight << 1;

				searchBox.setBounds(0,
             clipRect.bottom - wordHeight - 4, clipRect.right,
             clipRect.bottom - barHeight - 4);

 }

 protected final void drawContent(Graphics g)
 {
  int N = filteredBrokers.size();
    int y;
   

  if (title != null)
  {
   g.setColor(Config.titleColor);
   g.drawString(title, (BaseScreen.screenWidth-Config.font.stringWidth(title))/2, Config.baseline + 1, 20);
  }
  
if(type != 2701)
	searchBox.paint(g);

	

  g.setColor(Config.textColor);
  // pending is still false only while a download has not yet answered.
  if (!pending)
  {
   g.drawString("正在下载信息, 请稍等...", 0, barHeight, 20);
   return;
  }
  else if(type == 0 && allBrokers.size() ==0)
  {
  	g.drawString("没有添加券商...", 0, barHeight, 20);
  	 g.drawString("请先添加券商！", 0, barHeight<<1, 20);
  	 return ;
  
  }
  if (N == 0)
  {
   g.drawString("没有匹配信息，请返回!", 0, barHeight, 20);
   return;
  }
  int page;
  
  
  int firstIndex4=0;
  
     
  	   // Integer division snaps to the start of the page holding the selection; with pageSize 5
  	   // and selectedIndex4 7, rows 5 to 9 are drawn.
  	   firstIndex4=(selectedIndex4/pageSize*pageSize);
                
    
      page=pageSize;
  if(N>0)
  {
   
   for (int i = 0; i < page; ++i)
   {    
		y = barHeight*(i+1);
if(i+firstIndex4<N)
	{
		   if(filteredBrokers.elementAt(i+firstIndex4)== null)
		   	return;
		   PersonEntry pe = (PersonEntry)(filteredBrokers.elementAt(i+firstIndex4));
		   String text = pe.text;
		  // Only these types have tel filled in, so only they show the number.
		  if(type == 2603|| type == 0|| type == 2701)
			text += "-" + pe.tel;
		  
		  if(selectedIndex4 == (i+firstIndex4))
		  {
		  	g.setColor(Config.highlightColor);
			g.fillRect(0, y, clipRect.right, barHeight);
			// A scroll thread is started once, and only when the selected row is wider than the
			// screen; cancelScroll clears it so a new selection can start its own.
			if(scrollThread == null)
				{
					int textWidth = Config.measureText(text,0);
		 			if(textWidth> clipRect.right )
					{
			 			scrollOffset =0;
			 			


	  					scrollThread = new BrokerScrollThread(this);
	  					scrollThread.start();
					}
  		     		}
			
			}
	  		  y+=Config.baseline;	  
	  		  g.setColor(Config.textColor);  	  
	  		  if(selectedIndex4 == (i+firstIndex4)  && scrollOffset > 0 )
				{
	  					int length = text.length();
						
	  		  	// Scrolling restarts from the beginning once the offset leaves fewer characters
	  		  	// than the width measured for the sample string would fit.
	  		  	if(scrollOffset >= (length -  clipRect.right/Config.measureText("中文", 0 )))
					scrollOffset = 0;
	  		 
					String scrollText = text.substring(scrollOffset);
	  		  	// The prefix is the 1-based position in the whole filtered list, not the row on
	  		  	// the page.
	  		  	scrollText = i +firstIndex4 +1+ "." + scrollText;
	  		  	g.drawString(scrollText, 0, y, 20);
	  		  }
					
	  		  else
	  		  {
	  		  	 text = (i+firstIndex4+1) + "." + text;
	  		  	g.drawString(text, 0, y, 20);
	  		  }

		 }
   }
  }
 }
protected final void reset()
 	{
 		cancelScroll();
 		super.reset();
 			  
  if (type == 0)
  {
   // saveBrokers writes allBrokers to the "emstock" store and clears dirty.
   saveBrokers();
  if (dirty)
   {
    RecordStore rs = null;
    try
    {
     int brokerCount = filteredBrokers.size();
     RecordStore.deleteRecordStore("brokers");
     rs = RecordStore.openRecordStore("brokers", true);

     if (brokerCount > 0 && CMainMIDlet.writeRecordString(rs, "x"))
     {
      for (int i = 0; i < brokerCount; ++i)
      {
       PersonEntry pe = (PersonEntry)filteredBrokers.elementAt(i);
       if (!CMainMIDlet.writeRecordString(rs, pe.text) ||
           !CMainMIDlet.writeRecordString(rs, pe.tel) ||
           !CMainMIDlet.writeRecordString(rs, pe.pingYin))
       {
        break;
       }
      }
     }
    }
    catch (Exception e)
    {
     e.printStackTrace();
    }
    finally
    {
     if (rs != null)
      try { rs.closeRecordStore(); }
      catch (Exception e) {}
    }
    dirty = false;
   }
  }
 }

 public final void onKeyPressed(int key)
 {
  if (showingMessage)
  {
   super.onKeyPressed(key);
   return;
  }

  int count;
  // While the menu is open it takes every key; the soft-left key (or 42) opens it, but only when
  // it has items.
  if ((count = popupMenu.count) > 0)
  {
   if (popupMenu.isVisible())
   {
    popupMenu.handleKey(key);
    MainCanvas.instance.repaintArea(0,0, screenWidth, screenHeight);
    return;
   }
   if (key == Config.keySoftLeft||key == 42)
   {
    popupMenu.setVisible(true);
    MainCanvas.instance.repaintArea(0,0, screenWidth, screenHeight);
    return;
   }
  }

  // if keyboard module is active, send key to it
  if (searchBox.handleKey(key))
  {
  	// Each key the search box takes refilters the list at once; the dial list (2701) is never
  	// refiltered.
  	if(type != 2701)
  	{ handleCommand(searchBox.getText());
	  MainCanvas.instance.repaintArea(0,0, screenWidth, screenHeight);
	}
  	return;
  }

if (key == Config.keyUp || key == Config.keyDown || key == Config.keyLeft || key == Config.keyRight)
  {
   count = filteredBrokers.size();
   if (count > 1)
   {
    int oldIndex = selectedIndex4;
    if (key == Config.keyUp)
    {
     // Up and down wrap around the ends of the filtered list.
     if (--selectedIndex4 < 0) selectedIndex4 = count-1;
    }
    else if (key == Config.keyDown)
    {
     if (++selectedIndex4 >= count) selectedIndex4 = 0;
    }
    else if (key == Config.keyLeft)
    {
     // Page jumps do not wrap by remainder: with 12 entries, pageSize 5 and index 3, left gives -2
     // and then 11; from index 9, right gives 14 and then 0.
     selectedIndex4 -= pageSize;
     if (selectedIndex4 < 0) selectedIndex4 = count-1;
    }
    else
    {
     selectedIndex4 += pageSize;
     if (selectedIndex4 >= count) selectedIndex4 = 0;
    }
    if (oldIndex != selectedIndex4)
    {
     // Cancelling here makes the new selection draw from its first character.
     cancelScroll();
     if (scrolling) scroller.setPosition(selectedIndex4);
     MainCanvas.instance.repaintArea(0,0, screenWidth, screenHeight);
    }
   }
  }
  else if (key == Config.keyFire || key == Config.keySoftLeft||key == 42 )
  {
   count = filteredBrokers.size();
   // Guards against an empty filtered list, where index 0 would be out of range.
   if (selectedIndex4 < 0 || selectedIndex4 >= count) return;
   PersonEntry pe = (PersonEntry)filteredBrokers.elementAt(selectedIndex4);
   if(type == 2701)
   {
   	 // Hands the number to the platform and exits the app whether or not the request was accepted.
   	 try
	{
		((MIDlet)CMainMIDlet.instance).platformRequest(pe.tel);
	}
	catch (ConnectionNotFoundException e) {   }
	CMainMIDlet.exitApp();
	
	  

   }
   else
   		 if (type == 2403)
	   MainCanvas.instance.setScreen(new BrokerListScreen(this,(short)2503, pe.text, null));
  	   else if (type == 2503)
	   MainCanvas.instance.setScreen(new BrokerListScreen(this,(short)2603, region, pe.text));
	   else if(type == 2603)
	   {
   		// A detail screen's parent is a city screen, whose parent is a province screen, whose
   		// parent is the type-0 list that opened it; the cast relies on that chain.
   		BrokerListScreen b = (BrokerListScreen)(this.parent.parent.parent);
		// The region is prefixed so entries of the same name from different regions stay distinct
		// in addItem's duplicate check.
		pe.text = region + "-" + pe.text;
		b.addItem(pe);
	   	MainCanvas.instance.setScreen(new MessageScreen(b, 700, "券商添加成功！"));
	  }

  }
  else if (key == Config.keySoftRight || key == 35)
  {
  	 // While a filter hides entries, the soft-right key first restores the full list; only with
  	 // nothing hidden does it go back.
  	 if(allBrokers.size() >0 && 
  	 filteredBrokers.size()<allBrokers.size() )
  	 {
  	 
  	 	handleCommand("");
		
	 }
	else
    MainCanvas.instance.goBackAndRefresh();
  }
  else super.onKeyPressed(key);
 }

 protected final boolean onPointerReleased(int x, int y)
 {
  if (super.onPointerReleased(x, y)) return true;
  // Rows start one bar down; with barHeight 20, y = 45 gives pageLine 1, which is the second row
  // of the current page.
  int pageLine = y / barHeight - 1; // page line index
  if (pageLine < 0 || pageLine >= pageSize) return false;
  int itemIndex = pageLine + (selectedIndex4/pageSize * pageSize);
  if (itemIndex >= filteredBrokers.size()) return false;
  if (selectedIndex4 != itemIndex)
  {
   selectedIndex4 = itemIndex;
   if(scrolling)
   scroller.setPosition(selectedIndex4);
   MainCanvas.instance.repaintArea(0,0, screenWidth, screenHeight);
  }
  // A tap both selects the row and acts as the fire key on it.
  onKeyPressed(Config.keyFire);
  return true;
 }

 public final int getRequestSize()
 {
  // Counts the same region and subtitle that saveState writes when they are non-null.
  int length = 0;
  if (region != null) length += Config.utfLength(region);
  if (subtitle != null) length += Config.utfLength(subtitle);
  return length;
 }

 public final short getCommand()
 {
  // 0 means no request is needed because data is already in; otherwise the type doubles as the
  // request command.
  if (pending) return 0;
  else return type;
 }

 public final void saveState(DataOutputStream dos)
 {
  try
  {
   if (region != null)
    Config.writeString(dos, region);
   if (subtitle != null)
    Config.writeString(dos, subtitle);
  }
  catch (Exception e) {}
 }
 
 public final boolean loadState(DataInputStream dis, HttpWorker worker)
 {
  try
  {
   // The reply is a state code and message, then a count and that many entries; a non-zero code
   // shows the message instead of a list.
   int stateCode = dis.readInt();
   String message = Config.readString(dis);
   if (stateCode != 0)
   {
    MainCanvas.instance.setScreen(new MessageScreen(null, 2, message));
   }
   else
   {
  	int count = dis.readInt();
   allBrokers.removeAllElements(); 
filteredBrokers.removeAllElements();
   for (int i = 0; i < count; ++i)
   {
    PersonEntry pe = new PersonEntry(this);
    pe.text = Config.readString(dis).trim();
    // Which fields follow the name depends on type: pinyin for all but 2701, and a number only for
    // 2603 and 2701.
    if(type != 2701)
	    pe.pingYin = Config.readString(dis).trim();
    if(type == 2603||type == 2701)
    {
	    pe.tel = Config.readString(dis).trim();
	  
    }
    allBrokers.addElement(pe);
    filteredBrokers.addElement(pe);
   }
   // A shorter reply can leave the old selection past the end, so it restarts at the top.
   if (selectedIndex4 >= count) selectedIndex4 = 0;
   cancelScroll();
   updateScroll(selectedIndex4, count);
int wordHeight = barHeight << 1;
                searchBox.setBounds(0,
             clipRect.bottom - wordHeight - 4, clipRect.right,
             clipRect.bottom - barHeight - 4);
	
			
   }
   // Marked done and the worker stopped even on an error code, so the request is not repeated.
   pending = true;
   worker.stopped = true;
  }
  catch (Exception e) {}
  return true;
 }

	protected final void onScroll(int index)
	{
 		if (selectedIndex4 != index)
   		{
    		selectedIndex4 = index;
            cancelScroll();
		MainCanvas.instance.repaintArea(0,0, screenWidth, screenHeight);
   		}
 	}
 private void cancelScroll()
 {
  	 // Setting stopped asks the thread to end, and dropping the reference lets drawContent start a
  	 // fresh one.
  	 if (scrollThread != null && scrollThread.isAlive())
   	{
    	scrollThread.stopped = true;
    	scrollThread = null;
   	 }
	 scrollOffset = 0;
 } 
private void buildMenu()
 {
	 // The menu ids 5000 to 5003 are routed to handleKeyEvent; delete and dial are offered only
	 // while some entry is visible.
	 popupMenu.items.removeAllElements();

   if (type == 0)
    popupMenu.add(new MenuItem(5000, "添加券商"));


	 if(filteredBrokers.size() >0)
	 	{
   			popupMenu.add(new MenuItem(5002, "从券商中删除"));
   			popupMenu.add(new MenuItem(5003, "拨号"));

		}
	 	popupMenu.add(new MenuItem(5001, "帮助"));
  popupMenu.rebuild();
  popupMenu.selected = 0;
 }
public final boolean handleKeyEvent(int id)
{
	if (id == 5000)
  	{
   		MainCanvas.instance.setScreen(new BrokerListScreen(this,(short)2403, null, null));
   
   
  	}
	else if(id == 5002)
	{
		dirty = true;
		   // The match in allBrokers is found by text, so with duplicate names only the first one
		   // is removed.
		   PersonEntry pe = (PersonEntry)filteredBrokers.elementAt(selectedIndex4);
		   for(int i=0;i< allBrokers.size();i++)
		   {
		   		PersonEntry p = (PersonEntry)allBrokers.elementAt(i); 
		   		if(((pe.text).compareTo(p.text)) == 0)
		   		{
		   			allBrokers.removeElementAt(i);
		   			break;
		   		}
		   
		   
		   }
		filteredBrokers.removeElementAt(selectedIndex4);
		// Deleting the last row moves the selection back to the top.
		if (selectedIndex4 >= filteredBrokers.size()) selectedIndex4 = 0;
		// The menu is rebuilt once the visible list is empty, to drop the delete and dial entries.
		if(filteredBrokers.size() ==0)
		 buildMenu();
		return true;
	
	
	}
	else if(id == 5003)
	{
	   
			

		 new BrokerDialer(this);
			
	 			
		
		return true;

	}

	else if(id == 5001)
	{   
  	   
  	   	MainCanvas.instance.setScreen(new MessageScreen(this, 105, helpText));
  	   return true;
  	
  	   	  
  	
  	

	}

  return false;
 }
  // keep only the entries whose pinyin contains the text
 protected final void handleCommand(String text)
 {
  filteredBrokers.removeAllElements();
  for (int i = 0; i < allBrokers.size(); ++i)
  {
   PersonEntry pe = (PersonEntry)allBrokers.elementAt(i);
   
   // An empty search matches every entry, since indexOf("") returns 0; this is how
   // handleCommand("") clears the filter.
   if (pe.pingYin.length() < text.length())
    continue;
   int index = pe.pingYin.indexOf(text);
   if (index == -1)
   {
    continue;
   }
   filteredBrokers.addElement(pe);
  }
  int count = filteredBrokers.size();
  // Keeps the selection inside the new filtered size before the scroller is updated.
  if (selectedIndex4 >= count) selectedIndex4 = 0;
  updateScroll(selectedIndex4, count);
  if (type == 0) buildMenu();
  int wordHeight = barHeight << 1;

                searchBox.setBounds(0,
             clipRect.bottom - wordHeight - 4, clipRect.right,
             clipRect.bottom - barHeight - 4);
 	}

 /**
  * An entry whose text is already present is ignored. After an add, the filter is cleared so the
  * new entry shows, which also brings back the full menu.
  */
 private void addItem(PersonEntry itemToAdd)
 {
  for (int i = 0; i < allBrokers.size(); ++i)
  {
   PersonEntry pe = (PersonEntry)allBrokers.elementAt(i);
   if (pe.text.compareTo(itemToAdd.text) == 0)
    return;
  }
  dirty = true;
  allBrokers.addElement(itemToAdd);
 handleCommand("");
 }

 public final void onShow()
 {
  if (type == 0 && allBrokers.size() == 0)
   MainCanvas.instance.setScreen(new BrokerListScreen(this,(short)2403, null, null));
 }

 private boolean saveBrokers()
 {
  // Nothing is written unless an add or delete happened since the last save.
  if (!dirty) return false;
  RecordStoreWrapper rsw = RecordStoreWrapper.open("emstock");
  try
  {
   String key = "brokers";
   rsw.clearRecord(key);
   int count = -1;
   if ((count = allBrokers.size()) > 0)
   {
    DataWriter w = new DataWriter();
    w.writeString(key);
    // The header holds the key and then the byte length of what is written so far plus 4.
    w.writeInt(w.toByteArray().length + 4);
    // The "x" marker tells the loaders that the entries follow as text, tel, pinyin triples in
    // display order.
    w.writeString("x");
    for (int i = 0; i < count; ++i)
    {
     PersonEntry pe = (PersonEntry)allBrokers.elementAt(i);
     w.writeString(pe.text);
     w.writeString(pe.tel);
     w.writeString(pe.pingYin);
    }
    w.buffer.close();
    rsw.save(key, w.buffer.toByteArray());
    w.close();
   }
  }
  catch (Exception e) {
  	e.printStackTrace();}
  finally
  {
   rsw.close();
  }
  // dirty is cleared even when writing failed, so a failed save is not retried on the next reset.
  dirty = false;
  return false;
 }

 private boolean loadBrokers()
 {
  // Returns false when the store or record is missing, the data is empty, or reading fails, which
  // makes loadFromRecordStore fall back to the "brokers" store.
  if (!RecordStoreWrapper.storeExists("emstock"))
   return false;
  boolean loaded = false;
  RecordStoreWrapper rsw = RecordStoreWrapper.open("emstock");
  try
  {
   byte[] data = rsw.load("brokers");
   if (data == null || data.length <= 0)
    return loaded;
   filteredBrokers.removeAllElements();
   BinaryReader r = new BinaryReader("", data);
   // skip the key and the length header written by saveBrokers
   r.readString();
   r.readInt();

   // The first string after the header decides the layout: "x" for appended triples, or else the
   // pinyin of the first entry in the prepended layout.
   String pingYin = r.readString();
   boolean prepend = true;
   if (pingYin.equals("x"))
   {
    // appended record set
    while (r.available() > 0)
    {
     PersonEntry pe = new PersonEntry(this);
     if (r.available() <= 0) break;
     pe.text = r.readString();
     if (r.available() <= 0) break;
     pe.tel = r.readString();
     if (r.available() <= 0) break;
     pe.pingYin = r.readString();
     filteredBrokers.addElement(pe);
     allBrokers.addElement(pe);
    }
   }
   else
   {
    // prepended record set
    while (r.available() > 0)
    {
     PersonEntry pe = new PersonEntry(this);
     // In the prepended layout the fields come as pinyin, tel, text, and each entry is inserted at
     // the front, so the shown order is the reverse of the stored order.
     if (prepend)
     {
      pe.pingYin = pingYin;
      prepend = false;
     }
     else
     {
      if (r.available() <= 0) break;
      pe.pingYin = r.readString();
     }
     if (r.available() <= 0) break;
     pe.tel = r.readString();
     if (r.available() <= 0) break;
     pe.text = r.readString();
     filteredBrokers.insertElementAt(pe,0);
     allBrokers.insertElementAt(pe,0);
    }
   }
   loaded = true;
   r.close();
  }
  catch (Exception e)
  {
   loaded = false;
  }
  finally
  {
   rsw.close();
  }
  return loaded;
 }

 private void loadFromRecordStore()
 {
  // Falls back to the older "brokers" store, where each string is one record but the two layouts
  // are the same as in loadBrokers.
  if (loadBrokers()) return;
  RecordStore rs = null;
  filteredBrokers.removeAllElements();
  try
  {
   rs = RecordStore.openRecordStore("brokers", true);
   RecordEnumeration re = rs.enumerateRecords(null, null, false);
   String pingYin = CMainMIDlet.readRecordString(re);
   boolean prepend = true;
   if (pingYin.equals("x"))
   {
    // appended record set
    while (re.hasNextElement())
    {
     PersonEntry pe = new PersonEntry(this);
     if (!re.hasNextElement()) break;
     pe.text = CMainMIDlet.readRecordString(re);
     if (!re.hasNextElement()) break;
     pe.tel = CMainMIDlet.readRecordString(re);
     if (!re.hasNextElement()) break;
     pe.pingYin = CMainMIDlet.readRecordString(re);
     filteredBrokers.addElement(pe);
	allBrokers.addElement(pe);
    }
   }
   else
   {
    // prepended record set
    while (re.hasNextElement())
    {
     PersonEntry pe = new PersonEntry(this);
     if (prepend)
     {
      pe.pingYin = pingYin;
      prepend = false;
     }
     else if (re.hasNextElement())
      pe.pingYin = CMainMIDlet.readRecordString(re);
     if (!re.hasNextElement()) break;
     pe.tel = CMainMIDlet.readRecordString(re);
     if (!re.hasNextElement()) break;
     pe.text = CMainMIDlet.readRecordString(re);
     filteredBrokers.insertElementAt(pe,0);
	 allBrokers.insertElementAt(pe,0);
    }
   }
  }
  catch (Exception e) {}
  finally
  {
    if (rs != null) // close record store
    {
     try { rs.closeRecordStore(); }
     catch (Exception e) {}
    }
  }
 }

 // used by the scroll thread to advance the scrolled text
 static int incrementScrollOffset(BrokerListScreen screen)
 {
  // Returns the offset before the increment.
  return screen.scrollOffset++;
 }

}
