/*
 * Reads a podcast channel feed: the channel's title, link, descriptions and artwork, plus its run
 * of items, each with an enclosure and publication date. The itunes namespace prefix is declared
 * on the root, and several fields carry their own @Namespace annotation. Unlike the episode model,
 * here the items list, title, link and image are required, so a feed without any of them fails to
 * read.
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
public class PodcastFeedXml {
    @Element(name = "channel")
    public Channel channel;

    @Root(strict = false)
    public static class Channel {
        @Element(name = "title")
        public String title;

        @Element(name = "summary", required = false)
        @Namespace
        public String summary;

        @Element(name = "subtitle", required = false)
        @Namespace
        public String subtitle;

        @Element(name = "description", required = false)
        public String description;

        @Namespace
        @Element(name = "image")
        public Image image;

        @Element(name = "link")
        public String link;

        /**
         * Inline, so item elements sit directly in the channel with no wrapper; with no
         * required=false, a channel without items fails the read.
         */
        @ElementList(entry = "item", inline = true)
        public List<Item> items;
    }

    @Root(strict = false)
    public static class Item {
        @Element(name = "title", required = false)
        public String title;

        @Element(name = "summary", required = false)
        @Namespace
        public String summary;

        @Element(name = "enclosure")
        public Enclosure enclosure;

        @Element(name = "pubDate")
        public String pubDate;

        /**
         * Optional here, while the episode model requires duration, so the same item can read in
         * one model and fail in the other.
         */
        @Element(name = "duration", required = false)
        @Namespace
        public String duration;

        @Element(name = "link", required = false)
        public String link;
    }

    @Root(strict = false)
    public static class Enclosure {
        @Attribute(name = "url")
        public String enclosureUrl;

        @Attribute(name = "type")
        public String enclosureType;
    }

    /**
     * Only the href attribute is mapped, so any text inside the image element is not read.
     */
    public static class Image {
        @Attribute(name = "href")
        public String href;
    }


}
