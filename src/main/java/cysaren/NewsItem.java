package cysaren;

/**
 * One news or broadcast item: the marquee quotes of the heartbeat reply, the rows of a
 * NewsListScreen and the item a StockInfoPage shows. The first four fields are the keys that
 * request 1003 sends back to fetch its text.
 */
final class NewsItem {
    int category;   // news kind, or the broadcast type
    int stockCode;  // stock the item belongs to, 0 for none
    int serial;     // item id
    int date;
    String text;    // headline

    NewsItem(int category, int stockCode, int serial, int date, String text) {
        this.category = category;
        this.stockCode = stockCode;
        this.serial = serial;
        this.date = date;
        this.text = text;
    }
}
