// Stand-in for the SAX RSS reader's RssReader, written for this app: fetches a feed and parses
// each <item>'s <title> and <description> with the platform's SAX parser. A body that is not
// XML gives SAXException; a URL that cannot be read gives IOException.
package nl.matshofman.saxrssreader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Only each item's title and description are kept, trimmed of surrounding whitespace; unlike the
 * library's reader, this stub drops other item fields such as link and publication date and
 * records nothing from the channel itself.
 */
public class RssReader {
    private RssReader() {
    }

    public static RssFeed read(URL url) throws SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        Handler handler = new Handler();
        try (InputStream in = url.openStream()) {
            InputSource source = new InputSource(in);
            source.setSystemId(url.toString());
            factory.newSAXParser().parse(source, handler);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        return handler.feed;
    }

    private static class Handler extends DefaultHandler {
        final RssFeed feed = new RssFeed();
        private RssItem item;
        private StringBuilder text;

        private static String name(String localName, String qName) {
            return localName == null || localName.isEmpty() ? qName : localName;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            String n = name(localName, qName);
            if (n.equals("item"))
                item = new RssItem();
            else if (item != null && (n.equals("title") || n.equals("description")))
                text = new StringBuilder();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (text != null)
                text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String n = name(localName, qName);
            if (item == null)
                return;
            if (n.equals("item")) {
                feed.addRssItem(item);
                item = null;
            } else if (text != null && n.equals("title")) {
                item.setTitle(text.toString().trim());
                text = null;
            } else if (text != null && n.equals("description")) {
                item.setDescription(text.toString().trim());
                text = null;
            }
        }
    }
}
