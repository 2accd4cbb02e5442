/*
 * Reads live stream entries from XML, where each item lists stream strings and device strings
 * inside wrapper elements. autoreconnect and proxy are optional ints, so when absent they keep the
 * default 0.
 */
package hk.org.brareto.onthego.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class RadioLiveXml {
    @ElementList(name = "item", inline = true)
    public List<Item> items;

    public static class Item {
        @ElementList(name = "streams")
        public List<String> streams;

        @ElementList(name = "devices")
        public List<String> devices;

        @Element(name = "autoreconnect", required = false)
        public int autoReconnect;

        @Element(name = "proxy", required = false)
        public int proxy;
    }
}
