/*
 * Stand-in for the program's login/info and quote servers: computes the quote fields of one security from the
 * stand-in data (last daily bar = today, minute prices, ticks), in the units the client shows:
 * prices in thousandths, volumes in shares (lots for indices and bonds), amounts in 10 yuan
 * (1000 yuan for indices and bonds), percentages in hundredths of a percent.
 */
package standin;

import java.util.List;

final class Quotes {
    private Quotes() { }

    /** The client shows these codes' volumes as they come (CellValue/StockQuote.formatVolume). */
    static boolean rawVolume(int code) {
        return isIndexCode(code) || isBondCode(code) || (code > 9000 && code < 200000) || code / 100000 == 11;
    }

    static boolean isIndexCode(int code) {
        return (code > 0 && code < 9000) || code / 100000 == 8 || code / 10000 == 139;
    }

    static boolean isBondCode(int code) {
        return code / 10000 == 58 || code / 10000 == 103;
    }

    /** Smallest price step: 0.001 for the codes the client shows with three decimals. */
    static int tickSize(int code) {
        boolean three = code / 100000 == 9 || code / 100000 == 5 || (code / 10000 >= 115 && code / 10000 <= 118) || code / 10000 == 103;
        return three ? 1 : 10;
    }

    static int volume(Store.Stock s, long lots) {
        return (int) (rawVolume(s.code) ? lots : lots * 100);
    }

    /** Amount of a bar in the client's unit. */
    static int amount(Store.Stock s, Store.Bar b) {
        boolean big = isIndexCode(s.code) || isBondCode(s.code);
        return (int) Math.min(Integer.MAX_VALUE, big ? b.yuan / 1000 : b.yuan / 10);
    }

    static Store.Bar today(Store.Stock s) {
        return s.days.isEmpty() ? null : s.days.get(s.days.size() - 1);
    }

    static int prevClose(Store.Stock s) {
        int n = s.days.size();
        if (n == 0) return 0;
        return n > 1 ? s.days.get(n - 2).close : s.days.get(0).open;
    }

    static Store.MinuteDay todayMinutes(Store.Stock s) {
        Store.Bar t = today(s);
        if (t == null || s.minutes.isEmpty()) return null;
        Store.MinuteDay d = s.minutes.get(s.minutes.size() - 1);
        return d.date == t.time ? d : null;
    }

    static int pct(long part, long whole) {
        return whole == 0 ? 0 : (int) (10000L * part / whole);
    }

    /**
     * Fills values[] like the client's StockQuote: 0 prev close, 1 open, 2 last, 3 high, 4 low,
     * 5 volume, 6 amount, 7..26 bid/ask price and volume, 27 last trade volume, 29 inner volume,
     * 39 average price, 40 volume ratio, 41/42 change, 46 amplitude, 48 5-minute speed,
     * 50 turnover, 51 5-day turnover, 52 5-day change, 97..99 members up/flat/down.
     */
    static int[] values(Store store, Store.Stock s) {
        int[] v = new int[100];
        Store.Bar t = today(s);
        if (t == null) return v;
        List<Store.Bar> days = s.days;
        int n = days.size();
        v[0] = prevClose(s);
        v[1] = t.open; v[2] = t.close; v[3] = t.high; v[4] = t.low;
        v[5] = volume(s, t.lots);
        v[6] = amount(s, t);
        if (v[0] > 0) {
            v[41] = v[2] - v[0];
            v[42] = pct(v[2] - v[0], v[0]);
            v[46] = pct(t.high - t.low, v[0]);
        }
        // Average price: amount over shares, in thousandths.
        v[39] = t.lots == 0 || s.kind == 'I' || s.kind == 'K' ? t.close : (int) (t.yuan * 10 / t.lots);
        long past = 0;
        int pastDays = 0;
        for (int i = Math.max(0, n - 6); i < n - 1; i++) { past += days.get(i).lots; pastDays++; }
        v[40] = past == 0 ? 100 : (int) (100L * t.lots * pastDays / past);
        if (s.floatShares > 0) {
            v[50] = pct(t.lots * 100, s.floatShares);
            long five = 0;
            for (int i = Math.max(0, n - 5); i < n; i++) five += days.get(i).lots;
            v[51] = pct(five * 100, s.floatShares);
        }
        if (n > 5) v[52] = pct(t.close - days.get(n - 6).close, days.get(n - 6).close);
        Store.MinuteDay md = todayMinutes(s);
        long inner;
        if (md != null && md.count > 0) {
            int last = md.count - 1;
            int ref = md.price[Math.max(0, last - 5)];
            v[48] = pct(md.price[last] - ref, ref);
            inner = 0;
            for (int i = 1; i < md.count; i++) {
                if (md.price[i] < md.price[i - 1]) inner += md.lots[i];
                else if (md.price[i] == md.price[i - 1]) inner += md.lots[i] / 2;
            }
            v[27] = volume(s, md.lots[last]);
        } else {
            // Without minute prices the inner share follows where the close sits in the range.
            inner = t.high == t.low ? t.lots / 2 : t.lots * (t.high - t.close) / (t.high - t.low);
            v[27] = volume(s, Math.max(1, t.lots / 4800));
        }
        if (!s.ticks.isEmpty()) v[27] = volume(s, s.ticks.get(s.ticks.size() - 1).lots);
        v[29] = volume(s, inner);
        // Five bid and five ask levels around the last price; the sizes follow the day's
        // average volume per minute.
        int step = tickSize(s.code);
        long perMinute = Math.max(1, t.lots / 240);
        for (int i = 0; i < 5; i++) {
            v[7 + 4 * i] = t.close - step * i;
            v[8 + 4 * i] = volume(s, perMinute * (2 + (s.code + 3 * i) % 7) / 3 + 1);
            v[9 + 4 * i] = t.close + step * (i + 1);
            v[10 + 4 * i] = volume(s, perMinute * (2 + (s.code + 2 * i) % 5) / 3 + 1);
        }
        if (s.kind == 'I' || s.kind == 'K') {
            int[] ud = upFlatDown(store, s);
            v[97] = ud[0]; v[98] = ud[1]; v[99] = ud[2];
        }
        return v;
    }

    /** Members counted for an index: a board's members, or the shares of the index's market. */
    static int[] upFlatDown(Store store, Store.Stock index) {
        int[] r = new int[3];
        Iterable<Store.Stock> list = index.kind == 'K' ? store.members(index.code) : store.stocks.values();
        for (Store.Stock m : list) {
            if (m.kind != 'A' && m.kind != 'B') continue;
            if (index.kind == 'I' && m.shenzhen() != index.shenzhen()) continue;
            int d = m.days.isEmpty() ? 0 : Integer.signum(today(m).close - prevClose(m));
            r[d > 0 ? 0 : d == 0 ? 1 : 2]++;
        }
        return r;
    }

    /** The quote time: the last minute of today's minute prices, else the close. */
    static int time(Store store, Store.Stock s) {
        Store.MinuteDay md = todayMinutes(s);
        if (md != null && md.count > 0 && md.count < 241) {
            int m = md.count - 1;
            return clock(m) * 100;
        }
        return store.serverInt("time", 150000);
    }

    /** Minute index 0..240 to HHMM (0 is 09:30, 120 is 11:30, 121 is 13:01, 240 is 15:00). */
    static int clock(int m) {
        int h, mm;
        if (m <= 120) { h = 9 + (m + 30) / 60; mm = (m + 30) % 60; }
        else { h = 13 + (m - 120) / 60; mm = (m - 120) % 60; }
        return h * 100 + mm;
    }
}
