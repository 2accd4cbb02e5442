/*
 * Gson model for a category list under the JSON key "category"; each entry's unannotated fields
 * bind by their own names.
 */
package hk.org.brareto.onthego.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class PodcastCategoriesJson {
    @SerializedName("category")
    public List<Category> categories;

    public static class Category {
        public String id;
        public String name;
        public String icon;
    }
}
