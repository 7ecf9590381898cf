/*
 * Stand-in for the program's login/info and quote servers: the exchanges the code does not fix,
 * with the layouts their client classes document in their header comments: 503 intraday chart,
 * 509 明日提示, 1403 财务, 2903 watchlist upload (quote server), 1107 推荐好友 and 1303 修改密码
 * (info server). Answers are computed from the stand-in data and the request.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Extra {
    private Extra() { }

    static boolean handle(Store store, int command, DataInputStream in, DataOutputStream out) throws IOException {
        switch (command) {
        case 503: intraday(store, in, out); return true;
        case 509: tomorrow(store, in, out); return true;
        case 1107: recommend(store, in, out); return true;
        case 1303: password(store, in, out); return true;
        case 1403: finance(store, in, out); return true;
        case 2903: upload(store, in, out); return true;
        default: return false;
        }
    }

    /**
     * 503 intraday chart. Request: int code, int prev close (-1 asks for the name), int last,
     * int total volume (-1 at first), short minutes held. Reply: int code, byte hasData (0 when
     * there are no minutes or nothing changed), byte flags (0x01 name block), int time,
     * [str name, int prev close], int last, int total volume, int amount, short start,
     * short end, per minute start..end-1: int price, int average price, int volume.
     * The last minute held is sent again, as it may have grown.
     */
    private static void intraday(Store store, DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readInt();
        int prev = in.readInt();
        int last = in.readInt();
        int volume = in.readInt();
        int held = in.readShort();
        Store.Stock s = store.stocks.get(code);
        out.writeInt(code);
        Store.MinuteDay md = s == null ? null : Quotes.todayMinutes(s);
        if (md == null || md.count == 0) {
            out.writeByte(0);
            return;
        }
        int[] v = Quotes.values(store, s);
        if (prev != -1 && held >= md.count && last == v[2] && volume == v[5]) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        out.writeByte(prev == -1 ? 1 : 0);
        out.writeInt(Quotes.time(store, s));
        if (prev == -1) {
            out.writeUTF(s.name);
            out.writeInt(v[0]);
        }
        out.writeInt(v[2]);
        out.writeInt(v[5]);
        out.writeInt(v[6]);
        int start = Math.max(0, Math.min(held, md.count) - 1);
        out.writeShort(start);
        out.writeShort(md.count);
        long money = 0, lots = 0;
        for (int i = 0; i < md.count; i++) {
            money += (long) md.price[i] * md.lots[i];
            lots += md.lots[i];
            if (i < start) continue;
            out.writeInt(md.price[i]);
            out.writeInt(lots == 0 ? 0 : (int) (money / lots));
            out.writeInt(Quotes.volume(s, md.lots[i]));
        }
    }

    /**
     * 509 明日提示. Request: int code, short period (as in 507), int prev close (-1 asks for the
     * name). Reply: int code, short period, byte flags (0x01 name block), [str name,
     * int prev close], short n, n x (str text, int price; 0 = a text row). The levels are the
     * floor-trader pivots of the last bar of that period; the trend compares the 5- and
     * 10-bar averages of the closes.
     */
    private static void tomorrow(Store store, DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readInt();
        int period = in.readShort();
        int prev = in.readInt();
        Store.Stock s = store.stocks.get(code);
        out.writeInt(code);
        out.writeShort(period);
        List<Store.Bar> bars = s == null ? new ArrayList<>() : Kline.bars(s, period);
        boolean name = prev == -1 && s != null && !s.days.isEmpty();
        out.writeByte(name ? 1 : 0);
        if (name) {
            out.writeUTF(s.name);
            out.writeInt(Quotes.prevClose(s));
        }
        if (bars.isEmpty()) {
            out.writeShort(1);
            out.writeUTF(store.text("509.none"));
            out.writeInt(0);
            return;
        }
        Store.Bar b = bars.get(bars.size() - 1);
        long p = ((long) b.high + b.low + b.close) / 3, range = b.high - b.low;
        long[] close = new long[bars.size()];
        for (int i = 0; i < close.length; i++) close[i] = bars.get(i).close;
        long ma5 = Kline.ma(close, 5)[close.length - 1], ma10 = Kline.ma(close, 10)[close.length - 1];
        String trend = ma5 > ma10 && b.close > ma5 ? "509.up" : ma5 < ma10 && b.close < ma5 ? "509.down" : "509.flat";
        String[] label = { "509.r2", "509.r1", "509.pivot", "509.s1", "509.s2" };
        long[] level = { p + range, 2 * p - b.low, p, 2 * p - b.high, p - range };
        out.writeShort(label.length + 1);
        for (int i = 0; i < label.length; i++) {
            out.writeUTF(store.text(label[i]));
            out.writeInt((int) Math.max(0, level[i]));
        }
        out.writeUTF(store.text(trend));
        out.writeInt(0);
    }

    /**
     * 1107 推荐好友. Request: str phone, int n, n x str number. Reply: int status (0 = sent),
     * str message. Only 11-digit mobile numbers not recommended before by this phone count.
     */
    private static void recommend(Store store, DataInputStream in, DataOutputStream out) throws IOException {
        String phone = in.readUTF();
        int n = in.readInt();
        Set<String> done = store.recommended.computeIfAbsent(phone, k -> new HashSet<>());
        int fresh = 0, again = 0, bad = 0;
        for (int i = 0; i < n; i++) {
            String number = in.readUTF().replaceAll("[\\s-]", "");
            if (number.startsWith("+86")) number = number.substring(3);
            if (!number.matches("1\\d{10}") || number.equals(phone)) bad++;
            else if (done.add(number)) fresh++;
            else again++;
        }
        if (fresh > 0) store.save();
        out.writeInt(fresh > 0 ? 0 : 1);
        String key = fresh > 0 ? "1107" : again > 0 ? "1107.again" : "1107.none";
        out.writeUTF(store.text(key).replace("{n}", String.valueOf(fresh)).replace("{again}", String.valueOf(again))
                .replace("{bad}", String.valueOf(bad)));
    }

    /**
     * 1303 修改密码. Request: str phone, str old password, str new password. Reply: int status
     * (0 changed, 1 unknown phone, 2 wrong old password, 3 new password not 5-6 characters),
     * str message. A change holds for later logins, also after a restart (Store's state file).
     */
    private static void password(Store store, DataInputStream in, DataOutputStream out) throws IOException {
        String phone = in.readUTF();
        String old = in.readUTF();
        String fresh = in.readUTF();
        Store.User u = store.users.get(phone);
        int status = u == null ? 1 : !u.password.equals(old) ? 2 : fresh.length() < 5 || fresh.length() > 6 ? 3 : 0;
        if (status == 0) {
            u.password = fresh;
            store.save();
        }
        out.writeInt(status);
        out.writeUTF(store.text("1303." + status).replace("{phone}", phone));
    }

    /**
     * 1403 财务. Request: int code. Reply: int code, byte flags; 0x80: str text when the data has
     * none; 0x01: str name, int report date, int earnings per share (thousandths), int net
     * assets per share (thousandths), int return on equity (0.01 %), long revenue (yuan),
     * long net profit (yuan), long total shares, long float shares.
     */
    private static void finance(Store store, DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readInt();
        Store.Stock s = store.stocks.get(code);
        out.writeInt(code);
        if (s == null || s.finance == null) {
            out.writeByte(0x80);
            out.writeUTF(store.text("1403.none").replace("{name}", s == null ? String.valueOf(code % 1000000) : s.name));
            return;
        }
        String[] f = s.finance;
        out.writeByte(1);
        out.writeUTF(s.name);
        out.writeInt(Integer.parseInt(f[0]));
        out.writeInt(Store.price(f[1]));
        out.writeInt(Store.price(f[2]));
        out.writeInt((int) Math.round(Double.parseDouble(f[3]) * 100));
        for (int i = 4; i < 8; i++) out.writeLong(Long.parseLong(f[i]) * 10000L);
    }

    /**
     * 2903 watchlist upload (WatchlistDialog). Request: str phone, int n, n x int code. Reply:
     * int status (0 kept, 1 unknown phone), str message; on 0: int version major, int minor,
     * the list's new version, which 2901 and the next login then report (also after a restart).
     */
    private static void upload(Store store, DataInputStream in, DataOutputStream out) throws IOException {
        String phone = in.readUTF();
        int n = in.readInt();
        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int c = in.readInt();
            if (!codes.contains(c)) codes.add(c);
        }
        Store.User u = store.users.get(phone);
        if (u == null) {
            out.writeInt(1);
            out.writeUTF(store.text("2901.unknown"));
            return;
        }
        u.watchlist = codes;
        u.listMinor++;
        store.save();
        out.writeInt(0);
        out.writeUTF("");
        out.writeInt(u.listMajor);
        out.writeInt(u.listMinor);
    }
}
