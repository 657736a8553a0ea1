package com.melvetra.pushcard.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * The interests a user can pick: discount categories and card types. A null list is kept empty.
 */
public class Catalog {

    private List<Category> discounts;
    private List<Category2> categories;

    public Catalog() {
        this(null, null);
    }

    public Catalog(List<Category> discounts, List<Category2> categories) {
        setDiscounts(discounts);
        setCategories(categories);
    }

    public List<Category> getDiscounts() {
        return discounts;
    }

    public void setDiscounts(List<Category> discounts) {
        this.discounts = discounts != null ? discounts : new ArrayList<Category>();
    }

    public List<Category2> getCategories() {
        return categories;
    }

    public void setCategories(List<Category2> categories) {
        this.categories = categories != null ? categories : new ArrayList<Category2>();
    }

    public int count() {
        return discounts.size() + categories.size();
    }

    public boolean isEmpty() {
        return count() == 0;
    }
}
