package com.melvetra.pushcard.entities;

/**
 * A card type the user can pick among the interests, kept apart from the discount categories.
 */
public class CardType extends Category {

    public CardType(String id, String title) {
        super(id, title);
    }
}
