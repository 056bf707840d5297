// Stand-in for the SAX RSS reader's RssFeed, written for this app: the items of a feed, in
// document order.
package nl.matshofman.saxrssreader;

import java.util.ArrayList;

public class RssFeed {
    private final ArrayList<RssItem> rssItems = new ArrayList<>();

    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }

    void addRssItem(RssItem item) {
        rssItems.add(item);
    }
}
