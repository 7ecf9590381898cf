/*
 * Holds the text, pinyin and telephone strings of one entry, and toString joins the three with
 * labels.
 */
package cysaren;

final class PersonEntry {

	String text;
	String pingYin;
	String tel;

	PersonEntry(BrokerListScreen owner) {
	}

	public final String toString() {
		return new StringBuffer().append("PingYin : ").append(pingYin).append("  Text : ").append(text)
				.append("  Tel : ").append(tel).toString();
	}
}
