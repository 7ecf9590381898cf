package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Confirms a change of the watchlist (自选股) and keeps the list. Kind 1 adds code to
 * Config.favorites (code 0: the user types the six-digit code first), kind 2 removes it. After 确定
 * the list is kept on the phone (record "ZXG") and uploaded; the reply returns to the parent.
 * MainCanvas.watchlistDialog is one instance with no parent, used for saveWatchlist (keep and
 * upload the list a watchlist screen changed) and reload (adopt the "ZXG" record and the server's
 * version).
 *
 * Upload, command 2903 (reply 2904), main server (level 0):
 *   request: String phone (the key 2901 sends), int n, n x int code (Shenzhen codes +1000000),
 *            in watchlist order;
 *   reply:   int status, String message; status 0 only: int versionMajor, int versionMinor, the
 *            server's new watchlist version, which becomes the phone's stored version too.
 *   A status other than 0 shows the message (通知) and returns to the parent.
 */
public final class WatchlistDialog extends BaseScreen {

	private short kind;
	private int code;
	private Vector lines = new Vector();
	// The codes being uploaded, taken when the upload starts.
	private int[] codes = new int[0];

	public WatchlistDialog(BaseScreen parent, short kind, int code) {
		super(parent);
		this.kind = kind;
		this.code = code;
		okLabel = "确定";
		cancelLabel = "取消";
		// Nothing is sent until an upload starts.
		pending = true;
	}

	public final void relayout() {
		super.relayout();
		lines.removeAllElements();
		String name = Config.padNumber(code % 1000000, 6);
		int pos = Config.indexOf(Config.favorites, code);
		if (pos >= 0 && ((LabeledValue) Config.favorites.elementAt(pos)).text != null && ((LabeledValue) Config.favorites.elementAt(pos)).text.length() > 0) {
			name = ((LabeledValue) Config.favorites.elementAt(pos)).text + "(" + name + ")";
		}
		if (kind == 3) {
			wrapText("正在上传自选股到服务器, 请稍等...", lines);
		} else if (code == 0) {
			wrapText("请输入要加入自选股的股票代码(6位数字), 按确认键。", lines);
		} else if (kind == 1) {
			wrapText("确定将 " + name + " 加入到自选股吗?", lines);
		} else {
			wrapText("确定将 " + name + " 从自选股中删除吗?", lines);
		}
	}

	protected final void drawContent(Graphics g) {
		String title = kind == 3 ? "上传自选股" : (kind == 1 ? "添加自选股" : "删除自选股");
		g.setColor(Config.titleColor);
		g.drawString(title, (screenWidth - Config.font.stringWidth(title)) / 2, Config.baseline, 20);
		g.setColor(Config.textColor);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), 0, barHeight * (i + 1) + Config.baseline, 20);
		}
	}

	protected final void handleKey(int key) {
		if (key == Config.keySoftRight || key == '#') {
			MainCanvas.instance.goBackAndRefresh();
		} else if (kind != 3 && code != 0 && (key == Config.keySoftLeft || key == Config.keyFire || key == '*')) {
			int pos = Config.indexOf(Config.favorites, code);
			if (kind == 1 && pos < 0) {
				Config.favorites.addElement(new LabeledValue(code, ""));
			} else if (kind == 2 && pos >= 0) {
				Config.favorites.removeElementAt(pos);
			}
			saveWatchlist(parent);
		}
	}

	/**
	 * A typed six-digit code (kind 1 without a code) is shown for confirmation. Shanghai codes
	 * (5, 6, 9) stay as typed unless the box is set to Shenzhen; other codes get +1000000.
	 */
	protected final void handleCommand(String s) {
		if (kind == 1 && code == 0 && s.length() == 6 && Config.isNumeric(s)) {
			int c = Integer.parseInt(s);
			int t = c / 100000;
			if (inputBox.getMode() == 1 || inputBox.getMode() == -1 && t != 5 && t != 6 && t != 9) {
				c += 1000000;
			}
			code = c;
			relayout();
			MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Keeps the watchlist on the phone, then shows this dialog while the list is uploaded; the
	 * reply returns to returnScreen.
	 */
	public final void saveWatchlist(BaseScreen returnScreen) {
		CMainMIDlet.instance.saveList("ZXG", Config.favorites);
		parent = returnScreen;
		kind = 3;
		codes = new int[Config.favorites.size()];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = ((LabeledValue) Config.favorites.elementAt(i)).code;
		}
		okLabel = "";
		cancelLabel = "返回";
		pending = false;
		MainCanvas.instance.setScreen(this);
	}

	/**
	 * Takes the watchlist kept on the phone ("ZXG") into Config.favorites, and the server's
	 * watchlist version as the stored one.
	 */
	public final void reload() {
		Config.loadList("ZXG", Config.favorites);
		Config.storedVersionMajor = Config.versionMajor;
		Config.storedVersionMinor = Config.versionMinor;
	}

	public final boolean loadState(DataInputStream dis, HttpWorker worker) {
		pending = true;
		worker.stopped = true;
		String message = null;
		try {
			if (dis.readInt() != 0) {
				message = Config.readString(dis);
			} else {
				Config.readString(dis);
				Config.storedVersionMajor = Config.versionMajor = dis.readInt();
				Config.storedVersionMinor = Config.versionMinor = dis.readInt();
			}
		} catch (Exception e) {
		}
		if (MainCanvas.instance.currentScreen == this) {
			if (message != null) {
				MainCanvas.instance.setScreen(new MessageScreen(parent, 101, message));
			} else {
				MainCanvas.instance.goBackAndRefresh();
			}
		}
		return true;
	}

	public final void saveState(DataOutputStream dos) {
		try {
			Config.writeString(dos, Config.phone);
			dos.writeInt(codes.length);
			for (int i = 0; i < codes.length; i++) {
				dos.writeInt(codes[i]);
			}
		} catch (Exception e) {
		}
	}

	public final int getRequestSize() {
		return Config.utfLength(Config.phone) + 4 + 4 * codes.length;
	}

	public final short getCommand() {
		return (short) (pending ? 0 : 2903);
	}
}
