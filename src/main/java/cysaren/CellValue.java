/*
 * Holds one quote-table cell as a raw integer plus a type code, and turns it into coloured text.
 * draw and format branch on the same type codes. format picks the number layout, mostly through
 * StockQuote or Config helpers keyed by market and decimals. draw picks a colour and hands
 * format()'s text to Config.drawText. A type matched by neither chain draws nothing and formats as
 * an empty string. The fields are public and are set by callers before draw or format is called.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

public final class CellValue
{
	/**
	 * Passed to the StockQuote formatters and to isIndexCode/isBondCode, so the same rawValue can
	 * format differently from one market value to another.
	 */
	public int market;
	public short type;
	public int subType;
	public int rawValue;
	/**
	 * Read only by type -8, where it goes both to colorOf and to drawIndicatorMark.
	 */
	public byte colorIndex;
	/**
	 * Forwarded unchanged to drawText and formatFixed; the signed-percent branch of format also
	 * reads it to choose between two decimals and one.
	 */
	public int decimals;

	public CellValue()
	{
		/* begin 成员变量初始化 */
		this.market = 0;
		this.type = 0;
		this.subType = 0;
		this.rawValue = 0;
		this.colorIndex = 0;
		this.decimals = 0;
		/* end 成员变量初始化 */
	}

	public final void draw(Graphics g, int px, int py, int width)
	{
		if (this.type == -2) {
			Config.drawText(g, this.format(), px, py, width, Config.indexColor, this.decimals);
		} else if (this.type == 0 || this.type == 1 || this.type == 3 || this.type == 4 || this.type == 2 || this.type == 7 || this.type == 11 || this.type == 15 || this.type == 19 || this.type == 23 || this.type == 9 || this.type == 13 || this.type == 17 || this.type == 21 || this.type == 25 || this.type == 39) {
			// colorOf takes subType here, while most other signed-colour branches pass 0 instead.
			Config.drawText(g, this.format(), px, py, width, Config.colorOf(this.rawValue, this.subType), this.decimals);
		} else if (this.type == 5 || this.type == 27 || this.type == 29 || this.type == -5 || this.type == -6 || this.type == 8 || this.type == 12 || this.type == 16 || this.type == 20 || this.type == 24 || this.type == 10 || this.type == 14 || this.type == 18 || this.type == 22 || this.type == 26) {
			int color;
			
			if (this.type == -6)
				color = Config.colorOf(this.rawValue, 0);
			else if (this.type == 29)
				color = Config.amountColor;
			else if (this.type == -5)
				color = Config.volumeColor;
			else
				color = Config.defaultColor;
			// Type 5 gets its colour from this branch, but format handles it in its own branch,
			// not in the volume branch.
			Config.drawText(g, this.format(), px, py, width, color, this.decimals);
		} else if (this.type == 42 || this.type == 52 || this.type == 46 || this.type == 48 || this.type == -7 || this.type == 1003) {
			Config.drawText(g, this.format(), px, py, width, Config.colorOf(this.rawValue, 0), this.decimals);
		} else if (this.type == 50 || this.type == 51) {
			Config.drawText(g, this.format(), px, py, width, Config.defaultColor, this.decimals);
		} else if (this.type == 40) {
			Config.drawText(g, this.format(), px, py, width, Config.defaultColor, this.decimals);
		} else if (this.type == 1000) {
			Config.drawText(g, this.format(), px, py, width, Config.highlightColor, this.decimals);
		} else if (this.type == 1006 || this.type == 1007 || this.type == 1008 || this.type == 1012) {
			Config.drawText(g, this.format(), px, py, width, Config.defaultColor, this.decimals);
		} else if (this.type == 1010 || this.type == 1009) {
			Config.drawText(g, this.format(), px, py, width, Config.percentColor, this.decimals);
		} else if (this.type == 1001 || this.type == 1002) {
			Config.drawText(g, this.format(), px, py, width, Config.colorOf(this.rawValue, 0), this.decimals);
		} else if (this.type == 1004 || this.type == 1005) {
			Config.drawText(g, this.format(), px, py, width, Config.colorOf(this.rawValue, 0), this.decimals);
		} else if (this.type == 97) {
			Config.drawText(g, this.format(), px, py, width, Config.volumeColor, this.decimals);
		} else if (this.type == 98) {
			Config.drawText(g, this.format(), px, py, width, Config.rateColor, this.decimals);
		} else if (this.type == 99 || this.type == 1011) {
			Config.drawText(g, this.format(), px, py, width, Config.amountColor, this.decimals);
		} else if (this.type == 6) {
			Config.drawText(g, this.format(), px, py, width, Config.percentColor, this.decimals);
		} else if (this.type == -8) {
			// The colour is set before the mark is drawn at px - 7, vertically centred on the font
			// height. The text is shifted 12 px left so it sits beside the mark.
			g.setColor(Config.colorOf(this.colorIndex, 0));
			Config.drawIndicatorMark(g, this.colorIndex, px - 7, py + Config.fontHeight / 2 - 5);
			Config.drawText(g, this.format(), px - 12, py, width, Config.defaultColor, this.decimals);
		} else if (this.type == -100) {
			Config.drawText(g, this.format(), px, py, width, Config.scaleColor, this.decimals);
		} else if (this.type == 41) {
			Config.drawText(g, this.format(), px, py, width, Config.colorOf(this.rawValue, 0), this.decimals);
		}
	}

	public final String format()
	{
		String text3, s;
		int rem;
		long usValue;

		if (this.type == -2) {
			// The modulo keeps only the low six decimal digits, so 1234567 is formatted from
			// 234567 with width 6.
			String fmt = Config.padNumber(this.rawValue % 1000000, 6);
			return fmt;
		} else if (this.type == 0 || this.type == 1 || this.type == 3 || this.type == 4 || this.type == 2 || this.type == 7 || this.type == 11 || this.type == 15 || this.type == 19 || this.type == 23 || this.type == 9 || this.type == 13 || this.type == 17 || this.type == 21 || this.type == 25 || this.type == 39) {
			String fmt = StockQuote.formatPrice(this.rawValue, this.market);
			return fmt;
		} else if (this.type == 27 || this.type == 29 || this.type == -5 || this.type == -6 || this.type == 8 || this.type == 12 || this.type == 16 || this.type == 20 || this.type == 24 || this.type == 10 || this.type == 14 || this.type == 18 || this.type == 22 || this.type == 26) {
			String fmt = StockQuote.formatVolume(this.rawValue, this.market);
			return fmt;
		} else if (this.type == 42 || this.type == 52 || this.type == 46 || this.type == 48 || this.type == -7 || this.type == 1003) {
			String sign;
			boolean negative;
			int absVal;
			
			// When rawValue is 0 or positive it is used as is with no sign. Otherwise it is
			// negated and a minus sign is prepended, so the digit arithmetic below always works on
			// a non-negative number.
			negative = (this.rawValue >= 0);
			if (negative) {
				absVal = this.rawValue;
				sign = "";
			} else {
				absVal = -this.rawValue;
				sign = "-";
			}
			
			// Values under 1000, or with decimals 0, keep two decimals. Otherwise the second
			// decimal is dropped by truncation: 567 gives "5.67%", -567 gives "-5.67%", and 1234
			// with decimals 2 gives "12.3%".
			if (absVal < 1000 || this.decimals == 0) {
				s = sign + (absVal / 100) + '.' + Config.padNumber(absVal % 100, 2) + '%';
			} else {
				s = sign + (absVal / 100) + '.' + Config.padNumber((absVal % 100) / 10, 1) + '%';
			}
			
			return s;
		} else if (this.type == 40) {
			return (this.rawValue / 100) + "." + Config.padNumber(this.rawValue % 100, 2);
		} else if (this.type == 50 || this.type == 51) {
			return (this.rawValue / 100) + "." + Config.padNumber(this.rawValue % 100, 2) + '%';
		} else if (this.type == 1000) {
			// Splits the number into the digits above the last four, then two two-digit pairs,
			// joined by dashes: 123456 gives "12-34-56".
			text3 = (this.rawValue / 10000) + "-" + Config.padNumber((this.rawValue % 10000) / 100, 2) + '-' + Config.padNumber(this.rawValue % 100, 2);
			return text3;
		} else if (this.type == 1006 || this.type == 1007 || this.type == 1008) {
			// Multiplying by a long literal makes the product a long, so scaling a large rawValue
			// cannot overflow int before formatFixed applies decimals.
			return Config.formatFixed(this.rawValue * 100000L, this.decimals);
		} else if (this.type == 1012) {
			return Config.formatFixed((long) this.rawValue, this.decimals);
		} else if (this.type == 1010 || this.type == 1009) {
			return Config.formatFixed(this.rawValue * 1000000L, this.decimals);
		} else if (this.type == 1001 || this.type == 1002) {
			// A fixed market code is passed instead of this.market, so these types always use that
			// code's price layout.
			String fmt = StockQuote.formatPrice(this.rawValue, 900901L);
			return fmt;
		} else if (this.type == 1004 || this.type == 1005) {
			// rawValue is scaled by 10 and formatted with a fixed market code rather than
			// this.market.
			String fmt = StockQuote.formatPrice(this.rawValue * 10, 600000L);
			return fmt;
		} else if (this.type == 97 || this.type == 98 || this.type == 99 || this.type == 1011) {
			return String.valueOf(this.rawValue);
		} else if (this.type == 6) {
			usValue = this.rawValue;
			
			// Markets that are neither index nor bond codes get the factor 10; index and bond
			// codes get 1000, so 25 becomes 250 or 25000 before formatFixed.
			if (!StockQuote.isIndexCode((long) this.market) && !StockQuote.isBondCode(this.market))
				usValue = usValue * 10L;
			else
				usValue = usValue * 1000L;
			
			return Config.formatFixed(usValue, this.decimals);
		} else if (this.type == 5) {
			usValue = this.rawValue;
			
			// For markets that are neither index nor bond codes, the value is divided by 100,
			// rounding half up for non-negative values: 12345 becomes 123 and 12355 becomes 124.
			// Index and bond values pass through unchanged.
			if (!StockQuote.isIndexCode((long) this.market) && !StockQuote.isBondCode(this.market))
				usValue = (usValue + 50) / 100;
			
			return Config.formatFixed(usValue, this.decimals);
		} else if (this.type == -8) {
			return StockQuote.formatVolume(this.rawValue, this.market);
		} else if (this.type == 41) {
			return StockQuote.formatPrice(this.rawValue, this.market);
		} else if (this.type == -100) {
			String fmt;
			
			if (this.rawValue >= 0) {
				// Thousandths shown with two decimals, rounded with the carry, so 12345 gives "12.35" and
				// 1996 gives "2.00".
				fmt = ((this.rawValue + 5) / 1000) + "." + Config.padNumber((this.rawValue + 5) % 1000 / 10, 2);
			} else {
				rem = -this.rawValue;
				// The empty string after the char makes the whole expression string concatenation;
				// without it, '-' plus the int quotient would be added as numbers.
				fmt = '-'+ "" + ((rem + 5) / 1000) + "." + Config.padNumber((rem + 5) % 1000 / 10, 2);
			}
			return fmt;
		}
		return "";
	}
}
