// Stand-in for the SAX RSS reader's RssItem, written for this app: one <item> of a feed, with
// its <title> and <description> text (null when the item has none).
package nl.matshofman.saxrssreader;

public class RssItem {
    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setDescription(String description) {
        this.description = description;
    }
}
