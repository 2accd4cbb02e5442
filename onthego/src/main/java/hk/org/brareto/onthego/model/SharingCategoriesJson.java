package hk.org.brareto.onthego.model;

import android.graphics.Bitmap;

import java.util.List;

import unnamed.JsonName;

/**
 * This maps the "category" array from the response.
 */
public class SharingCategoriesJson {
    @JsonName("category")
    public List<Category> categories;

    public static class Category {
        @JsonName("id")
        public String id;
        @JsonName("title")
        public String title;
        @JsonName("icon")
        public String icon;
        /**
         * This is not mapped from JSON. It holds the icon after it is loaded and stays null until
         * then.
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
