/*
 * Holds fixed key paths into the nested configuration map. Each list names the keys to follow from
 * the top level down, and ConfigManager.getValue walks a list one map level per key. The lists are
 * built once in the static initializer and the getters hand out those same instances, so a caller
 * that adds to or removes from one changes the path that every later lookup uses.
 */
package com.melvetra.pushcard.config;

import java.util.ArrayList;
import java.util.List;

public final class ConfigKeys {

    /**
     * Public and non-final, so these fields can be reassigned as well as read through the getters;
     * each getter returns whatever list its field holds at call time.
     */
    public static List<String> rootKeys;
    public static List<String> searchKeys;
    public static List<String> beaconAmountKeys;
    public static List<String> beaconRefreshKeys;
    public static List<String> beaconAfterSuccessKeys;
    public static List<String> beaconDefaultKeys;
    public static List<String> discountVipKeys;
    public static List<String> discountMinimizedKeys;
    public static List<String> discountBeforeGetKeys;
    public static List<String> discountBeforeApplyKeys;
    public static List<String> pushTtlKeys;

    static {
        // Read by ConfigManager.getRefreshInterval, which expects the leaf to be a duration string
        // in the form DurationParser accepts, such as "60m0s".
        rootKeys = new ArrayList<>();
        rootKeys.add("config");
        rootKeys.add("refresh");

        searchKeys = new ArrayList<>();
        searchKeys.add("search");
        searchKeys.add("min-length");

        beaconAmountKeys = new ArrayList<>();
        beaconAmountKeys.add("beacon");
        beaconAmountKeys.add("min-amount");

        beaconRefreshKeys = new ArrayList<>();
        beaconRefreshKeys.add("beacon");
        beaconRefreshKeys.add("interval");
        beaconRefreshKeys.add("refresh");

        beaconAfterSuccessKeys = new ArrayList<>();
        beaconAfterSuccessKeys.add("beacon");
        beaconAfterSuccessKeys.add("interval");
        beaconAfterSuccessKeys.add("compute");
        beaconAfterSuccessKeys.add("after-success");

        beaconDefaultKeys = new ArrayList<>();
        beaconDefaultKeys.add("beacon");
        beaconDefaultKeys.add("interval");
        beaconDefaultKeys.add("compute");
        beaconDefaultKeys.add("default");

        discountVipKeys = new ArrayList<>();
        discountVipKeys.add("discount");
        discountVipKeys.add("interval");
        discountVipKeys.add("get-vip");

        discountMinimizedKeys = new ArrayList<>();
        discountMinimizedKeys.add("discount");
        discountMinimizedKeys.add("interval");
        discountMinimizedKeys.add("minimized");

        discountBeforeGetKeys = new ArrayList<>();
        discountBeforeGetKeys.add("discount");
        discountBeforeGetKeys.add("interval");
        discountBeforeGetKeys.add("before-get");

        discountBeforeApplyKeys = new ArrayList<>();
        discountBeforeApplyKeys.add("discount");
        discountBeforeApplyKeys.add("interval");
        discountBeforeApplyKeys.add("before-apply");

        pushTtlKeys = new ArrayList<>();
        pushTtlKeys.add("push");
        pushTtlKeys.add("ttl");

    }

    public static List<String> getRootKeys() {
        return rootKeys;
    }

    public static List<String> getSearchKeys() {
        return searchKeys;
    }

    public static List<String> getBeaconAmountKeys() {
        return beaconAmountKeys;
    }

    public static List<String> getBeaconRefreshKeys() {
        return beaconRefreshKeys;
    }

    public static List<String> getBeaconAfterSuccessKeys() {
        return beaconAfterSuccessKeys;
    }

    public static List<String> getDiscountMinimizedKeys() {
        return discountMinimizedKeys;
    }

    public static List<String> getDiscountBeforeApplyKeys() {
        return discountBeforeApplyKeys;
    }

    public static List<String> getPushTtlKeys() {
        return pushTtlKeys;
    }
}
