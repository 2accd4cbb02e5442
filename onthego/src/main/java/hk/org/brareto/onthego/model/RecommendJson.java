/*
 * Gson-mapped model of a recommendations response: a list of items, each carrying six string
 * fields named by @SerializedName. Item also implements Parcelable, writing and reading those six
 * strings in one fixed order so items can travel in a Parcel.
 */
package hk.org.brareto.onthego.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The recommendations shown on the home page. An item is Parcelable so a shortlist of them can be
 * handed to the detail pager.
 */
public class RecommendJson {
    /**
     * Gson leaves this null when the JSON has no "items" key.
     */
    @SerializedName("items")
    public List<Item> items;

    public static class Item implements Parcelable {
        @SerializedName("id")
        public String id;
        @SerializedName("title")
        public String title;
        @SerializedName("description")
        public String description;
        @SerializedName("image")
        public String image;
        @SerializedName("url")
        public String url;
        @SerializedName("type")
        public String type;

        public Item() {}

        /**
         * Each added field must go at the same position here and in writeToParcel. Otherwise every
         * later field reads the wrong string.
         */
        protected Item(Parcel in) {
            id = in.readString();
            title = in.readString();
            description = in.readString();
            image = in.readString();
            url = in.readString();
            type = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Same order as the Parcel constructor reads.
            dest.writeString(id);
            dest.writeString(title);
            dest.writeString(description);
            dest.writeString(image);
            dest.writeString(url);
            dest.writeString(type);
        }

        @Override
        public int describeContents() {
            // Contents are plain strings with no file descriptors, so no flags are needed.
            return 0;
        }

        /**
         * The platform finds this static CREATOR by name to rebuild Items from a Parcel. newArray
         * supplies typed arrays for parcelled lists.
         */
        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }
}
