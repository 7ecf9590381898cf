/*
 * Stand-in for the program's login/info and quote servers: the data they answer from.
 * Reads the small text files under the data directory (system property standin.data,
 * default stubs/data) once at start; per-user state (watchlists, passwords, recommended
 * numbers) is kept in memory while the stand-in runs.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    Store(File dir) throws IOException {
        this.dir = dir;
        for (String[] f : read("server.txt", "=")) server.put(f[0].trim(), f[1].trim());
        for (String[] f : read("users.txt", "\\|")) {
            User u = new User();
            u.phone = f[0]; u.password = f[1]; u.userNo = Integer.parseInt(f[2]);
            if (f.length > 3) for (String c : f[3].split(",")) if (c.length() > 0) u.watchlist.add(Integer.valueOf(c.trim()));
            users.put(u.phone, u);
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
        List<String[]> rows = new ArrayList<>();
        File f = new File(dir, name);
        if (!f.exists()) return rows;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            rows.add(line.split(sep, -1));
        }
        return rows;
    }
}
