/*
 * Gson model for a list of sharing categories under the "category" key, each with id, title and
 * icon text.
 */
package hk.org.brareto.onthego.model;

import android.graphics.Bitmap;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class SharingCategoriesJson {
    @SerializedName("category")
    public List<Category> categories;

    public static class Category {
        @SerializedName("id")
        public String id;
        @SerializedName("title")
        public String title;
        @SerializedName("icon")
        public String icon;
        /**
         * Has no SerializedName and matches none of the named JSON keys; toString prints it
         * through the Bitmap's own toString, or "null" when unset.
         */
        public Bitmap iconBitmap;

        @Override
        public String toString() {
            return "Category{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", icon='" + icon + '\'' +
                ", iconBitmap=" + iconBitmap +
                '}';
        }
    }

    @Override
    public String toString() {
        return "SharingCategoriesJson{" +
            "categories=" + categories +
            '}';
    }
}
