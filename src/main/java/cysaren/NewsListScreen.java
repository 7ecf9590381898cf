/*
 * Shows a paged, selectable list of news items fetched through a request and reply cycle.
 * onActivate clears the list, saveState writes the request, loadState parses the reply into items,
 * and drawContent renders the page that holds the selection. The pending flag separates waiting
 * from a loaded reply, and it also decides whether getCommand asks for a request. Key and scroller
 * moves call stopScroll, so a ScrollThread started for a selected row that is too wide is asked to
 * stop and its offset is cleared. Kinds 300 and 400 replace the soft-left action with a popup menu
 * built by buildMenu and handled in handleKeyEvent.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Paged list of news items. Each page shows rowsPerPage rows, and the selected row scrolls
 * horizontally when its text is too wide. Kinds 300 and 400 get their own option menu.
 */
public final class NewsListScreen extends MenuScreen {
	
    /**
     * Screen kind. It is sent in every request, must match the kind in the reply, and chooses the
     * labels and menu.
     */
    protected short kind;
    
    private String titleText;
    
    /**
     * News category chosen from the kind-300 menu, where -1 is the all-items entry. It is sent
     * with the request and must match the reply.
     */
    private byte subtype = -1;
    
    private NewsItem[] items = null;
    
    /**
     * Absolute index of the selected item across all pages, not the row on the screen.
     */
    private int selectedIndex3 = 0;
    
    /**
     * Number of leading characters cut from the selected row's text while it scrolls; 0 means the
     * text is shown from its start.
     */
    private int scrollOffset = 0;
    /**
     * Marquee thread for the selected row, or null; drawContent only starts a thread while this is
     * null.
     */
    private ScrollThread scrollThread = null;

    public NewsListScreen(BaseScreen parent, String title, short kind) {
        super(parent);

        scroller.fixedRange = true;
        loading = false;
        
        this.titleText = title;
        this.kind = kind;

        if (this.kind == 300) {
            okLabel = "\u9009\u9879";
            buildMenu(0);
        } else if (this.kind == 400) {        	
        	// currentQuote is the marquee quote shown now; the list starts on it.
        	if (BaseScreen.currentQuote > 0) {
        		selectedIndex3 = BaseScreen.currentQuote;
        	}
            okLabel = "\u9009\u9879";
            buildMenu(0);
        } else {
            okLabel = "\u5185\u5bb9";
        }
        
        cancelLabel = "\u8fd4\u56de";
    }
    
    protected final void drawContent(Graphics g) {    	
    	final int size = (items != null ? items.length : 0);
    	// First index of the page that holds the selection: with 5 rows per page and selection 7,
    	// start is 5 and rows 5 to 9 are drawn.
    	final int start = (selectedIndex3 / rowsPerPage) * rowsPerPage;
    	String title;
    	
        // If the stock code is available, draw stock code and/or window title
        // in the top title bar.
        
        if (session.code > 0) {
            title = session.name;
            if (title.length() != 0) {
                g.setColor(Config.titleColor);
                g.drawString(title, titleIconWidth, Config.baseline + 1, 0x14);
            } else {
                // Draw stock name.
                CellValue stockName = new CellValue();
                stockName.market = session.code;
                stockName.type = -2;
                stockName.rawValue = session.code;
                stockName.draw(g, titleIconWidth, Config.baseline + 1, 0x14);
            }
        } else if (titleText != null) {
        	g.setColor(Config.titleColor);
            title = titleText;
            // The category name is appended only for kind 300 and only when subtype indexes a
            // valid entry, so -1 (all items) shows the plain title.
            if (kind == 300 && subtype >= 0 && subtype < Config.newsCategories.length) {
            	title = title + " - " + Config.newsCategories[subtype];
            }
            // Centres the title at (screenWidth - text width) / 2.
            g.drawString(title, (screenWidth - Config.font.stringWidth(title)) / 2, Config.baseline + 1, 0x14);
        }
        
        g.setColor(Config.textColor);
        
        // pending false with no items means the reply has not arrived yet; pending true with no
        // items means the reply held none.
        if (!pending && size == 0) {
        	g.drawString("正在下载资讯, 请稍等...", 0, barHeight, Graphics.TOP | Graphics.LEFT);
        } else if (size == 0) {
        	g.drawString("没有相关资讯信息!", 0, barHeight, Graphics.TOP | Graphics.LEFT);
        } else if (size > 0) {
            for (int i = 0; i < rowsPerPage && (start + i) < size; i++) {
                // Row 0 is the title bar, so item row i sits at barHeight * (i + 1);
                // onPointerReleased inverts this mapping.
                int y = barHeight * (i + 1);
                String txt;

                if (items[start + i] == null) {
                	// A null slot ends drawing of the whole page, so the rows below it are not
                	// drawn either.
                	return;
                }

                txt = String.valueOf(start + i + 1) + '.' + items[start + i].text;

                if (selectedIndex3 == (start + i)) {
                	g.setColor(Config.highlightColor);
                	g.fillRect(0, y, clipRect.right, barHeight);

                	if (scrollThread == null) {
                		// Start the thread if the text is wider than the screen.
                		int width = Config.measureText(txt, 0);
                		if (width > clipRect.right) {
                			scrollOffset = 0;
                			scrollThread = new ScrollThread(this);
                			scrollThread.start();
                		}
                	}
                }

                y += Config.baseline;
                g.setColor(Config.textColor);

                if (selectedIndex3 == (start + i) && scrollOffset > 0) {
                	int length = items[start + i].text.length();
                	// Wraps the marquee to the start once the offset reaches the text length minus
                	// the screen width divided by the width of a two-character sample. For
                	// example, 30 characters, width 176 and a sample 24 wide give 176 / 24 = 7, so
                	// the offset resets at 23.
                	if (scrollOffset >= (length - (clipRect.right / Config.measureText("汉字", 0)))) {
                		scrollOffset = 0;
                	}
                	txt = String.valueOf(start + i + 1) + '.'
                			+ (items[start + i].text.substring(scrollOffset));
                }
                
                g.drawString(txt, 0, y, 0x14);
            }
        }
    }
    
    protected final void handleKey(int key) {
    	// The loop runs once, except that soft-left on a screen with neither popup menu nor stock
    	// code is turned into the fire key and handled again through continue.
    	for (;;) {
	    	if (key == Config.keyUp || key == Config.keyDown ||
	    		key == Config.keyLeft || key == Config.keyRight) {
	    		
		    	final int size = (items != null ? items.length : 0);
		        // With zero or one item nothing can move, so navigation keys are ignored.
		        if (size > 1) {
		        	int prev = selectedIndex3;
		        		        	
		        	// Up and down move one item and wrap at both ends. Left and right jump a page,
		        	// and an overshoot goes to the opposite end rather than a page boundary: with
		        	// 12 items and 5 per page, right from 8 gives 13, which wraps to 0, and left
		        	// from 2 gives -3, which wraps to 11.
		        	if (key == Config.keyUp) {
		        		--selectedIndex3;
		        		if (selectedIndex3 < 0) selectedIndex3 = size - 1;
		        	} else if (key == Config.keyDown) {
		        		++selectedIndex3;
		        		if (selectedIndex3 >= size) selectedIndex3 = 0;
		        	} else if (key == Config.keyLeft) {
		        		selectedIndex3 -= rowsPerPage;
		        		if (selectedIndex3 < 0) selectedIndex3 = size - 1;
		        	} else {
		        		selectedIndex3 += rowsPerPage;
		        		if (selectedIndex3 >= size) selectedIndex3 = 0;
		        	}
		        	
		        	if (prev != selectedIndex3) {
		    			stopScroll();
		    			if (scrolling) {
		    				scroller.setPosition(selectedIndex3);
		    			}
		        		MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		        	}
		        }
	    	} else if (key == Config.keyFire) {
		    	final int size = (items != null ? items.length : 0);
		        if (items != null) {
		        	NewsItem item;
		
		        	if (selectedIndex3 >= 0 && selectedIndex3 < size) {
		        		if ((item = items[selectedIndex3]) != null) {
		        			// Display news detail
			        		StockInfoPage infoPage = new StockInfoPage(this);
			        		infoPage.session = session;
			        		infoPage.title = titleText;
			        		infoPage.stock = item;
			        		// The detail page gets session, title and item before onActivate runs
			        		// and before it is shown.
			        		infoPage.onActivate();
		
		        			MainCanvas.instance.setScreen(infoPage);
		        		}
		        	}
		        }
	    	} else if (key == Config.keySoftLeft || key == '*') {
	    		if (kind == 300 || kind == 400) {
	    			popupMenu.setVisible(true);
	                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
	            } else if (session.code > 0) {
	            	super.handleKey(key);
	            } else {
	            	key = Config.keyFire;
	            	continue;
	            }
		    } else {
	    		super.handleKey(key);
		    }
    		break;
    	}
    }

    /**
     * Clears the list and pending, so getCommand asks for a fresh request and drawContent shows
     * the waiting text. It also stops the marquee and empties the scroller range.
     */
    protected final void onActivate() {
        enabled = false;
        pending = false;

        items = null;

        stopScroll();
        updateScroll(0, 0);
    }
    
    /**
     * Parses a reply: a header of kind, subtype and market, then a flag byte, an item count and
     * the items. The body is read only when the header matches this screen's kind, subtype and
     * session code; otherwise items stays null. A flag with bit 0x80 set carries a message string,
     * which is shown on a MessageScreen instead of the list. Returns true in every path,
     * exceptions included.
     */
    public final boolean loadState(DataInputStream input, HttpWorker worker) {
        try {
        	items = null;
        	
            short kind = input.readShort();
            byte subtype = (byte) input.readByte();
            int market = (int) input.readInt();
            if (this.kind == kind && this.subtype == subtype && this.session.code == market) {
                byte flag = (byte) input.readByte();
                if ((flag & 0x80) != 0) {
                	enabled = true;
                	pendingText = Config.readString(input);
                	pending = true;
                	worker.stopped = true;
                	MainCanvas.instance.setScreen(new MessageScreen(
                			parent, 101, pendingText));
                    return true;
                }
                
                final int size = (int) input.readShort();
                if (size > 0) {
                	pending = true;
                }
                
                items = new NewsItem[size];
                for (int i = 0; i < size; i++) {
                	int item_type = (int) kind;
                    // A positive header market applies to every item and is not repeated;
                    // otherwise each item starts with its own int market.
                    int item_market = (market > 0 ? market : (int) input.readInt());
                    int item_code = (int) input.readInt();
                    int item_qd = (int) input.readInt();
                    String item_name = Config.readString(input).trim();
                    
                    items[i] = new NewsItem(item_type, item_market, item_code, item_qd, item_name);
                }
                
                // Keeps the selection inside the new list and falls back to the first item when
                // the list is shorter.
                if (selectedIndex3 >= size) {
                	selectedIndex3 = 0;
                }

    			stopScroll();
                updateScroll(selectedIndex3, size);
            }
            // Marks the reply as received and stops the worker, whether or not the header matched.
            pending = true;
            worker.stopped = true;
        }
        catch (Exception ex) {
        }
        return true;
    }
    
    /**
     * Writes the request that the reply header must match: short kind, byte subtype, int session
     * code and byte rowsPerPage. That is 2 + 1 + 4 + 1 = 8 bytes, the size getRequestSize reports.
     */
    public final void saveState(DataOutputStream output) {
        try {
            enabled = false;
            output.writeShort(this.kind);
            output.writeByte(this.subtype);
            output.writeInt(session.code);
            output.writeByte(rowsPerPage);
        }
        catch (Exception ex) {
        }
    }
    
    public final int getRequestSize() { return 8; }
    
    public final short getCommand() {
        // Returns 0 once a reply has been loaded, so no new request goes out until onActivate
        // clears pending.
        return (short) ((pending) ? 0x0 : 0x38B);
    }

    public final int getSoftKeyCode() { return (kind == 101 ? 8 : 9); }
    
    /**
     * Stop scroll thread.
     */
    private void stopScroll() {
    	// The thread is only signalled and dropped while it is alive; the offset is reset in every
    	// case, so the next draw shows the text from its start.
    	if (scrollThread != null && scrollThread.isAlive()) {
    		scrollThread.stopRequested = true;
    		scrollThread = null;
    	}
    	scrollOffset = 0;
    }
    
    protected final void reset() {
    	stopScroll();
    	super.reset();
    }
    
    protected final boolean onPointerReleased(int x, int y) {
    	if (super.onPointerReleased(x, y)) return true;
    	
    	// Maps the touch to a row on the current page. With barHeight 20, y 65 gives 65 / 20 - 1 =
    	// 2; with selection 7 and 5 rows per page, the item is 5 + 2 = 7.
    	int selected = (y / barHeight) - 1;
    	if (selected >= 0 && selected < rowsPerPage) {
    		selected = selected + (selectedIndex3 / rowsPerPage) * rowsPerPage;
    		final int max = (items != null ? items.length : 0);
    		// Touches below the last item are not consumed; a valid touch selects the item and
    		// opens it as the fire key does.
    		if (selected < max) {
        		if (selectedIndex3 != selected) {
        			selectedIndex3 = selected;
        			if (scrolling) {
        				scroller.setPosition(selectedIndex3);
        			}
        		}

        		handleKey(Config.keyFire);

    			return true;
        	}
    	}
    	
    	return false;
    }
    
    protected final void onScroll(int index) {
    	if (selectedIndex3 != index) {
    		selectedIndex3 = index;
			stopScroll();
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
    	}
    }
    
	protected final void buildMenu(int selectedIndex) {
		// Menu ids must match handleKeyEvent: 100 opens the selected item, -1 and the category
		// indexes pick a subtype, and 700 plus an offset opens help.
		if (kind == 300) {
            popupMenu.items.removeAllElements();
            popupMenu.add(new MenuItem(100, "\u4fe1\u606f\u5185\u5bb9"));
            popupMenu.add(new MenuItem(-1, "\u5168\u90e8\u4fe1\u606f"));
            for (int i = 0; i < Config.newsCategories.length; ++i) {
            	popupMenu.add(new MenuItem(i, Config.newsCategories[i]));
            }
            popupMenu.add(new MenuItem(700 + 4, "\u67e5\u770b\u5e2e\u52a9"));
		} else if (kind == 400) {
			popupMenu.items.removeAllElements();
            popupMenu.add(new MenuItem(100, "\u67e5\u770b\u5185\u5bb9"));
            popupMenu.add(new MenuItem(700 + 10, "\u67e5\u770b\u5e2e\u52a9"));
        } else {
        	super.buildMenu(selectedIndex);
        }
    }
    
	public final boolean handleKeyEvent(int id) {
		if (kind == 300) {
			if (id == 100) {
        		handleKey(Config.keyFire);
        		return true;
        	} else if (id >= -1 && id <= 5) {
            	// A category id only refetches when it differs from the current one: onActivate
            	// clears the list and startHeartbeat follows. Picking the current category returns
            	// false.
            	if (subtype != id) {
            		subtype = (byte) id;
            		this.onActivate();
            		startHeartbeat();
            		return true;
            	}
            } else if (id == (700 + 4)) {
            	// The message id is id - 700 + 100, so 704 opens message 104 here and 710 opens
            	// 110 for kind 400; both branches still return false.
            	MainCanvas.instance.setScreen(new MessageScreen(
            			this, 105, id - 700 + 100, ""));
            }
			return false;
		} else if (kind == 400) {
			if (id == 100) {
        		handleKey(Config.keyFire);
        		return true;
        	} else if (id == (700 + 10)) {
            	MainCanvas.instance.setScreen(new MessageScreen(
            			this, 105, id - 700 + 100, ""));
            }
			return false;
		}
		return super.handleKeyEvent(id);
	}

	public final void setItems(Vector newItems) {
		items = null;
		items = new NewsItem[newItems.size()];
		for (int i = 0; i < newItems.size(); ++i) {
			NewsItem j = (NewsItem)newItems.elementAt(i);
			// Each NewsItem is copied, so the list shares no objects with the vector.
			items[i] = new NewsItem(j.category, j.stockCode, j.serial, j.date, j.text);
		}
		// Resizes the scroller to the new item count while keeping the current selection.
		updateScroll(selectedIndex3, items.length);
	}

	static int advanceScroll(NewsListScreen nLScreen) {
		// Post-increment: returns the offset before advancing it by one.
		return nLScreen.scrollOffset++;
	}
}
