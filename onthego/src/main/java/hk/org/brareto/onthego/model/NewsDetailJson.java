package hk.org.brareto.onthego.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * The live time is a long, so an absent value reads as 0.
 */
public class NewsDetailJson {
    @SerializedName("id")
    public String id;
    @SerializedName("title")
    public String title;
    @SerializedName("story")
    public String story;
    @SerializedName("live_time")
    public long liveTime;
    @SerializedName("share_url")
    public String shareUrl;
    @SerializedName("images")
    public List<Image> images;

    /**
     * The image fields have no SerializedName, so they bind by their own field names.
     */
    public static class Image {
        public String caption;
        public String small;
        public String medium;
        public String large;
        public String origin;
    }
}
