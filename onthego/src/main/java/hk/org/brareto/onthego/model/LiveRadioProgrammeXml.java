/*
 * Reads a channel of live radio programme entries with Simple XML, where every class is
 * non-strict, so unmapped elements are skipped. Each Item holds one programme's channel, title,
 * ids and time text. nextProgrammeTitle has no XML annotation, so it stays null until other code
 * fills it.
 */
package hk.org.brareto.onthego.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class LiveRadioProgrammeXml {
    @Element
    public Channel channel;

    @Root(strict = false)
    public static class Channel {
        /**
         * The list is inline, so item elements sit directly under the channel with no wrapper
         * element.
         */
        @ElementList(name = "item", inline = true)
        public List<Item> items;
        @Element
        public String lastBuildDate;
    }

    @Root(strict = false)
    public static class Item {
        @Element
        public String channel;
        @Element
        public String title;
        @Element
        public int id;
        @Element(name = "ptime")
        public String pTime;
        /**
         * Optional, so a missing icon element leaves channelicon null, which toString prints as
         * "null".
         */
        @Element(required = false, name = "channeliconwbg")
        public String channelicon;
        @Element(name = "pid")
        public int pId;

        public String nextProgrammeTitle;

        @Override
        public String toString() {
            return "Item{" +
                "channel='" + channel + '\'' +
                "channelicon='" + channelicon + '\'' +
                ", title='" + title + '\'' +
                ", id=" + id +
                ", pTime='" + pTime + '\'' +
                ", nextProgrammeTitle='" + nextProgrammeTitle + '\'' +
                '}';
        }
    }
}
