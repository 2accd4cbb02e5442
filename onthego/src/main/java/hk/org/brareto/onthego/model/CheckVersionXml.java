/*
 * Maps a version-check XML document onto nested objects holding per-platform version data,
 * messages in two languages and two integer limits. Every element here is required and the root is
 * strict, so a document that drops any of them, or adds an element not mapped here, fails to read
 * rather than yielding defaults.
 */
package hk.org.brareto.onthego.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class CheckVersionXml {
    @Element(name = "android")
    public AndroidPlatform android;

    @Element(name = "iOS")
    public IOSPlatform ios;

    @Element(name = "message_zh")
    public String messageZh;

    @Element(name = "message_en")
    public String messageEn;

    /**
     * Both limits are parsed as int, so a non-numeric value fails the read.
     */
    @Element(name = "newsshowlimit")
    public int newsShowLimit;

    @Element(name = "podcastshowlimit")
    public int podcastShowLimit;

    /**
     * Only the iOS entry carries an update link; the Android entry below maps just a version
     * string.
     */
    public static class IOSPlatform {

        @Element(name = "version")
        public String version;

        @Element(name = "updateLink")
        public String updateLink;

        @Override
        public String toString() {
            return "IOSPlatform{" +
                "version='" + version + '\'' +
                ", updateLink='" + updateLink + '\'' +
                '}';
        }
    }

    public static class AndroidPlatform {
        @Element(name = "version")
        public String version;

        @Override
        public String toString() {
            return "AndroidPlatform{" +
                "version='" + version + '\'' +
                '}';
        }
    }

    @Override
    public String toString() {
        return "CheckVersionXml{" +
            "android=" + android +
            ", ios=" + ios +
            ", messageZh='" + messageZh + '\'' +
            ", messageEn='" + messageEn + '\'' +
            ", newsShowLimit=" + newsShowLimit +
            ", podcastShowLimit=" + podcastShowLimit +
            '}';
    }
}
