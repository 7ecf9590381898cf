package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The global settings and helpers of the client: key codes, fonts, metrics and colours, the login
 * and network settings, the watchlist, and the drawing, formatting and protocol-string helpers.
 *
 * Settings persistence (loadSettings/saveSettings): store "emstock", in the project's record layout
 * (UTF key, int header length, UTF "x", payload).
 *  - record "config": UTF phone, UTF password, int rememberMode, int launchCount, int networkMode,
 *    int refreshInterval, int userNo, int defaultPeriod, int softKeyMode, int functionKeysDisabled,
 *    8 ints keySoftLeft, keySoftRight, keyUp, keyDown, keyLeft, keyRight, keyFire, keyClear,
 *    int font size (Font.SIZE_*), 30 ints indicatorParams, ints storedVersionMajor/Minor,
 *    versionMajor/Minor, MainCanvas.messageVersion, MainCanvas.alertListVersion, then the recent list: int count and per entry int code, UTF name.
 *  - record "ZXG" (the watchlist): int count and per entry int code, UTF name.
 */
final class Config {

	// key codes (handset defaults, as MicroEmulator sends them); FunctionKeyScreen may redefine them
	static int keySoftLeft = -6;
	static int keySoftRight = -7;
	static int keyUp = -1;
	static int keyDown = -2;
	static int keyLeft = -3;
	static int keyRight = -4;
	static int keyFire = -5;
	/** 0 means the device has no clear key. */
	static int keyClear = -8;
	static int zoomIn = -1;
	static int zoomOut = -2;
	static int defaultKeyFire = -5;
	static int softLeftKey = -6;
	static int keyHash = '#';
	/** 0: right soft in a non-empty field edits it; otherwise right soft always leaves. */
	static int softKeyMode = 0;
	static boolean functionKeysDisabled = false;

	// device and toolbar flags
	static boolean keypadEnabled = false;
	static boolean fullMenu = true;

	// login and network
	static String phone = "";
	static String password = "";
	static int rememberMode = 0;
	static int userNo = 0;
	static int clientId = 0;
	static int sessionFlagA = 0;
	static int sessionFlagB = 0;
	/** 0 = CMWAP, 1 = CMNET. */
	static int networkMode = 0;
	/** Seconds between repeated requests. */
	static int refreshInterval = 10;
	static int launchCount = 0;
	static boolean ready = false;
	static boolean upgradeAvailable = false;
	static boolean loginRequested = false;
	static boolean reconnect = false;
	static boolean noAds = false;
	static boolean guest = false;
	static boolean useCmpJar = false;

	// state flags
	static boolean settingsDirty = false;
	static boolean repaintNeeded = false;
	static boolean resizeNeeded = false;
	static boolean listReady = false;

	// watchlist (自选股), recently viewed list and their versions
	static Vector favorites = new Vector();
	static Vector recentlyViewed = new Vector();
	static int storedVersionMajor = 0;
	static int storedVersionMinor = 0;
	static int versionMajor = 0;
	static int versionMinor = 0;

	/** Indicator parameters, slot type*3+field: MA, VOL MA, MACD, KDJ, RSI, WR, VR. */
	static int[] indicatorParams = new int[30];
	static int defaultPeriod = 0;

	// fonts and metrics
	static Font font;
	private static Font[] fonts = new Font[3];
	static int fontHeight;
	static int rowHeight;
	static int lineGap;
	static int padding = 2;
	static int extraSpacing = 1;
	static int baseline = 2;

	// colours
	static int titleColor;
	static int textColor;
	static int lineColor;
	static int itemColor;
	static int hintColor;
	static int normalColor;
	static int highlightColor;
	static int selectedBg;
	static int panelColor;
	static int bodyColor;
	static int borderColor;
	static int backgroundColor;
	static int gridColor;
	static int upColor;
	static int downColor;
	static int sellColor;
	static int defaultColor;
	static int colorPlain;
	static int colorAccent;
	static int infoColor;
	static int noticeColor;
	static int outlineColor;
	static int listTextColor;
	static int frameColor;
	static int inputColor;
	static int dividerColor;
	static int indexColor;
	static int amountColor;
	static int volumeColor;
	static int percentColor;
	static int rateColor;
	static int scaleColor;
	static int unfocusedColor;
	static int[] seriesColors = new int[3];

	// fixed texts
	static String[] titles = { "沪深Ａ股", "上证Ａ股", "上证Ｂ股", "深证Ａ股", "深证Ｂ股", "上证基金", "深证基金",
			"上证债券", "深证债券", "中小板", "权证", "大盘分析", "我的自选", "最近浏览", "概念板块", "行业板块", "地区板块",
			"开放基金净值" };
	static String[] newsCategories = { "大盘直播", "个股点评", "板块热点", "主力动向", "外围市场", "公司公告" };
	static String[] paymentItems = { "缴费说明", "年卡缴费", "包月缴费", "点卡缴费", "缴费帮助", "神州行充值" };
	static String[] keyLetters = { "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };

	private static final int RECENT_MAX = 10;
	private static final String STORE = "emstock";

	static {
		reset();
		resetIndicatorParams();
	}

	private static void resetIndicatorParams() {
		int[] p = { 5, 10, 20, 5, 10, 0, 12, 26, 9, 9, 3, 3, 6, 12, 0, 10, 0, 0, 26, 0, 0 };
		for (int i = 0; i < indicatorParams.length; i++) {
			indicatorParams[i] = i < p.length ? p[i] : 0;
		}
	}

	/** Builds the three fonts (0 main, 1 bold small, 2 small) and the metrics derived from them. */
	private static void applyFontSize(int size) {
		fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		font = fonts[0];
		fontHeight = font.getHeight();
		rowHeight = fonts[1].getHeight();
		lineGap = fonts[2].getHeight();
		baseline = padding;
	}

	/** Restores the default display: medium font, its metrics and the colours. */
	static void reset() {
		applyFontSize(Font.SIZE_MEDIUM);
		textColor = lineColor = itemColor = 0xFFFFFF;
		titleColor = 0xFFFF00;
		hintColor = 0x808080;
		normalColor = 0xC0C0C0;
		highlightColor = 0x2050C0;
		selectedBg = 0x3060C0;
		panelColor = 0x202040;
		bodyColor = 0x101010;
		borderColor = 0x808080;
		backgroundColor = 0x202040;
		gridColor = 0x808080;
		upColor = 0xFF3030;
		downColor = sellColor = 0x00C000;
		defaultColor = colorPlain = 0xFFFFFF;
		colorAccent = 0xFFFF00;
		infoColor = 0xFFFFFF;
		noticeColor = 0xFFFF00;
		outlineColor = 0xFFFFFF;
		listTextColor = 0xFFFFFF;
		frameColor = 0x202040;
		inputColor = 0xFFFFFF;
		dividerColor = 0x808080;
		indexColor = 0xFFFF00;
		amountColor = 0x00FFFF;
		volumeColor = 0xFFFF00;
		percentColor = 0xFFFFFF;
		rateColor = 0xFFFFFF;
		scaleColor = 0xC0C0C0;
		unfocusedColor = 0x202040;
		seriesColors[0] = 0xFFFFFF;
		seriesColors[1] = 0xFFFF00;
		seriesColors[2] = 0xFF00FF;
	}

	private static Font fontFor(int idx) {
		if (idx <= 0 || idx >= fonts.length) {
			return font;
		}
		return fonts[idx];
	}

	// drawing

	/** Draws s in the colour and font idx (0 main, 1 bold small, 2 small); returns its width. */
	static int drawText(Graphics g, String s, int x, int y, int anchor, int color, int fontIdx) {
		Font f = fontFor(fontIdx);
		g.setFont(f);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
		return f.stringWidth(s);
	}

	static int measureText(String s, int fontIdx) {
		return fontFor(fontIdx).stringWidth(s);
	}

	static void fillRect(Graphics g, Rect r, int color) {
		g.setColor(color);
		g.fillRect(r.left, r.top, r.right - r.left, r.bottom - r.top);
	}

	static void drawFrame(Graphics g, Rect r, int color) {
		g.setColor(color);
		g.drawRect(r.left, r.top, r.right - r.left - 1, r.bottom - r.top - 1);
	}

	static void drawBox(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

	/** A 3-D frame: light top/left and dark bottom/right, swapped when pressed. Keeps the colour. */
	static void drawBevel(Graphics g, int x, int y, int w, int h, boolean pressed) {
		int old = g.getColor();
		int light = pressed ? 0x404040 : 0xC0C0C0;
		int dark = pressed ? 0xC0C0C0 : 0x404040;
		g.setColor(light);
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x, y, x, y + h - 1);
		g.setColor(dark);
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
		g.setColor(old);
	}

	/** A 7x10 arrow at (x, y) in the current colour: up if sign > 0, down if sign < 0. */
	static void drawIndicatorMark(Graphics g, int sign, int x, int y) {
		if (sign > 0) {
			g.fillTriangle(x + 3, y, x, y + 4, x + 6, y + 4);
			g.fillRect(x + 2, y + 4, 3, 6);
		} else if (sign < 0) {
			g.fillTriangle(x + 3, y + 9, x, y + 5, x + 6, y + 5);
			g.fillRect(x + 2, y, 3, 5);
		}
	}

	/** A buy (1) arrow pointing up at y, or a sell (-1) arrow pointing down at y, current colour. */
	static void drawSignal(Graphics g, int signal, int x, int y) {
		if (signal > 0) {
			g.fillTriangle(x, y, x - 3, y + 4, x + 3, y + 4);
		} else if (signal < 0) {
			g.fillTriangle(x, y, x - 3, y - 4, x + 3, y - 4);
		}
	}

	// formatting

	static String padNumber(int v, int width) {
		String s = String.valueOf(v);
		while (s.length() < width) {
			s = "0" + s;
		}
		return s;
	}

	/** A compact amount: 亿 and 万 units with two decimals (one for mode != 0), else the integer. */
	static String formatFixed(long v, int mode) {
		long a = v < 0 ? -v : v;
		String sign = v < 0 ? "-" : "";
		long unit;
		String name;
		if (a >= 100000000L) {
			unit = 100000000L;
			name = "亿";
		} else if (a >= 10000L) {
			unit = 10000L;
			name = "万";
		} else {
			return String.valueOf(v);
		}
		if (mode == 0) {
			long h = (a + unit / 200) / (unit / 100);
			return sign + (h / 100) + "." + padNumber((int) (h % 100), 2) + name;
		}
		long t = (a + unit / 20) / (unit / 10);
		return sign + (t / 10) + "." + (t % 10) + name;
	}

	static int colorOf(int value, int base) {
		if (value > base) {
			return upColor;
		}
		if (value < base) {
			return downColor;
		}
		return defaultColor;
	}

	// protocol strings (writeUTF format)

	static String readString(DataInputStream in) throws IOException {
		return in.readUTF();
	}

	static String readText(DataInputStream in) throws IOException {
		return in.readUTF();
	}

	static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeUTF(s == null ? "" : s);
	}

	/** The bytes writeString writes for s, the 2-byte length included. */
	static int utfLength(String s) {
		int n = 2;
		if (s == null) {
			return n;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 0x0001 && c <= 0x007F) {
				n += 1;
			} else if (c > 0x07FF) {
				n += 3;
			} else {
				n += 2;
			}
		}
		return n;
	}

	// lists and input

	/** Index of the LabeledValue with this code, or -1. */
	static int indexOf(Vector list, int code) {
		for (int i = 0; i < list.size(); i++) {
			if (((LabeledValue) list.elementAt(i)).code == code) {
				return i;
			}
		}
		return -1;
	}

	static boolean isNumeric(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Takes the name the server gave for a stock: fills an empty watchlist name, and puts the stock
	 * last in the recently viewed list (at most RECENT_MAX entries, the oldest dropped first).
	 */
	static void saveName(int code, String name) {
		if (name == null) {
			return;
		}
		int pos = indexOf(favorites, code);
		if (pos >= 0) {
			LabeledValue lv = (LabeledValue) favorites.elementAt(pos);
			if (lv.text == null || lv.text.length() == 0) {
				lv.text = name;
			}
		}
		pos = indexOf(recentlyViewed, code);
		if (pos >= 0) {
			recentlyViewed.removeElementAt(pos);
		}
		recentlyViewed.addElement(new LabeledValue(code, name));
		if (recentlyViewed.size() > RECENT_MAX) {
			recentlyViewed.removeElementAt(0);
		}
	}

	// settings persistence

	/** Reads the saved settings and the watchlist; missing or damaged records keep the defaults. */
	static void loadSettings() {
		if (!RecordStoreWrapper.storeExists(STORE)) {
			return;
		}
		RecordStoreWrapper rms = RecordStoreWrapper.open(STORE);
		try {
			BinaryReader r = openRecord(rms, "config");
			if (r != null) {
				String p = r.readString();
				String w = r.readString();
				int remember = r.readInt();
				int launches = r.readInt();
				int mode = r.readInt();
				int interval = r.readInt();
				phone = p;
				password = w;
				rememberMode = remember;
				launchCount = launches;
				networkMode = mode;
				refreshInterval = interval > 0 ? interval : 10;
				userNo = r.readInt();
				defaultPeriod = r.readInt();
				softKeyMode = r.readInt();
				functionKeysDisabled = r.readInt() != 0;
				keySoftLeft = r.readInt();
				keySoftRight = r.readInt();
				keyUp = r.readInt();
				keyDown = r.readInt();
				keyLeft = r.readInt();
				keyRight = r.readInt();
				keyFire = r.readInt();
				keyClear = r.readInt();
				int size = r.readInt();
				if (size != font.getSize()) {
					applyFontSize(size);
				}
				for (int i = 0; i < indicatorParams.length; i++) {
					indicatorParams[i] = r.readInt();
				}
				storedVersionMajor = r.readInt();
				storedVersionMinor = r.readInt();
				versionMajor = r.readInt();
				versionMinor = r.readInt();
				MainCanvas.messageVersion = r.readInt();
				MainCanvas.alertListVersion = r.readInt();
				readList(r, recentlyViewed);
				r.close();
			}
		} catch (Exception e) {
		}
		try {
			BinaryReader r = openRecord(rms, "ZXG");
			if (r != null) {
				readList(r, favorites);
				r.close();
			}
		} catch (Exception e) {
		} finally {
			rms.close();
		}
	}

	/**
	 * Puts the list saved under key back into list, dropping unsaved changes; an absent record
	 * leaves list empty, a damaged one leaves it as it was.
	 */
	static void loadList(String key, Vector list) {
		RecordStoreWrapper rms = RecordStoreWrapper.open(STORE);
		try {
			BinaryReader r = openRecord(rms, key);
			if (r == null) {
				list.removeAllElements();
			} else {
				readList(r, list);
				r.close();
			}
		} catch (Exception e) {
		} finally {
			rms.close();
		}
	}

	/** Saves the settings (counting this launch) and the watchlist. */
	static void saveSettings() {
		RecordStoreWrapper rms = RecordStoreWrapper.open(STORE);
		try {
			DataWriter w = newRecord("config");
			w.writeString(phone == null ? "" : phone);
			w.writeString(password == null ? "" : password);
			w.writeInt(rememberMode);
			w.writeInt(launchCount + 1);
			w.writeInt(networkMode);
			w.writeInt(refreshInterval);
			w.writeInt(userNo);
			w.writeInt(defaultPeriod);
			w.writeInt(softKeyMode);
			w.writeInt(functionKeysDisabled ? 1 : 0);
			w.writeInt(keySoftLeft);
			w.writeInt(keySoftRight);
			w.writeInt(keyUp);
			w.writeInt(keyDown);
			w.writeInt(keyLeft);
			w.writeInt(keyRight);
			w.writeInt(keyFire);
			w.writeInt(keyClear);
			w.writeInt(font.getSize());
			for (int i = 0; i < indicatorParams.length; i++) {
				w.writeInt(indicatorParams[i]);
			}
			w.writeInt(storedVersionMajor);
			w.writeInt(storedVersionMinor);
			w.writeInt(versionMajor);
			w.writeInt(versionMinor);
			w.writeInt(MainCanvas.messageVersion);
			w.writeInt(MainCanvas.alertListVersion);
			writeList(w, recentlyViewed);
			rms.clearRecord("config");
			rms.save("config", w.toByteArray());
			w.close();

			w = newRecord("ZXG");
			writeList(w, favorites);
			rms.clearRecord("ZXG");
			rms.save("ZXG", w.toByteArray());
			w.close();
			settingsDirty = false;
		} catch (Exception e) {
		} finally {
			rms.close();
		}
	}

	/** A writer holding the record header: key, header length, "x". */
	private static DataWriter newRecord(String key) throws IOException {
		DataWriter w = new DataWriter();
		w.writeString(key);
		w.writeInt(w.toByteArray().length + 4);
		w.writeString("x");
		return w;
	}

	/** A reader past the record header, or null when the record is missing. */
	private static BinaryReader openRecord(RecordStoreWrapper rms, String key) throws IOException {
		byte[] data = rms.load(key);
		if (data == null || data.length <= 0) {
			return null;
		}
		BinaryReader r = new BinaryReader(key, data);
		r.readString();
		r.readInt();
		r.readString();
		return r;
	}

	private static void writeList(DataWriter w, Vector list) throws IOException {
		int count = list.size();
		w.writeInt(count);
		for (int i = 0; i < count; i++) {
			LabeledValue lv = (LabeledValue) list.elementAt(i);
			w.writeInt(lv.code);
			w.writeString(lv.text == null ? "" : lv.text);
		}
	}

	private static void readList(BinaryReader r, Vector list) throws IOException {
		int count = r.readInt();
		Vector v = new Vector();
		for (int i = 0; i < count; i++) {
			int code = r.readInt();
			v.addElement(new LabeledValue(code, r.readString()));
		}
		list.removeAllElements();
		for (int i = 0; i < v.size(); i++) {
			list.addElement(v.elementAt(i));
		}
	}
}
