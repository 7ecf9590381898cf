/*
 * Shows a titled, scrollable text message. The text is either given and wrapped into lines at
 * once, or fetched from the server when no text is given. For a fetch, the id becomes the request
 * mode: getCommand returns 1105 (1301 for mode 600), getRequestSize and saveState describe and
 * write the body, and loadState reads the reply into lines. The kind decides the title, the
 * soft-key labels and where the confirming keys lead.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MessageScreen extends BaseScreen {

	private int kind;
	private String title = "操 盘 手";
	private Vector lines = new Vector();
	private int scrollTop = 0;
	/**
	 * Request id; 0 means there is nothing to fetch. Mode 600 becomes 601 when the reply status is
	 * nonzero.
	 */
	private int mode = 0;
	/**
	 * Sent with most requests. For kind 800, a value from 8001 to 8003 switches the soft keys to
	 * save and cancel.
	 */
	private int param = 0;

	public MessageScreen(BaseScreen parent, int id, String text) {
		super(parent);
		param = 0;
		init(id, text);
	}

	private void init(int id, String text) {
		allowKeyboard = false;
		kind = id;
		if (kind == 1) {
			title = "软件注册";
		} else if (kind == 2) {
			title = "用户登录";
		} else if (kind == 3) {
			title = "查询密码";
		} else if (kind == 100) {
			title = "警告";
		} else if (kind == 101) {
			title = "通知";
		} else if (kind == 102) {
			title = "软件升级";
		} else if (kind == 103) {
			title = "关于";
		} else if (kind == 200) {
			title = "网络错误";
		} else if (kind >= 201 && kind <= 205) {
			// Kinds 201 to 205 map to payment item names 0 to 4.
			title = Config.paymentItems[kind - 201];
		} else if (kind == 206) {
			title = "积分说明";
		} else if (kind == 500 || kind == 501) {
			title = "充值";
		} else if (kind == 502) {
			title = "神州行充值";
		} else if (kind == 600 || kind == 601) {
			title = "查询到期日";
		} else if (kind == 700) {
			title = "添加券商";
		} else if (kind == 800) {
			title = "自选股";
		}
		if (kind == 200) {
			okLabel = "重试";
		} else if (kind == 800 && param >= 8001 && param <= 8003) {
			okLabel = "保存";
		} else {
			okLabel = "确认";
		}
		if (kind == 102 || kind == 200) {
			cancelLabel = "取消";
		} else if (kind == 800 && param >= 8001 && param <= 8003) {
			cancelLabel = "取消";
		} else {
			cancelLabel = "";
		}
		// Without text the message is fetched from the server using this id.
		if (text.length() <= 0) {
			mode = id;
		} else {
			// With text given, mode stays 0, so isClosable is true, getCommand returns 0 and nothing
			// is requested.
			pending = true;
			BaseScreen.wrapText(text, lines);
			updateScroll(0, lines.size());
		}
		// Both the given-text path and the fetch path start at the first line.
		scrollTop = 0;
	}

	public MessageScreen(BaseScreen parent, int msgType, int param, String text) {
		super(parent);
		// param must be set before init, which reads it to choose the kind 800 labels.
		this.param = param;
		init(msgType, text);
	}

	protected final void drawContent(Graphics g) {
		int count = lines.size();
		g.setColor(Config.titleColor);
		// The title is centered on the first bar. Anchor 20 is TOP|LEFT.
		g.drawString(title, (screenWidth - Config.font.stringWidth(title)) / 2, Config.baseline, 20);
		if (kind == 502) {
			g.setColor(Config.titleColor);
		} else {
			g.setColor(Config.textColor);
		}
		// Shows up to one page of lines from scrollTop, each one bar lower, starting under the
		// title.
		for (int i = 0; i < rowsPerPage; i++) {
			int idx = scrollTop + i;
			if (idx >= count) {
				break;
			}
			int textY = barHeight * (i + 1) + Config.baseline;
			g.drawString((String) lines.elementAt(idx), 0, textY, 20);
		}
	}

	protected final void handleKey(int key) {
		// 42 and 35 are the '*' and '#' key codes, used here like the left and right soft keys.
		if (kind == 102 && (key == Config.keySoftLeft || key == 42)) {
			// Open the upgrade download, then quit the application.
			try {
				if (Config.useCmpJar) {
					((MIDlet) CMainMIDlet.instance)
							.platformRequest("http://wap.quotes.example/cmp/client.jar");
				} else {
					((MIDlet) CMainMIDlet.instance)
							.platformRequest("http://wap.quotes.example/client.jar");
				}
			} catch (ConnectionNotFoundException e) {
			}
			CMainMIDlet.exitApp();
		} else if (key == Config.keySoftLeft || key == Config.keySoftRight || key == 42 || key == 35
				|| key == Config.keyFire) {
			// Kind 500 simply goes back, and 502 opens the card top-up page. With a parent, the
			// home screen is first marked to restart its pending work.
			if (kind == 500) {
				MainCanvas.instance.goBack();
			} else if (kind == 502) {
				MainCanvas.instance.setScreen(new CardTopUpPage(parent, 2));
			} else if (parent != null) {
				MainCanvas.instance.homeScreen.restartPending = true;
				if (kind == 200 && (key == Config.keySoftLeft || key == 42)) {
					MainCanvas.instance.goBackAndRefresh();
				} else if (kind == 800) {
					// For kind 800 only the right soft key or '#' restores the kept ZXG list; with param
					// 8001 to 8003 the confirming keys save the parent and stay on this screen.
					if (key != Config.keySoftLeft && key != 42 && key != Config.keyFire) {
						Config.loadList("ZXG", Config.favorites);
					} else if (param >= 8001 && param <= 8003) {
						MainCanvas.instance.watchlistDialog.saveWatchlist(parent);
						return;
					}
					MainCanvas.instance.goBackAndRefresh();
				} else {
					MainCanvas.instance.goBack();
				}
			} else if (kind < 100) {
				LoginScreen s = new LoginScreen(null, 0);
				MainCanvas.instance.setScreen(s);
			} else {
				MainCanvas.instance.goBack();
			}
		} else if (key == Config.keyUp || key == Config.keyDown) {
			int count;
			// Paging wraps around. For example, with 10 lines and 4 rows per page, up from 0 goes
			// to (10-1)/4*4 = 8, and down from 8 reaches 12, which is past the end, so it returns
			// to 0.
			if ((count = lines.size()) > rowsPerPage) {
				int old = scrollTop;
				if (key == Config.keyUp) {
					scrollTop -= rowsPerPage;
					if (scrollTop < 0) {
						scrollTop = (count - 1) / rowsPerPage * rowsPerPage;
					}
				} else {
					scrollTop += rowsPerPage;
					if (scrollTop >= count) {
						scrollTop = 0;
					}
				}
				// The scroller is moved and the screen repainted only when the page actually
				// changed.
				if (old != scrollTop) {
					if (scrolling) {
						scroller.setPosition(scrollTop);
					}
					MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
				}
			}
		} else {
			super.handleKey(key);
		}
	}

	protected final void onScroll(int idx) {
		if (scrollTop != idx) {
			scrollTop = idx;
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * The screen counts as closable only when nothing is being fetched.
	 */
	public final boolean isClosable() {
		if (mode == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Guests get service kind 0, and everyone else 2.
	 */
	public final short getServiceKind() {
		if (Config.guest) {
			return 0;
		}
		return 2;
	}

	public final boolean loadState(DataInputStream dis, HttpWorker w) {
		try {
			int msgType;
			// The reply starts with an int echoing the mode. A reply for another mode adds nothing
			// but still stops the worker and counts as loaded.
			if ((msgType = dis.readInt()) == mode) {
				// For mode 600 an int status comes before the text. A nonzero status switches the
				// mode to 601, and the text is shown either way.
				if (msgType == 600) {
					int code = dis.readInt();
					String msg = Config.readText(dis);
					if (code == 0) {
						BaseScreen.wrapText(msg, lines);
					} else {
						mode = 601;
						BaseScreen.wrapText(msg, lines);
					}
					updateScroll(0, lines.size());
				} else {
					BaseScreen.wrapText(Config.readText(dis), lines);
					updateScroll(0, lines.size());
				}
				// The busy state set by saveState is cleared only by a matching reply.
				connecting = false;
			}
			w.stopped = true;
		} catch (Exception ex) {
			// A cut or malformed reply also stops the worker, and is reported as not loaded.
			w.stopped = true;
			return false;
		}
		return true;
	}

	/**
	 * Request body: the mode, then the phone string for mode 600 or param for any other nonzero
	 * mode.
	 */
	public final void saveState(DataOutputStream dos) {
		try {
			dos.writeInt(mode);
			if (mode == 600) {
				Config.writeString(dos, Config.phone);
			} else if (mode != 0) {
				dos.writeInt(param);
			}
			// Marks the screen busy and repaints it so the fetch shows.
			connecting = true;
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		} catch (Exception ex) {
		}
	}

	/**
	 * Follows saveState: 4 bytes for the mode, plus the phone's UTF length for mode 600, or 4 more
	 * bytes for param when the mode is nonzero.
	 */
	public final int getRequestSize() {
		if (mode == 600) {
			return 4 + Config.utfLength(Config.phone);
		}
		if (mode != 0) {
			return 8;
		}
		return 4;
	}

	public final short getCommand() {
		if (mode == 0) {
			return 0;
		}
		if (mode == 600) {
			return 1301;
		}
		return 1105;
	}
}
