/*
 * Stand-in for the program's login/info and quote servers: builds K-line bars for a period (day, week, month,
 * 5/15/30/60 minutes; an open fund's daily net values for any period) from the stand-in data
 * and computes the indicators the chart asks for (MA, VOL with its averages, MACD, KDJ, RSI,
 * WR, VR) with the parameters of the request.
 * Price-based results are in thousandths like the prices; KDJ/RSI/WR/VR are the percentage
 * figure times 1000.
 */
package standin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

final class Kline {
    private Kline() { }

    /**
     * Period codes of the request: 0 day, 1 week, 2 month, 100..103 = 5/15/30/60 minutes. An open
     * fund's net value is a daily figure: its daily points answer every period.
     */
    static List<Store.Bar> bars(Store.Stock s, int period) {
        if (period == 0 || s.kind == 'O') return new ArrayList<>(s.days);
        if (period == 1 || period == 2) return group(s.days, period);
        int size = period == 100 ? 5 : period == 101 ? 15 : period == 102 ? 30 : 60;
        List<Store.Bar> out = new ArrayList<>();
        for (Store.MinuteDay d : s.minutes) {
            Store.Bar cur = null;
            for (int i = 0; i < d.count; i++) {
                // Minute 0 (09:30) opens the first bucket; bucket k ends at minute k*size.
                int bucket = i == 0 ? 1 : (i + size - 1) / size;
                int end = Math.min(240, bucket * size);
                int time = (d.date % 10000) * 10000 + Quotes.clock(end);
                if (cur == null || cur.time != time) {
                    cur = new Store.Bar(time, d.price[i], d.price[i], d.price[i], d.price[i], 0);
                    out.add(cur);
                }
                cur.high = Math.max(cur.high, d.price[i]);
                cur.low = Math.min(cur.low, d.price[i]);
                cur.close = d.price[i];
                cur.lots += d.lots[i];
            }
        }
        return out;
    }

    /** Week (ISO week of the year) or month bars from daily bars; a bar carries its last day. */
    private static List<Store.Bar> group(List<Store.Bar> days, int period) {
        List<Store.Bar> out = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setMinimalDaysInFirstWeek(4);
        int lastKey = -1;
        Store.Bar cur = null;
        for (Store.Bar d : days) {
            int key;
            if (period == 2) key = d.time / 100;
            else {
                cal.clear();
                cal.set(d.time / 10000, d.time / 100 % 100 - 1, d.time % 100);
                key = cal.getWeekYear() * 100 + cal.get(Calendar.WEEK_OF_YEAR);
            }
            if (cur == null || key != lastKey) {
                cur = new Store.Bar(d.time, d.open, d.high, d.low, d.close, 0);
                out.add(cur);
                lastKey = key;
            }
            cur.time = d.time;
            cur.high = Math.max(cur.high, d.high);
            cur.low = Math.min(cur.low, d.low);
            cur.close = d.close;
            cur.lots += d.lots;
        }
        return out;
    }

    /** Simple average over n values; the first bars average what there is. */
    static long[] ma(long[] x, int n) {
        n = Math.max(1, n);
        long[] r = new long[x.length];
        long sum = 0;
        for (int i = 0; i < x.length; i++) {
            sum += x[i];
            if (i >= n) sum -= x[i - n];
            r[i] = sum / Math.min(i + 1, n);
        }
        return r;
    }

    private static double[] ema(double[] x, int n) {
        double[] r = new double[x.length];
        for (int i = 0; i < x.length; i++) r[i] = i == 0 ? x[0] : (2 * x[i] + (n - 1) * r[i - 1]) / (n + 1);
        return r;
    }

    /** SMA(x, n, 1) as charting programs define it: y = (x + (n-1) y') / n. */
    private static double[] sma(double[] x, int n, double first) {
        double[] r = new double[x.length];
        double y = first;
        for (int i = 0; i < x.length; i++) { y = (x[i] + (n - 1) * y) / n; r[i] = y; }
        return r;
    }

    private static long hhv(List<Store.Bar> b, int i, int n) {
        long m = Long.MIN_VALUE;
        for (int k = Math.max(0, i - n + 1); k <= i; k++) m = Math.max(m, b.get(k).high);
        return m;
    }

    private static long llv(List<Store.Bar> b, int i, int n) {
        long m = Long.MAX_VALUE;
        for (int k = Math.max(0, i - n + 1); k <= i; k++) m = Math.min(m, b.get(k).low);
        return m;
    }

    /**
     * The sub-chart series for indicator type 2 VOL, 3 MACD, 4 KDJ, 5 RSI, 6 WR, 7 VR, one
     * array per series in the order the panels label them. VOL gives the volume itself, then
     * one average per parameter.
     */
    static long[][] indicator(Store.Stock s, List<Store.Bar> b, int type, int[] p) {
        int n = b.size();
        long[] close = new long[n];
        double[] c = new double[n];
        for (int i = 0; i < n; i++) { close[i] = b.get(i).close; c[i] = close[i]; }
        switch (type) {
        case 2: {
            long[] vol = new long[n];
            for (int i = 0; i < n; i++) vol[i] = Quotes.volume(s, b.get(i).lots);
            long[][] r = new long[p.length + 1][];
            r[0] = vol;
            for (int k = 0; k < p.length; k++) r[k + 1] = ma(vol, p[k]);
            return r;
        }
        case 3: {
            double[] fast = ema(c, arg(p, 0, 12)), slow = ema(c, arg(p, 1, 26));
            double[] dif = new double[n];
            for (int i = 0; i < n; i++) dif[i] = fast[i] - slow[i];
            double[] dea = ema(dif, arg(p, 2, 9));
            long[][] r = new long[3][n];
            for (int i = 0; i < n; i++) {
                r[0][i] = Math.round(dif[i]); r[1][i] = Math.round(dea[i]); r[2][i] = Math.round(2 * (dif[i] - dea[i]));
            }
            return r;
        }
        case 4: {
            int len = arg(p, 0, 9);
            double[] rsv = new double[n];
            for (int i = 0; i < n; i++) {
                long h = hhv(b, i, len), l = llv(b, i, len);
                rsv[i] = h == l ? 50 : 100.0 * (c[i] - l) / (h - l);
            }
            double[] k = sma(rsv, arg(p, 1, 3), 50), d = sma(k, arg(p, 2, 3), 50);
            long[][] r = new long[3][n];
            for (int i = 0; i < n; i++) {
                r[0][i] = Math.round(k[i] * 1000); r[1][i] = Math.round(d[i] * 1000); r[2][i] = Math.round((3 * k[i] - 2 * d[i]) * 1000);
            }
            return r;
        }
        case 5: {
            double[] up = new double[n], all = new double[n];
            for (int i = 1; i < n; i++) { double dc = c[i] - c[i - 1]; up[i] = Math.max(dc, 0); all[i] = Math.abs(dc); }
            long[][] r = new long[p.length][n];
            for (int k = 0; k < p.length; k++) {
                double[] su = sma(up, arg(p, k, 6), 0), sa = sma(all, arg(p, k, 6), 0);
                for (int i = 0; i < n; i++) r[k][i] = sa[i] == 0 ? 50000 : Math.round(su[i] / sa[i] * 100000);
            }
            return r;
        }
        case 6: {
            long[][] r = new long[p.length][n];
            for (int k = 0; k < p.length; k++) {
                int len = arg(p, k, 10);
                for (int i = 0; i < n; i++) {
                    long h = hhv(b, i, len), l = llv(b, i, len);
                    r[k][i] = h == l ? 0 : Math.round(100000.0 * (h - c[i]) / (h - l));
                }
            }
            return r;
        }
        case 7: {
            long[][] r = new long[p.length][n];
            for (int k = 0; k < p.length; k++) {
                int len = arg(p, k, 26);
                for (int i = 0; i < n; i++) {
                    double upv = 0, down = 0, flat = 0;
                    for (int j = Math.max(1, i - len + 1); j <= i; j++) {
                        long lots = b.get(j).lots;
                        if (c[j] > c[j - 1]) upv += lots; else if (c[j] < c[j - 1]) down += lots; else flat += lots;
                    }
                    double den = down + flat / 2;
                    r[k][i] = den == 0 ? 100000 : Math.round((upv + flat / 2) / den * 100000);
                }
            }
            return r;
        }
        default:
            return new long[0][];
        }
    }

    private static int arg(int[] p, int i, int dflt) {
        return i < p.length && p[i] > 0 ? p[i] : dflt;
    }

    /**
     * 操盘线 marks from two price averages: 1 where the short average crosses above the long
     * one (B), -1 where it crosses below (S), 2 on the bars held between them, else 0.
     */
    static byte[] signals(List<Store.Bar> b, int shortLen, int longLen) {
        int n = b.size();
        long[] close = new long[n];
        for (int i = 0; i < n; i++) close[i] = b.get(i).close;
        long[] fast = ma(close, shortLen > 0 ? shortLen : 5), slow = ma(close, longLen > 0 ? longLen : 10);
        byte[] sg = new byte[n];
        boolean holding = false;
        for (int i = 1; i < n; i++) {
            boolean above = fast[i] > slow[i], was = fast[i - 1] > slow[i - 1];
            if (above && !was) { sg[i] = 1; holding = true; }
            else if (!above && was && holding) { sg[i] = -1; holding = false; }
            else if (holding) sg[i] = 2;
        }
        return sg;
    }
}
