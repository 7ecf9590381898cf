/*
 * Stand-in for the program's login/info and quote servers: one handler per command, each
 * reading the request body the client writes and writing the reply body it reads (strings are
 * writeUTF/readUTF). Every answer is computed from the stand-in data (Store) and the request.
 * Paid access stays in force: login always grants the restricted level, the expiry query says
 * nothing is paid, and the annual-card top-up is always refused.
 */
package standin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import javax.imageio.ImageIO;

final class Handlers {
    /** Access level answered at login: anything but 0 and 1 is restricted (unpaid). */
    static final short RESTRICTED = 2;
    /** The news kinds fed to the marquee (heartbeat) and to the pushed messages (sync). */
    static final int ALERT_KIND = 400, PUSH_KIND = 300;

    private final Store store;
    private final String serverUrl;

    Handlers(Store store, String serverUrl) {
        this.store = store;
        this.serverUrl = serverUrl;
    }

    boolean handle(int command, DataInputStream in, DataOutputStream out) throws IOException {
        synchronized (store) {
            switch (command) {
            case 21: login(in, out); return true;
            case 105: quote(in, out); return true;
            case 201: search(in, out); return true;
            case 307: list(in, out); return true;
            case 507: kline(in, out); return true;
            case 601: ticks(in, out); return true;
            case 907: newsList(in, out); return true;
            case 1003: newsText(in, out); return true;
            case 1105: text(in, out); return true;
            case 1203: topUp(in, out); return true;
            case 1301: expiry(in, out); return true;
            case 1401: holdings(in, out); return true;
            case 1503: push(in, out); return true;
            case 2301: alerts(in, out); return true;
            case 2403: case 2503: case 2603: case 2701: brokers(command, in, out); return true;
            case 2901: watchlist(in, out); return true;
            case 3101: adImage(in, out); return true;
            default: return Extra.handle(store, command, in, out);
            }
        }
    }

    /**
     * 21 login. Request: int userNo, str phone, str password, int 0, str "J2ME", int 1,2,6,2.
     * Reply: short status (1 unknown phone, -1 wrong password), str message; on 0: int userNo,
     * str serverUrl, short accessLevel, int sessionId, int major, int minor, int patch,
     * int watchlist version major, int minor, int flagA, int flagB (the watchlist version
     * again).
     */
    private void login(DataInputStream in, DataOutputStream out) throws IOException {
        in.readInt();
        String phone = in.readUTF();
        String password = in.readUTF();
        Store.User u = store.users.get(phone);
        if (u == null) {
            out.writeShort(1);
            out.writeUTF(store.text("login.unknown").replace("{phone}", phone));
            return;
        }
        if (!u.password.equals(password)) {
            out.writeShort(-1);
            out.writeUTF(store.text("login.password"));
            return;
        }
        int session = ++store.nextSession;
        out.writeShort(0);
        out.writeUTF("");
        out.writeInt(u.userNo);
        out.writeUTF(serverUrl);
        out.writeShort(RESTRICTED);
        out.writeInt(session);
        String[] v = store.server.getOrDefault("version", "2.6.2").split("\\.");
        for (int i = 0; i < 3; i++) out.writeInt(i < v.length ? Integer.parseInt(v[i].trim()) : 0);
        out.writeInt(u.listMajor);
        out.writeInt(u.listMinor);
        out.writeInt(u.listMajor);
        out.writeInt(u.listMinor);
    }

    /**
     * 1105 text by mode. Request: int mode, int param (help index, or 0). Reply: int mode,
     * str text. Texts are keyed "mode.param", then "mode".
     */
    private void text(DataInputStream in, DataOutputStream out) throws IOException {
        int mode = in.readInt();
        int param = in.available() >= 4 ? in.readInt() : 0;
        String t = store.texts.get(mode + "." + param);
        if (t == null) t = store.texts.get(String.valueOf(mode));
        if (t == null) t = store.text("missing");
        out.writeInt(mode);
        out.writeUTF(t.replace("{version}", store.server.getOrDefault("version", "")));
    }

    /** 1301 expiry. Request: int 600, str phone. Reply: int 600, int 1 (not paid), str text. */
    private void expiry(DataInputStream in, DataOutputStream out) throws IOException {
        int mode = in.readInt();
        String phone = in.readUTF();
        Store.User u = store.users.get(phone);
        out.writeInt(mode);
        out.writeInt(1);
        out.writeUTF(store.text(u == null ? "600.unknown" : "600").replace("{phone}", phone));
    }

    /** 1203 annual-card top-up. Request: str order prefix, str card, str password. Reply: int 1, str refusal. */
    private void topUp(DataInputStream in, DataOutputStream out) throws IOException {
        String who = in.readUTF();
        String card = in.readUTF();
        in.readUTF();
        String key = card.matches("\\d{11}") ? "1203" : "1203.card";
        out.writeInt(1);
        out.writeUTF(store.text(key).replace("{card}", card).replace("{phone}", who));
    }

    /**
     * 2301 heartbeat (marquee alerts). Request: int list version, byte 5, short access level,
     * int session. Reply: short kind, byte flags; bit 0 only when the list is newer than the
     * client's version: int version, short n, n x (int id, int date, str title).
     */
    private void alerts(DataInputStream in, DataOutputStream out) throws IOException {
        int version = in.readInt();
        List<Store.News> items = news(ALERT_KIND, -1, 0);
        // The list's version is its newest item id.
        int current = 0;
        for (Store.News n : items) current = Math.max(current, n.id);
        out.writeShort(ALERT_KIND);
        if (current <= version) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        out.writeInt(current);
        int n = Math.min(items.size(), 20);
        out.writeShort(n);
        for (int i = 0; i < n; i++) {
            Store.News item = items.get(i);
            out.writeInt(item.id);
            out.writeInt(item.date);
            out.writeUTF(item.title);
        }
    }

    /**
     * 1503 sync (pushed message). Request: int last message version, str phone. Reply: byte
     * flag; bit 0 when a newer message exists: int version (its id), int stock, str title,
     * str body.
     */
    private void push(DataInputStream in, DataOutputStream out) throws IOException {
        int version = in.readInt();
        Store.News latest = null;
        for (Store.News n : store.news) if (n.kind == PUSH_KIND && (latest == null || n.id > latest.id)) latest = n;
        if (latest == null || latest.id <= version) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        out.writeInt(latest.id);
        out.writeInt(latest.stock);
        out.writeUTF(latest.title);
        out.writeUTF(latest.text);
    }

    /**
     * 3101 ad image. Request: short 0, int ad version, short screen width, short height. Reply:
     * int version, short width, short height, int length, PNG bytes; length 0 unless the
     * version is newer than the client's. The image is drawn from the "ad" line of server.txt
     * (version|width|height|top colour|bottom colour), no wider than the screen.
     */
    private void adImage(DataInputStream in, DataOutputStream out) throws IOException {
        in.readShort();
        int version = in.readInt();
        int screenW = in.readShort();
        String[] ad = store.server.getOrDefault("ad", "0|0|0|000000|000000").split("\\|");
        int current = Integer.parseInt(ad[0]);
        int w = Math.min(Integer.parseInt(ad[1]), screenW > 0 ? screenW : Integer.MAX_VALUE);
        int h = Integer.parseInt(ad[2]);
        byte[] png = new byte[0];
        if (current > version && w > 0 && h > 0) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            Color top = new Color(Integer.parseInt(ad[3], 16)), bottom = new Color(Integer.parseInt(ad[4], 16));
            g.setPaint(new GradientPaint(0, 0, top, 0, h, bottom));
            g.fillRect(0, 0, w, h);
            g.setColor(bottom);
            for (int x = -h; x < w; x += 12) g.drawLine(x, h, x + h, 0);
            g.setColor(top.darker());
            g.drawRect(0, 0, w - 1, h - 1);
            g.dispose();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            png = b.toByteArray();
        }
        out.writeInt(current);
        out.writeShort(w);
        out.writeShort(h);
        out.writeInt(png.length);
        out.write(png);
    }

    /**
     * 105 quote. Request: int code, int prev close (-1 asks for the name), int last price,
     * int volume (-1 before the first data). Reply: int code, byte hasData (0 when unchanged),
     * byte mode (0x01 name block, 0x02 compact, 0x04 up/flat/down counts), int time,
     * [str name, int prev close], then the full layout values 1..26, 39, 27, 29, 50, 51, 40,
     * or the compact one 1..6, 40 [, short up, short flat, short down].
     */
    private void quote(DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readInt();
        int prev = in.readInt();
        int last = in.readInt();
        int volume = in.readInt();
        Store.Stock s = store.stocks.get(code);
        out.writeInt(code);
        if (s == null || s.days.isEmpty()) {
            out.writeByte(0);
            return;
        }
        int[] v = Quotes.values(store, s);
        if (prev != -1 && last == v[2] && volume == v[5]) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        // Indices and boards get the compact layout with the up/flat/down counts; open-end funds
        // (a daily net value, no order book) the compact one alone.
        boolean counts = s.kind == 'I' || s.kind == 'K', compact = counts || s.kind == 'O';
        int mode = (prev == -1 ? 0x01 : 0) | (compact ? 0x02 : 0) | (counts ? 0x04 : 0);
        out.writeByte(mode);
        out.writeInt(Quotes.time(store, s));
        if ((mode & 0x01) != 0) {
            out.writeUTF(s.name);
            out.writeInt(v[0]);
        }
        if (!compact) {
            for (int i = 1; i < 27; i++) out.writeInt(v[i]);
            for (int i : new int[] { 39, 27, 29, 50, 51, 40 }) out.writeInt(v[i]);
        } else {
            for (int i = 1; i < 7; i++) out.writeInt(v[i]);
            out.writeInt(v[40]);
            if (counts) {
                out.writeShort(v[97]);
                out.writeShort(v[98]);
                out.writeShort(v[99]);
            }
        }
    }

    /**
     * 201 search. Request: byte market (-1 any, 0 Shanghai, 1 Shenzhen), byte n, n typed bytes.
     * Digits match the start of the 6-digit code, letters the start of the pinyin initials.
     * Reply: int count, count x (int code, str name).
     */
    private void search(DataInputStream in, DataOutputStream out) throws IOException {
        int market = in.readByte();
        int n = in.readUnsignedByte();
        String typed = new String(in.readNBytes(n), "ISO-8859-1").trim().toUpperCase();
        List<Store.Stock> found = new ArrayList<>();
        boolean digits = typed.matches("\\d+");
        for (Store.Stock s : store.stocks.values()) {
            if (typed.isEmpty() || (market == 0 && s.shenzhen()) || (market == 1 && !s.shenzhen())) continue;
            if (digits ? s.displayCode().startsWith(typed) : s.pinyin.toUpperCase().startsWith(typed)) found.add(s);
        }
        found.sort(Comparator.comparingInt(s -> s.code));
        int count = Math.min(found.size(), 50);
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeInt(found.get(i).code);
            out.writeUTF(found.get(i).name);
        }
    }

    /**
     * 601 ticks. Request: int code, byte rows, int prev close (-1 asks for the name), int last,
     * int cumulative volume held (-1 at first). Reply: int code, byte present, byte flags
     * (0x01 name block), [str name, int prev close], short n (at most 20),
     * n x (int HHMMSS, int price, int cumulative volume, byte direction). The first answer
     * holds rows+1 trades; later ones only the trades after the volume held.
     */
    private void ticks(DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readInt();
        int rows = in.readByte();
        int prev = in.readInt();
        in.readInt();
        int held = in.readInt();
        Store.Stock s = store.stocks.get(code);
        out.writeInt(code);
        if (s == null || s.days.isEmpty()) {
            out.writeByte(0);
            return;
        }
        // The trades of the data, or one per minute of today's minute prices.
        List<int[]> trades = new ArrayList<>();
        if (!s.ticks.isEmpty()) {
            for (Store.Tick t : s.ticks) trades.add(new int[] { t.time, t.price, (int) t.lots });
        } else {
            Store.MinuteDay md = Quotes.todayMinutes(s);
            if (md != null) for (int i = 0; i < md.count; i++) trades.add(new int[] { Quotes.clock(i) * 100, md.price[i], (int) md.lots[i] });
        }
        int dayVolume = Quotes.volume(s, Quotes.today(s).lots);
        int[] cum = new int[trades.size()];
        byte[] dir = new byte[trades.size()];
        int c = dayVolume;
        for (int i = trades.size() - 1; i >= 0; i--) { cum[i] = c; c -= Quotes.volume(s, trades.get(i)[2]); }
        int ref = Quotes.prevClose(s);
        byte d = 0;
        for (int i = 0; i < trades.size(); i++) {
            int p = trades.get(i)[1];
            if (p > ref) d = 1; else if (p < ref) d = -1;
            dir[i] = d;
            ref = p;
        }
        int from;
        if (held < 0) from = Math.max(0, trades.size() - Math.min(20, Math.max(1, rows + 1)));
        else {
            from = trades.size();
            while (from > 0 && cum[from - 1] > held) from--;
            from = Math.max(from, trades.size() - 20);
        }
        boolean name = prev == -1;
        if (from >= trades.size() && !name) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        out.writeByte(name ? 1 : 0);
        if (name) {
            out.writeUTF(s.name);
            out.writeInt(Quotes.prevClose(s));
        }
        out.writeShort(trades.size() - from);
        for (int i = from; i < trades.size(); i++) {
            out.writeInt(trades.get(i)[0]);
            out.writeInt(trades.get(i)[1]);
            out.writeInt(cum[i]);
            out.writeByte(dir[i]);
        }
    }

    /**
     * 1401 holdings (道破天机). Request: int code. Reply: int code, byte flags; 0x01: str name,
     * long value held (yuan), long value added (yuan), long shares held, long share change,
     * int share of float (0.01 %), int change of holding (0.01 %; below -10000 = new),
     * short funds, short fund change; 0x80: str text when the data has none.
     */
    private void holdings(DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readInt();
        Store.Stock s = store.stocks.get(code);
        out.writeInt(code);
        if (s == null || s.holding == null || s.days.isEmpty()) {
            out.writeByte(0x80);
            out.writeUTF(store.text("1401.none").replace("{name}", s == null ? String.valueOf(code % 1000000) : s.name));
            return;
        }
        long shares = s.holding[0], change = s.holding[1];
        int price = Quotes.today(s).close;
        out.writeByte(1);
        out.writeUTF(s.name);
        out.writeLong(shares * price / 1000);
        out.writeLong(change * price / 1000);
        out.writeLong(shares);
        out.writeLong(change);
        out.writeInt(Quotes.pct(shares, s.floatShares));
        out.writeInt(shares == change ? -10001 : Quotes.pct(change, shares - change));
        out.writeShort((int) s.holding[2]);
        out.writeShort((int) s.holding[3]);
    }

    /**
     * 307 sorted lists. Request: int stamp, byte category, [str board name if category < 0],
     * byte column set, byte sort key (sign = direction, 0 = as listed), byte rows wanted,
     * short first row, short n, n x int code (watchlist 12 / recently viewed 13).
     * Reply: byte flags (0x01 = unchanged since stamp); else int stamp, byte category,
     * byte column set, byte sort key, byte rows, short first row, short total, short n,
     * n x (int code, str name, then for set 1: int 5-day turnover, 5-day change, turnover,
     * change; for sets 0/2: int prev close, int last; set 0 adds volume, amount, volume ratio,
     * turnover, amplitude, speed).
     */
    private void list(DataInputStream in, DataOutputStream out) throws IOException {
        int stamp = in.readInt();
        int category = in.readByte();
        String title = category < 0 ? in.readUTF() : "";
        int columnSet = in.readByte();
        int sortKey = in.readByte();
        int rows = in.readByte();
        int first = in.readShort();
        int n = in.readShort();
        int[] codes = new int[Math.max(0, n)];
        for (int i = 0; i < codes.length; i++) codes[i] = in.readInt();

        List<Store.Stock> members = new ArrayList<>();
        if (category == 12 || category == 13) {
            for (int c : codes) {
                Store.Stock s = store.stocks.get(c);
                if (s == null) { s = new Store.Stock(); s.code = c; s.name = ""; s.pinyin = ""; s.kind = '?'; }
                members.add(s);
            }
        } else if (category < 0) {
            for (Store.Stock b : store.stocks.values())
                if (b.kind == 'K' && b.name.equals(title) && b.code / 1000 == 2001 + (-category - 14)) members.addAll(store.members(b.code));
        } else {
            for (Store.Stock s : store.stocks.values()) if (inCategory(s, category)) members.add(s);
        }
        List<int[]> values = new ArrayList<>();
        for (Store.Stock s : members) values.add(Quotes.values(store, s));
        Integer[] order = new Integer[members.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        if (sortKey != 0) {
            final int field = Math.abs(sortKey);
            Comparator<Integer> cmp = Comparator.comparingInt(i -> values.get(i)[field]);
            Arrays.sort(order, sortKey > 0 ? cmp.reversed() : cmp);
        }
        int total = members.size();
        int count = Math.max(0, Math.min(Math.min(rows, 100), total - first));
        int current = Objects.hash(category, title, columnSet, sortKey, rows, first, Arrays.hashCode(codes), total) | 1;
        if (stamp == current) {
            out.writeByte(1);
            return;
        }
        out.writeByte(0);
        out.writeInt(current);
        out.writeByte(category);
        out.writeByte(columnSet);
        out.writeByte(sortKey);
        out.writeByte(rows);
        out.writeShort(first);
        out.writeShort(total);
        out.writeShort(count);
        for (int k = first; k < first + count; k++) {
            Store.Stock s = members.get(order[k]);
            int[] v = values.get(order[k]);
            out.writeInt(s.code);
            out.writeUTF(s.name);
            if (columnSet == 1) {
                for (int f : new int[] { 51, 52, 50, 42 }) out.writeInt(v[f]);
            } else {
                out.writeInt(v[0]);
                out.writeInt(v[2]);
                if (columnSet == 0) for (int f : new int[] { 5, 6, 40, 50, 46, 48 }) out.writeInt(v[f]);
            }
        }
    }

    /**
     * The market lists: 0 沪深A, 1 上证A, 2 上证B, 3 深证A, 4 深证B, 5 上证基金, 6 深证基金,
     * 7 上证债券, 8 深证债券, 9 中小板, 10 权证, 11 大盘 (indices), 14/15/16 概念/行业/地区 boards,
     * 17 open-end funds.
     */
    static boolean inCategory(Store.Stock s, int category) {
        boolean sz = s.shenzhen();
        switch (category) {
        case 0: return s.kind == 'A';
        case 1: return s.kind == 'A' && !sz;
        case 2: return s.kind == 'B' && !sz;
        case 3: return s.kind == 'A' && sz;
        case 4: return s.kind == 'B' && sz;
        case 5: return s.kind == 'F' && !sz;
        case 6: return s.kind == 'F' && sz;
        case 7: return s.kind == 'D' && !sz;
        case 8: return s.kind == 'D' && sz;
        case 9: return s.kind == 'A' && s.code / 1000 == 1002;
        case 10: return s.kind == 'W';
        case 11: return s.kind == 'I';
        case 14: case 15: case 16: return s.kind == 'K' && s.code / 1000 == 2001 + category - 14;
        case 17: return s.kind == 'O';
        default: return false;
        }
    }

    /**
     * 507 K-line. Request: byte simple (1 = closes only), int code, short period, short max bars,
     * int prev close (-1 asks for the name), int last, int volume, int time of the last bar held;
     * simple 0 adds short 1, short 3, 3 x short MA lengths, short sub type (0 none), short n,
     * n x short params.
     * Reply: byte simple, int code, short period, byte 1 (0: unknown code), byte ft (0x01 name
     * block, 0x80 signals not subscribed), int time, [str name, int prev close], int last,
     * [int volume, int amount, short 1, short t, t x short, short type, short m, m x short
     * (VOL: 0, p1, p2)], short first bar
     * sent, short bar count, then per bar int time (YYYYMMDD, or MMDDHHMM for minutes) and
     * either int close (simple) or int open, high, low, close, byte signal, t MA values,
     * m sub values (VOL: the volume, then its averages). Signals (1 B, -1 S, 2 held) come only
     * with the codes open to unpaid users.
     */
    private void kline(DataInputStream in, DataOutputStream out) throws IOException {
        int simple = in.readByte();
        int code = in.readInt();
        int period = in.readShort();
        int max = Math.min(320, Math.max(1, (int) in.readShort()));
        int prev = in.readInt();
        in.readInt();
        in.readInt();
        int lastTime = in.readInt();
        int[] ma = new int[0];
        int subType = 0;
        int[] sub = new int[0];
        if (simple == 0) {
            in.readShort();
            ma = new int[Math.min(3, Math.max(0, (int) in.readShort()))];
            for (int i = 0; i < ma.length; i++) ma[i] = in.readShort();
            subType = in.readShort();
            if (subType != 0) {
                sub = new int[Math.max(0, (int) in.readShort())];
                for (int i = 0; i < sub.length; i++) sub[i] = in.readShort();
            }
        }
        Store.Stock s = store.stocks.get(code);
        out.writeByte(simple);
        out.writeInt(code);
        out.writeShort(period);
        if (s == null || s.days.isEmpty()) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        // Every login is unpaid, so 操盘线 marks go only with the codes open to unpaid users; for
        // the others 0x80 says the signals are not subscribed.
        boolean open = isOpen(code);
        int ft = (prev == -1 ? 0x01 : 0) | (open ? 0 : 0x80);
        out.writeByte(ft);
        out.writeInt(Quotes.time(store, s));
        int[] v = Quotes.values(store, s);
        if ((ft & 0x01) != 0) {
            out.writeUTF(s.name);
            out.writeInt(v[0]);
        }
        out.writeInt(v[2]);
        List<Store.Bar> all = Kline.bars(s, period);
        int from = Math.max(0, all.size() - max);
        List<Store.Bar> bars = all.subList(from, all.size());
        long[][] maValues = new long[ma.length][];
        long[][] subValues = new long[0][];
        byte[] sg = new byte[all.size()];
        if (simple == 0) {
            out.writeInt(v[5]);
            out.writeInt(v[6]);
            long[] close = new long[all.size()];
            for (int i = 0; i < close.length; i++) close[i] = all.get(i).close;
            for (int i = 0; i < ma.length; i++) maValues[i] = Kline.ma(close, ma[i]);
            if (subType != 0) subValues = Kline.indicator(s, all, subType, sub);
            if (open) sg = Kline.signals(all, ma.length > 0 ? ma[0] : 5, ma.length > 1 ? ma[1] : 10);
            out.writeShort(1);
            out.writeShort(ma.length);
            for (int p : ma) out.writeShort(p);
            out.writeShort(subType);
            int[] params = subType == 2 ? withVolume(sub) : sub;
            out.writeShort(subValues.length);
            for (int i = 0; i < subValues.length; i++) out.writeShort(i < params.length ? params[i] : 0);
        }
        // Bars from the one the client holds last are sent again and it keeps the rest, as long
        // as the window starts at the first bar (it cannot have slid); otherwise all are sent.
        int si = 0;
        for (int i = 0; from == 0 && lastTime > 0 && i < bars.size(); i++) if (bars.get(i).time == lastTime) si = i;
        out.writeShort(si);
        out.writeShort(bars.size());
        for (int i = si; i < bars.size(); i++) {
            Store.Bar b = bars.get(i);
            out.writeInt(b.time);
            if (simple != 0) {
                out.writeInt(b.close);
                continue;
            }
            out.writeInt(b.open);
            out.writeInt(b.high);
            out.writeInt(b.low);
            out.writeInt(b.close);
            out.writeByte(sg[from + i]);
            for (long[] m : maValues) out.writeInt((int) m[from + i]);
            for (long[] m : subValues) out.writeInt((int) m[from + i]);
        }
    }

    /**
     * VOL's series are the volume itself (parameter 0) and one average per parameter the client
     * sent, so the series and parameter counts agree.
     */
    private static int[] withVolume(int[] p) {
        int[] r = new int[p.length + 1];
        System.arraycopy(p, 0, r, 1, p.length);
        return r;
    }

    /** Codes whose 操盘线 signals an unpaid user gets: the major indices and the boards. */
    static boolean isOpen(int code) {
        for (int c : new int[] { 1, 1399001, 1399106, 1399101, 2, 1399002, 1399107, 3, 1399003, 1399108, 1399300, 10, 16, 1399004, 11, 1399305 })
            if (c == code) return true;
        return code / 1000 >= 2001 && code / 1000 <= 2003;
    }

    private List<Store.News> news(int kind, int subtype, int stock) {
        List<Store.News> r = new ArrayList<>();
        for (Store.News n : store.news)
            if (n.kind == kind && (subtype < 0 || n.subtype == subtype) && (stock <= 0 || n.stock == stock)) r.add(n);
        r.sort((a, b) -> a.date != b.date ? Integer.compare(b.date, a.date) : Integer.compare(b.id, a.id));
        return r;
    }

    /**
     * 907 news list. Request: short kind, byte subtype (-1 all), int stock (0 = general),
     * byte rows. Reply: short kind, byte subtype, int stock, byte flag 0, short n,
     * n x ([int stock when the request's was 0], int id, int date, str title).
     */
    private void newsList(DataInputStream in, DataOutputStream out) throws IOException {
        int kind = in.readShort();
        int subtype = in.readByte();
        int stock = in.readInt();
        in.readByte();
        List<Store.News> items = news(kind, subtype, stock);
        out.writeShort(kind);
        out.writeByte(subtype);
        out.writeInt(stock);
        out.writeByte(0);
        int n = Math.min(items.size(), 30);
        out.writeShort(n);
        for (int i = 0; i < n; i++) {
            Store.News item = items.get(i);
            if (stock <= 0) out.writeInt(item.stock);
            out.writeInt(item.id);
            out.writeInt(item.date);
            out.writeUTF(item.title);
        }
    }

    /**
     * 1003 news text. Request: short kind, int stock, int id, int date. Reply: the four echoed,
     * byte 0 and str text, or byte 0x80 and str message when no such item exists.
     */
    private void newsText(DataInputStream in, DataOutputStream out) throws IOException {
        int kind = in.readShort();
        int stock = in.readInt();
        int id = in.readInt();
        int date = in.readInt();
        out.writeShort(kind);
        out.writeInt(stock);
        out.writeInt(id);
        out.writeInt(date);
        for (Store.News n : store.news) {
            if (n.id == id) {
                out.writeByte(0);
                out.writeUTF(n.text);
                return;
            }
        }
        out.writeByte(0x80);
        out.writeUTF(store.text("1003.none"));
    }

    /**
     * Broker lists. 2403 provinces (no body), 2503 cities (str province), 2603 brokers
     * (str province, str city), 2701 web trading (no body). Reply: int 0, str "", int n,
     * n x (str text, [str pinyin unless 2701], [str phone or address for 2603/2701]).
     */
    private void brokers(int command, DataInputStream in, DataOutputStream out) throws IOException {
        String province = command == 2503 || command == 2603 ? in.readUTF() : null;
        String city = command == 2603 ? in.readUTF() : null;
        List<String[]> rows = new ArrayList<>();
        if (command == 2701) {
            for (String[] w : store.webTrade) rows.add(new String[] { w[0], null, w[1] });
        } else {
            List<String> seen = new ArrayList<>();
            for (Store.Broker b : store.brokers) {
                String[] row;
                if (command == 2403) row = new String[] { b.province, b.provincePy, null };
                else if (command == 2503) row = b.province.equals(province) ? new String[] { b.city, b.cityPy, null } : null;
                else row = b.province.equals(province) && b.city.equals(city) ? new String[] { b.name, b.namePy, b.phone } : null;
                if (row != null && !seen.contains(row[0])) { seen.add(row[0]); rows.add(row); }
            }
            rows.sort(Comparator.comparing(r -> r[1]));
        }
        out.writeInt(0);
        out.writeUTF("");
        out.writeInt(rows.size());
        for (String[] r : rows) {
            out.writeUTF(r[0]);
            if (command != 2701) out.writeUTF(r[1]);
            if (command == 2603 || command == 2701) out.writeUTF(r[2]);
        }
    }

    /**
     * 2901 watchlist download. Request: str phone. Reply: int status, str message; on 0:
     * int version major, int minor, int n, n x int code.
     */
    private void watchlist(DataInputStream in, DataOutputStream out) throws IOException {
        String key = in.readUTF();
        Store.User u = store.users.get(key);
        if (u == null) {
            out.writeInt(1);
            out.writeUTF(store.text("2901.unknown"));
            return;
        }
        out.writeInt(0);
        out.writeUTF("");
        out.writeInt(u.listMajor);
        out.writeInt(u.listMinor);
        out.writeInt(u.watchlist.size());
        for (int c : u.watchlist) out.writeInt(c);
    }
}
