/*
 * Holds the two lists of interests and ensures neither is null, so count and isEmpty need no
 * checks; the constructors go through the setters for that reason.
 */
package com.melvetra.pushcard.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * The interests a user can pick: discount categories and card types. A null list is kept empty.
 */
public class Catalog {

    private List<Category> categories;
    private List<CardType> cardTypes;

    public Catalog() {
        this(null, null);
    }

    public Catalog(List<Category> categories, List<CardType> cardTypes) {
        setCategories(categories);
        setCardTypes(cardTypes);
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        // A non-null list is stored as given, not copied, so later changes made by the caller show
        // here.
        this.categories = categories != null ? categories : new ArrayList<Category>();
    }

    public List<CardType> getCardTypes() {
        return cardTypes;
    }

    public void setCardTypes(List<CardType> cardTypes) {
        this.cardTypes = cardTypes != null ? cardTypes : new ArrayList<CardType>();
    }

    public int count() {
        // For example, 3 categories and 2 card types give 5.
        return categories.size() + cardTypes.size();
    }

    public boolean isEmpty() {
        return count() == 0;
    }
}
