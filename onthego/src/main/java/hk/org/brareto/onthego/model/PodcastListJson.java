/*
 * Gson model for one page of a podcast programme listing: the programme list, the total page count
 * under "total_page" and a last-update time read as a long.
 */
package hk.org.brareto.onthego.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class PodcastListJson {
    @SerializedName("programmes")
    public List<Programme> programmes;
    @SerializedName("total_page")
    public int totalPages;
    @SerializedName("last_update_time")
    public long lastUpdateTime;

    /**
     * Fields without SerializedName bind by their own names, such as "id" and "title".
     */
    public static class Programme {
        public int id;
        @SerializedName("last_update_date")
        public String lastUpdateDate;
        public String path;
        public Image image;
        public String type;
        public String title;
    }

    public static class Image {
        public String small;
        public String medium;
        public String large;
    }

}
