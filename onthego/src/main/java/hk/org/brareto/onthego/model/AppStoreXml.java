/*
 * Binds an XML app list to Java objects with the Simple XML framework. The strict root holds a
 * result code and a flat run of app entries, each mapped to an Apps object, and every element
 * without required=false must be present or the read fails. isInstalled has no XML annotation, so
 * it is never read from the document and stays false until other code sets it.
 */
package hk.org.brareto.onthego.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class AppStoreXml {
    @Element(name = "resultcode")
    public int resultCode;

    @ElementList(name = "apps", inline = true)
    public List<Apps> apps;

    public static class Apps {
        @Element(name = "cat_id")
        public int catId;

        @Element(name = "name")
        public String name;

        @Element(name = "thumbnail")
        public String thumbnail;

        /**
         * The three platform link fields are optional, so an entry lacking any of them reads with
         * that field null.
         */
        @Element(name = "ios_link", required = false)
        public String iosLink;

        @Element(name = "ios_direct", required = false)
        public String iosDirect;

        @Element(name = "android_packageName", required = false)
        public String androidPackageName;

        public boolean isInstalled;

        @Override
        public String toString() {
            return "Apps{" +
                "catId=" + catId +
                ", name='" + name + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", iosLink='" + iosLink + '\'' +
                ", iosDirect='" + iosDirect + '\'' +
                ", androidPackageName='" + androidPackageName + '\'' +
                ", isInstalled=" + isInstalled +
                '}';
        }
    }

    @Override
    public String toString() {
        return "AppStoreXml{" +
            "apps=" + apps +
            ", resultCode=" + resultCode +
            '}';
    }
}
