/*
 * Gson model for a two-level listing: a list under "category_items" of categories, each with a
 * title, an icon and its own list of items that carry a title, an icon and a URL.
 */
package hk.org.brareto.onthego.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class SharingCategoryItemsJson {
    @SerializedName("category_items")
    public List<Category> categories;

    public static class Category {
        @SerializedName("title")
        public String title;
        @SerializedName("icon")
        public String icon;
        @SerializedName("items")
        public List<Item> items;

        /**
         * The nested items list is printed through List.toString, which calls each Item's
         * toString, so one call dumps the whole category.
         */
        @Override
        public String toString() {
            return "Category{" +
                "title='" + title + '\'' +
                ", icon='" + icon + '\'' +
                ", items=" + items +
                '}';
        }
    }

    public static class Item {
        @SerializedName("title")
        public String title;
        @SerializedName("icon")
        public String icon;
        @SerializedName("url")
        public String url;

        @Override
        public String toString() {
            return "Item{" +
                "title='" + title + '\'' +
                ", icon='" + icon + '\'' +
                ", url='" + url + '\'' +
                '}';
        }
    }
}
