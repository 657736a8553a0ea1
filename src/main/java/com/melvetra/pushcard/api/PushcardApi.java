package com.melvetra.pushcard.api;

import android.location.Location;

import com.melvetra.pushcard.entities.BeaconInfo;
import com.melvetra.pushcard.entities.Catalog;
import com.melvetra.pushcard.entities.Category;
import com.melvetra.pushcard.entities.Category2;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.Company2;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.ComputeResult;
import com.melvetra.pushcard.entities.Discount;
import com.melvetra.pushcard.entities.Filter;
import com.melvetra.pushcard.entities.FullDiscount;
import com.melvetra.pushcard.entities.LocationWithPromo;
import com.melvetra.pushcard.entities.Profile;
import com.melvetra.pushcard.entities.Promo;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.entities.Settings2;

import hirondelle.date4j.DateTime;

import java.util.List;

/**
 * This interface declares all required methods for working with Pushcard backend.
 */
public interface PushcardApi {
    /**
     * Parameter names do not always match their types or roles, so go by the type. For example,
     * checkDate takes a DateTime named userToken, and scheduleNotification takes a DateTime named
     * category.
     */
    public abstract Result<List<Category2>> getCardTypes();

    /**
     * Takes raw coordinates, while fetchItemsNear and fetchEntriesNear take an android Location.
     */
    public abstract Result<List<String>> findNearby(double latitude, double longitude);

    public abstract Result<Boolean> checkLimits(int beacon, int counter);

    /**
     * page and categoryKey are passed separately, so paging is chosen by the caller.
     */
    public abstract Result<List<Company>> fetchItems(int page, final String categoryKey);

    public abstract Result<List<Company>> fetchItemsNear(int radius, String query, Location location);

    public abstract Result<List<Discount>> fetchEntriesByText(int jid, String query, String user_token);

    public abstract Result<List<LocationWithPromo>> fetchEntriesNear(int jid, String query, String user_token, Location location);

    public abstract Result<Boolean> saveProfile(Catalog form);

    public abstract Result<Boolean> checkDate(DateTime userToken);

    public abstract Result<Boolean> validate(String categoryKey);

    public abstract Result<List<Company>> fetchItemsByKey(final String filter, int beacon, String akey);

    public abstract Result<String> requestToken(String key, String user_token);

    public abstract Result<Boolean> scheduleNotification(String jid, String query, DateTime category, String akey);

    /**
     * categoryKey is an int here but a String in fetchItems, validate and disableItem.
     */
    public abstract Result<Boolean> submitRecord(String key, String notificationTime, String qq, int categoryKey);

    public abstract Result<Boolean> sendRegistration(String query, String session, String receiver, String key, String public_key);

    public abstract Result<Boolean> submitForm(String language, String exchange, String state, String last_name, String session, String notificationTime, String taste, String id, String photo);

    public abstract Result<Filter> createSession(String categoryKey, String password, List<String> photo);

    public abstract Result<List<Category>> syncEntities(List<Category> photo);

    /**
     * The only method that returns nothing, so callers get no Result to check.
     */
    public abstract void setFlag(String language, boolean ascending);

    public abstract Result<Catalog> getProfile();

    public abstract Result<Boolean> deleteItem(String query);

    public abstract Result<Boolean> updateItem(String session, String receiver);

    public abstract Result<ComputeResult> createOrder(List<BeaconInfo> beaconLogs);

    public abstract Result<Integer> getCount();

    public abstract Result<CompanyDetail> getDetails(String user_token);

    public abstract Result<List<Promo>> findRecords(String query, final String user_token);

    public abstract Result<Profile> getSettings();

    public abstract Result<Boolean> removeItem(String query);

    public abstract Result<Settings2> getStatus();

    public abstract Result<Boolean> activateItem(String beacon);

    public abstract Result<Filter> getSession();

    public abstract Result<Boolean> cancelItem(String user_token);

    public abstract Result<FullDiscount> getAccount(String user_token);

    public abstract Result<Boolean> confirmItem(String beacon);

    public abstract Result<Boolean> enableItem(String user_token);

    public abstract Result<List<Promo>> listRecords(String id);

    public abstract Result<Company2> getItemInfo(String user_token);

    public abstract Result<Boolean> disableItem(String categoryKey);

    public abstract Result<Boolean> hideItem(String user_token);

    public abstract Result<String> getLabel(String user_token);
}
