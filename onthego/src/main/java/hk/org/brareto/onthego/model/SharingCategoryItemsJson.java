package hk.org.brareto.onthego.model;

import java.util.List;

import unnamed.JsonName;

/**
 * The "category_items" array holds groups, and each group has its own item list.
 */
public class SharingCategoryItemsJson {
    @JsonName("category_items")
    public List<Category> categories;

    public static class Category {
        @JsonName("title")
        public String title;
        @JsonName("icon")
        public String icon;
        @JsonName("items")
        public List<Item> items;

        @Override
        public String toString() {
            return "Category{" +
                "title='" + title + '\'' +
                ", icon='" + icon + '\'' +
                ", items=" + items +
                '}';
        }
    }

    /**
     * A single link entry: its title, its icon, and the url it points to.
     */
    public static class Item {
        @JsonName("title")
        public String title;
        @JsonName("icon")
        public String icon;
        @JsonName("url")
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
