package com.melvetra.pushcard.entities;

import android.content.Context;

import com.melvetra.pushcard.demo.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A promo's old and new price and the discount between them in percent.
 */
public class Price {

    public double oldPrice;
    public double newPrice;
    public int discount;

    public Price(JSONObject priceObject) throws JSONException {
        oldPrice = priceObject.getDouble("old");
        newPrice = priceObject.getDouble("new");
        discount = priceObject.getInt("discount");
    }

    /**
     * Whole prices are shown without decimals.
     */
    public static String formatPrice(Context context, double price) {
        String amount = price == Math.rint(price) ? String.valueOf((long) price) : String.format("%.2f", price);
        return context.getString(R.string.price_raw, amount);
    }

    public static String formatDiscount(Context context, int discount) {
        return context.getString(R.string.discount_raw, discount);
    }
}
