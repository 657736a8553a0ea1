/*
 * Discount levels; PushServiceImpl chooses its notification text by level, and BASE quotes the VIP
 * value.
 */
package com.melvetra.pushcard.entities;

public enum DiscountType {
    BASE,
    VIP,
    SPECIAL,
    FIX,
    BEARER
}
