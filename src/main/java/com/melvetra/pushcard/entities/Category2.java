package com.melvetra.pushcard.entities;

/**
 * A card type the user can pick among the interests, kept apart from the discount categories.
 */
public class Category2 extends Category {

    public Category2(String id, String title) {
        super(id, title);
    }
}
