/*
 * Reads a podcast episode feed: a channel with a possibly absent run of item elements, each
 * holding an enclosure whose url, type and length come from attributes. Every class is non-strict,
 * so unmapped elements are ignored, and the itunes namespace prefix is declared on the root.
 */
package hk.org.brareto.onthego.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "http://www.itunes.com/dtds/podcast-1.0.dtd", prefix = "itunes")
@Root(strict = false)
public class PodcastEpisodesXml {
    @Element(name = "channel")
    public Channel channel;

    @Root(strict = false)
    public static class Channel {
        /**
         * required=false, so a channel with no items leaves this list null rather than empty, and
         * callers must check before iterating.
         */
        @ElementList(entry = "item", inline = true, required = false)
        public List<Item> items;
    }

    @Root(strict = false)
    public static class Item {
        @Element(name = "author", required = false)
        public String author;

        @Element(name = "duration")
        public String duration;

        /**
         * enclosure, duration and pubDate are required, so an item missing any of them fails the
         * whole read.
         */
        @Element(name = "enclosure")
        public Enclosure enclosure;

        @Element(name = "title", required = false)
        public String title;

        @Element(name = "pubDate")
        public String pubDate;

        @Element(name = "summary", required = false)
        public String summary;

        @Element(name = "link", required = false)
        public String link;

        @Element(name = "programme", required = false)
        public String programme;
    }

    @Root(strict = false)
    public static class Enclosure {
        @Attribute(name = "url")
        public String enclosureUrl;

        @Attribute(name = "type")
        public String enclosureType;

        @Attribute(name = "length")
        public String length;
    }

}
