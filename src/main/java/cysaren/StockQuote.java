/*
 * Holds one security's quote: a code, a name, a time and 100 int fields indexed by field id.
 * Static helpers format prices and volumes and classify codes by numeric ranges. getValue serves
 * ids 0 to 99 from values and derives a few negative ids from them. formatPrice treats prices as
 * integers in thousandths. reset clears everything except code.
 */
package cysaren;

public final class StockQuote {
	public final void reset() {
		name = "";
		quoteTime = 0;
		for (int i = 0; i < values.length; ++i) {
			values[i] = 0;
		}
	}
	public int quoteTime;
	public int code;
	public int[] values = new int[100];
	public String name = "";

	/**
	 * Codes for which isWatched returns true.
	 */
	private static int[] fieldIds = new int[] {
		1, 1399001, 1399106, 1399101, 2, 1399002, 1399107, 3, 1399003, 1399108, 1399300, 10, 16,
		1399004, 11, 1399305,
	};
	/**
	 * Negative ids other than -2, -5, -6 and -7 give 0.
	 */
	public final int getValue(final short id) {
		if (id >= 0 && id < 100)
			return values[id];
		if (id == -2)
			return code;
		if (id == -5) {
			return values[5] - values[29];
		} else if (id == -7) {
			// ratio of the two volume sums, scaled by 10000
			final int buySum = values[8] + values[12] + values[16] + values[20] + values[24];
			final int sellSum = values[10] + values[14] + values[18] + values[22] + values[26];
			// The long multiplication keeps the scaled value from overflowing; buy 300 and sell
			// 100 give 10000*200/400 = 5000, and an empty book gives 0.
			if (buySum + sellSum > 0)
				return (int)(10000L * (buySum - sellSum) / (buySum + sellSum));
		} else if (id == -6) {
			// difference of the two volume sums
			return values[8] + values[12] + values[16] + values[20] + values[24]
				- (values[10] + values[14] + values[18] + values[22] + values[26]);
		}
		return 0;
	}
	public static String formatValue(final int i, final long marketCode) {
		return formatPrice(i, marketCode);
	}
	public static String formatPrice(final int price, final long marketCode) {
		// Because && binds tighter than ||, the 115 to 118 range test forms a single term.
		final boolean highPrecision = marketCode / 100000L == 9L
				|| marketCode / 100000L == 5L
				|| marketCode / 10000L >= 115L
				&& marketCode / 10000L <= 118L
				|| marketCode / 10000L == 103L;
		if (highPrecision) { // three decimals
			// Three decimals: 12345 becomes "12.345", with the fraction padded to three places by
			// Config.padNumber.
			if (price >= 0) {
				return new StringBuffer().append(String.valueOf(price / 1000)).append('.')
					.append(Config.padNumber(price % 1000, 3)).toString();
			}

			return new StringBuffer().append('-').append(String.valueOf(-price / 1000)).append('.')
					.append(Config.padNumber(-price % 1000, 3)).toString();
		}
		if (price >= 0) {
			// Adding 5 rounds to two decimals: 12345 becomes 12350, which is shown as "12.35".
			final int p = price + 5;
			return new StringBuffer().append(String.valueOf(p / 1000)).append('.')
					.append(Config.padNumber(p % 1000 / 10, 2)).toString();
		}
			
		final int p = -price + 5;
		return new StringBuffer().append('-').append(String.valueOf(p / 1000)).append('.')
				.append(Config.padNumber(p % 1000 / 10, 2)).toString();
	}
	public static String formatVolume(final int volume, final long marketCode) {
		// Index codes, bond codes and the listed ranges show the raw volume; all others show
		// hundreds, rounded, so 1250 becomes 13.
		return (isIndexCode(marketCode) || isBondCode(marketCode)
				|| (marketCode > 9000 && marketCode < 200000)
				|| marketCode / 100000L == 11L
				) ? String.valueOf(volume)
				: String.valueOf((volume + 50) / 100);
	}
	public static boolean isIndexCode(final long code) {
		return (code > 0 && code < 9000)
				|| (code / 100000L == 8L)
				|| (code / 10000L == 139L);
	}
	public static boolean isBondCode(final long code) {
		return code / 10000L == 58L
				|| code / 10000L == 103L;
	}
	/**
	 * Maps minutes of trading to HHMM. Values 0 to 120 count from 9:30 (45 gives 1015), and 121 to
	 * 240 count from 13:00 (180 gives 1400). Negative values give 930, and anything above 240
	 * gives 1500.
	 */
	public static int toClockTime(final int time) {
		int h, m;
		if (time < 0) {
			h = 9;
			m = 30;
		} else if (time <= 120) {
			h = 9 + (time + 30) / 60;
			m = (time + 30) % 60;
		} else if (time <= 240) {
			h = 13 + (time - 120) / 60;
			m = (time - 120) % 60;
		} else {
			h = 15;
			m = 0;
		}
		if (m == 60) {
			m = 0;
			++h;
		}
		return h * 100 + m;
	}
	/**
	 * Returns the display label for a field id; unknown ids give an empty string.
	 */
	public static String getFieldName(final short id) {
		switch (id) {
		case -52: return "5日跌幅";
		case -42: return "跌幅";
		case 2: return "现价";
		case 5: return "成交量";
		case 6: return "金额";
		case 27: return "现手";
		case 40: return "量比";
		case 41: return "涨跌";
		case 42: return "涨幅";
		case 46: return "震幅";
		case 48: return "涨速";
		case 50: return "换手";
		case 51: return "5日换手";
		case 52: return "5日涨幅";
		}
		
		return "";
	}
	protected final boolean isFund() {
		// The second range leaves out codes whose thousands prefix is 1159.
		return (code >= 519000 && code <= 519999)
				|| (code >= 1150000 && code <= 1169999 && code / 1000 != 1159 );
	}
	public final boolean isWatched() {
		for (int i = 0; i < fieldIds.length; ++i) {
			if (fieldIds[i] == code)
				return true;
		}
		return false;
	}
	public final boolean isSmeBoard() {
		// The thousands prefix decides, so 2002123 gives 2002, which is inside the range.
		final int prefix = code / 1000;
		return prefix >= 2001 && prefix <= 2003;
	}
}
