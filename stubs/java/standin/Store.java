/*
 * Stand-in for the program's login/info and quote servers: the data they answer from.
 * Reads the small text files under the data directory (system property standin.data,
 * default stubs/data) once at start; a traded code without minute prices for today gets them
 * drawn from today's bar. Per-user state (watchlists, passwords, recommended numbers) is kept
 * in a state file outside the data (system property standin.state, default
 * target/standin-state.txt): read at start, written on each change, so it outlives a restart.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class Store {

    /** One daily (or built) bar; prices in thousandths, volume in lots (100 shares), amount in yuan. */
    static final class Bar {
        int time, open, high, low, close;
        long lots, yuan;
        Bar(int time, int open, int high, int low, int close, long lots) {
            this.time = time; this.open = open; this.high = high; this.low = low; this.close = close; this.lots = lots;
        }
    }

    /** The minute prices of one trading day: index 0 is 09:30, 120 is 11:30, 240 is 15:00. */
    static final class MinuteDay {
        int date;
        int[] price = new int[241];
        long[] lots = new long[241];
        int count;
    }

    static final class Tick {
        int time, price;
        long lots;
    }

    static final class Stock {
        int code;
        String name, pinyin;
        char kind;            // I index, A/B shares, F listed fund, O open fund, D bond, W warrant, K board
        long floatShares;     // shares in float
        int[] boards = new int[0];
        List<Bar> days = new ArrayList<>();
        List<MinuteDay> minutes = new ArrayList<>();
        List<Tick> ticks = new ArrayList<>();
        long[] holding;       // shares held, change, funds, fund change
        String[] finance;     // report date, eps, nav per share, roe, revenue, profit, total shares

        boolean shenzhen() { return code >= 1000000 && code < 2000000; }
        String displayCode() { String s = "000000" + (code % 1000000); return s.substring(s.length() - 6); }
    }

    static final class User {
        String phone, password;
        int userNo;
        int listMajor = 1, listMinor;
        List<Integer> watchlist = new ArrayList<>();
    }

    static final class News {
        int id, kind, subtype, stock, date;
        String title, text;
    }

    static final class Broker {
        String province, provincePy, city, cityPy, name, namePy, phone;
    }

    final Map<String, String> server = new HashMap<>();
    final Map<Integer, Stock> stocks = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> texts = new HashMap<>();
    final List<News> news = new ArrayList<>();
    final List<Broker> brokers = new ArrayList<>();
    final List<String[]> webTrade = new ArrayList<>();
    /** Numbers each phone has recommended so far (推荐好友). */
    final Map<String, Set<String>> recommended = new HashMap<>();
    /** The last session id handed out by login. */
    int nextSession = 1000;

    private final File dir;
    private final File state = new File(System.getProperty("standin.state", "target/standin-state.txt"));

    Store(File dir) throws IOException {
        this.dir = dir;
        for (String[] f : read("server.txt", "=")) server.put(f[0].trim(), f[1].trim());
        for (String[] f : read("users.txt", "\\|")) {
            User u = new User();
            u.phone = f[0]; u.password = f[1]; u.userNo = Integer.parseInt(f[2]);
            if (f.length > 3) u.watchlist = codes(f[3]);
            users.put(u.phone, u);
        }
        for (String[] f : read(state, "\\|")) {
            User u = users.get(f[0]);
            if (u == null) continue;
            u.password = f[1]; u.listMajor = Integer.parseInt(f[2]); u.listMinor = Integer.parseInt(f[3]); u.watchlist = codes(f[4]);
            if (f[5].length() > 0) recommended.put(u.phone, new HashSet<>(Arrays.asList(f[5].split(","))));
        }
        for (String[] f : read("stocks.txt", "\\|")) {
            Stock s = new Stock();
            s.code = Integer.parseInt(f[0]); s.name = f[1]; s.pinyin = f[2]; s.kind = f[3].charAt(0);
            s.floatShares = f.length > 4 && f[4].length() > 0 ? Long.parseLong(f[4]) * 10000L : 0;
            if (f.length > 5 && f[5].length() > 0) {
                String[] b = f[5].split(",");
                s.boards = new int[b.length];
                for (int i = 0; i < b.length; i++) s.boards[i] = Integer.parseInt(b[i].trim());
            }
            stocks.put(s.code, s);
        }
        for (String[] f : read("bars.txt", "\\s+")) {
            Stock s = stocks.get(Integer.valueOf(f[0]));
            if (s == null) continue;
            Bar b = new Bar(Integer.parseInt(f[1]), price(f[2]), price(f[3]), price(f[4]), price(f[5]), Long.parseLong(f[6]));
            // An index's points say nothing of money: its amount counts 10 yuan a share.
            b.yuan = s.kind == 'I' ? b.lots * 1000 : b.lots * 100 * ((long) b.open + b.high + b.low + b.close) / 4000;
            s.days.add(b);
        }
        for (String[] f : read("minutes.txt", "\\s+")) {
            Stock s = stocks.get(Integer.valueOf(f[0]));
            if (s == null) continue;
            MinuteDay d = new MinuteDay();
            d.date = Integer.parseInt(f[1]);
            for (int i = 2; i < f.length && d.count < 241; i++, d.count++) {
                String[] pv = f[i].split("/");
                d.price[d.count] = price(pv[0]);
                d.lots[d.count] = Long.parseLong(pv[1]);
            }
            s.minutes.add(d);
        }
        for (String[] f : read("ticks.txt", "\\s+")) {
            Stock s = stocks.get(Integer.valueOf(f[0]));
            if (s == null) continue;
            Tick t = new Tick();
            t.time = Integer.parseInt(f[1]); t.price = price(f[2]); t.lots = Long.parseLong(f[3]);
            s.ticks.add(t);
        }
        for (String[] f : read("holdings.txt", "\\|")) {
            Stock s = stocks.get(Integer.valueOf(f[0]));
            if (s != null) s.holding = new long[] { Long.parseLong(f[1]) * 10000L, Long.parseLong(f[2]) * 10000L, Long.parseLong(f[3]), Long.parseLong(f[4]) };
        }
        for (String[] f : read("finance.txt", "\\|")) {
            Stock s = stocks.get(Integer.valueOf(f[0]));
            if (s != null) { s.finance = new String[f.length - 1]; System.arraycopy(f, 1, s.finance, 0, f.length - 1); }
        }
        for (String[] f : read("texts.txt", "\\|")) texts.put(f[0], f[1].replace("\\n", "\n"));
        for (String[] f : read("news.txt", "\\|")) {
            News n = new News();
            n.id = Integer.parseInt(f[0]); n.kind = Integer.parseInt(f[1]); n.subtype = Integer.parseInt(f[2]);
            n.stock = Integer.parseInt(f[3]); n.date = Integer.parseInt(f[4]); n.title = f[5]; n.text = f[6].replace("\\n", "\n");
            news.add(n);
        }
        for (String[] f : read("brokers.txt", "\\|")) {
            Broker b = new Broker();
            b.province = f[0]; b.provincePy = f[1]; b.city = f[2]; b.cityPy = f[3]; b.name = f[4]; b.namePy = f[5]; b.phone = f[6];
            brokers.add(b);
        }
        for (String[] f : read("webtrade.txt", "\\|")) webTrade.add(f);
        buildBoards();
        for (Stock s : stocks.values()) if (s.kind != 'O' && !s.days.isEmpty() && Quotes.todayMinutes(s) == null) s.minutes.add(minutes(s, Quotes.today(s)));
    }

    /**
     * A day's minutes drawn from its bar: straight legs open → low → high → close on a day that
     * closed up (open → high → low → close otherwise), turning at 10:30 and 14:00, prices on the
     * code's price step in between; the day's volume spread evenly over the 241 minutes.
     */
    private static MinuteDay minutes(Stock s, Bar b) {
        MinuteDay d = new MinuteDay();
        d.date = b.time;
        d.count = 241;
        boolean up = b.close >= b.open;
        int[] at = { 0, 60, 180, 240 }, p = { b.open, up ? b.low : b.high, up ? b.high : b.low, b.close };
        int step = Quotes.tickSize(s.code);
        for (int i = 0; i < 241; i++) {
            int k = i < 60 ? 0 : i < 180 ? 1 : 2;
            double x = p[k] + (double) (p[k + 1] - p[k]) * (i - at[k]) / (at[k + 1] - at[k]);
            d.price[i] = i == at[k] || i == 240 ? (int) x : Math.max(b.low, Math.min(b.high, (int) Math.round(x / step) * step));
            d.lots[i] = b.lots / 241 + (i < b.lots % 241 ? 1 : 0);
        }
        return d;
    }

    /** "600519,1000001" gives the codes in that order. */
    private static List<Integer> codes(String list) {
        List<Integer> codes = new ArrayList<>();
        for (String c : list.split(",")) if (c.trim().length() > 0) codes.add(Integer.valueOf(c.trim()));
        return codes;
    }

    /** Writes every user's state to the state file: phone|password|list major|minor|codes|recommended numbers. */
    void save() throws IOException {
        List<String> lines = new ArrayList<>();
        for (User u : users.values())
            lines.add(u.phone + "|" + u.password + "|" + u.listMajor + "|" + u.listMinor + "|"
                    + u.watchlist.stream().map(String::valueOf).collect(Collectors.joining(",")) + "|"
                    + String.join(",", recommended.getOrDefault(u.phone, new HashSet<>())));
        if (state.getParentFile() != null) state.getParentFile().mkdirs();
        Files.write(state.toPath(), lines, StandardCharsets.UTF_8);
    }

    /**
     * A board's bars are built from its member stocks: an equal-weight index that starts at
     * 1000 points on the first day all members share; its volume and amount are the members' sums.
     */
    private void buildBoards() {
        for (Stock b : stocks.values()) {
            if (b.kind != 'K') continue;
            List<Stock> members = members(b.code);
            if (members.isEmpty()) continue;
            for (Stock m : members) b.floatShares += m.floatShares;
            int n = Integer.MAX_VALUE;
            for (Stock m : members) n = Math.min(n, m.days.size());
            if (n == 0) continue;
            double level = 1000000;
            for (int i = 0; i < n; i++) {
                double o = 0, h = 0, l = 0, c = 0;
                long lots = 0, yuan = 0;
                int time = 0;
                for (Stock m : members) {
                    Bar cur = m.days.get(m.days.size() - n + i);
                    Bar base = i == 0 ? cur : m.days.get(m.days.size() - n + i - 1);
                    double ref = i == 0 ? cur.open : base.close;
                    o += cur.open / ref; h += cur.high / ref; l += cur.low / ref; c += cur.close / ref;
                    lots += cur.lots;
                    yuan += cur.yuan;
                    time = cur.time;
                }
                int k = members.size();
                Bar bar = new Bar(time, (int) (level * o / k), (int) (level * h / k), (int) (level * l / k), (int) (level * c / k), lots);
                bar.yuan = yuan;
                b.days.add(bar);
                level = bar.close;
            }
        }
    }

    List<Stock> members(int board) {
        List<Stock> list = new ArrayList<>();
        for (Stock s : stocks.values()) for (int c : s.boards) if (c == board) list.add(s);
        return list;
    }

    String text(String key) {
        String t = texts.get(key);
        return t == null ? "" : t;
    }

    int serverInt(String key, int dflt) {
        String v = server.get(key);
        return v == null ? dflt : Integer.parseInt(v);
    }

    /** "10.33" gives 10330: prices are kept in thousandths as the client shows them. */
    static int price(String s) {
        return (int) Math.round(Double.parseDouble(s) * 1000);
    }

    private List<String[]> read(String name, String sep) throws IOException {
        return read(new File(dir, name), sep);
    }

    private static List<String[]> read(File f, String sep) throws IOException {
        List<String[]> rows = new ArrayList<>();
        if (!f.exists()) return rows;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            rows.add(line.split(sep, -1));
        }
        return rows;
    }
}
