/*
 * Pairs a numeric code with its display text; the parent argument is not kept.
 */
package cysaren;

//栏目
final class ChartLabel {
	int code;
	String text;

	ChartLabel(TomorrowHintScreen parent, int c, String n) {
		this.code = c;
		this.text = n;
	}
}
