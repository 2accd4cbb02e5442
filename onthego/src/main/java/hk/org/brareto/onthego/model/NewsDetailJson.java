package hk.org.brareto.onthego.model;

import java.util.List;

import unnamed.JsonName;

/**
 * The live time is a long, so an absent value reads as 0.
 */
public class NewsDetailJson {
    @JsonName("id")
    public String id;
    @JsonName("title")
    public String title;
    @JsonName("story")
    public String story;
    @JsonName("live_time")
    public long liveTime;
    @JsonName("share_url")
    public String shareUrl;
    @JsonName("images")
    public List<Image> images;

    /**
     * The image fields have no JsonName, so they bind by their own field names.
     */
    public static class Image {
        public String caption;
        public String small;
        public String medium;
        public String large;
        public String origin;
    }
}
