package com.common;

/**
 * A page of the top pages list; categories is one string holding the category keys it belongs to.
 */
public class PageItem {
    private String id, name, category, categories;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getCategories() {
        return categories;
    }
}
