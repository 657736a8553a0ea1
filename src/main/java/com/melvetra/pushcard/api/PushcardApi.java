/*
 * Declares the client-side calls to the backend. Every call returns a Result wrapping its payload,
 * except setFavoriteNotify, which returns nothing. List calls are paged by a limit plus the id of
 * the last item already held, so a caller passes the final id of one page to get the next.
 * Location queries take an Android Location. Registration is split into one call per field (name,
 * birth date, phone, code, gender), while saveProfile sends name, surname, birth date and gender
 * together.
 */
package com.melvetra.pushcard.api;

import android.location.Location;

import com.melvetra.pushcard.entities.BeaconInfo;
import com.melvetra.pushcard.entities.Catalog;
import com.melvetra.pushcard.entities.Category;
import com.melvetra.pushcard.entities.CardType;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.CompanyWithPromo;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.ComputeResult;
import com.melvetra.pushcard.entities.Discount;
import com.melvetra.pushcard.entities.Subscription;
import com.melvetra.pushcard.entities.FullDiscount;
import com.melvetra.pushcard.entities.LocationWithPromo;
import com.melvetra.pushcard.entities.Profile;
import com.melvetra.pushcard.entities.Promo;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.entities.NoticeSettings;

import hirondelle.date4j.DateTime;

import java.util.List;

/**
 * This interface declares all required methods for working with Pushcard backend.
 */
public interface PushcardApi {
    public abstract Result<List<CardType>> getCardTypes();

    /**
     * Takes raw coordinates, while getCompaniesNear and getPromosNear take an android Location.
     */
    public abstract Result<List<String>> getBeaconIdsNear(double latitude, double longitude);

    public abstract Result<Boolean> saveSettings(int discountNotify, int counter);

    /**
     * lastId is the id of the last company from the previous page; getCompaniesNear and
     * searchCompanies page the same way.
     */
    public abstract Result<List<Company>> getFavorites(int limit, String lastId);

    public abstract Result<List<Company>> getCompaniesNear(int limit, String lastId, Location location);

    public abstract Result<List<Discount>> getDiscounts(int limit, String lastId, String filter);

    /**
     * Here type comes between limit and lastId, while getCompaniesNear has lastId right after
     * limit, so the argument order differs between the two nearby queries.
     */
    public abstract Result<List<LocationWithPromo>> getPromosNear(int limit, String type, String lastId, Location location);

    public abstract Result<Boolean> saveInterests(Catalog form);

    public abstract Result<Boolean> registerBirthDate(DateTime birthDate);

    public abstract Result<Boolean> addFavorite(String companyId);

    public abstract Result<List<Company>> searchCompanies(String query, int limit, String lastId);

    /**
     * The only call that takes a platform and a device id; the token comes back as a String in the
     * Result.
     */
    public abstract Result<String> requestToken(String platform, String deviceId);

    public abstract Result<Boolean> saveProfile(String name, String surname, DateTime birthDate, String gender);

    public abstract Result<Boolean> sendFeedback(String text, String contact, String source, int rating);

    /**
     * Short form of sendComplaint, without the sender's personal details.
     */
    public abstract Result<Boolean> sendComplaint(String title, String address, String problem, String comment, String barcode);

    /**
     * Adds name, phone, birth and gender to the short form; birth is a String here, not the
     * DateTime taken by registerBirthDate and saveProfile.
     */
    public abstract Result<Boolean> sendComplaint(String title, String address, String problem, String comment, String barcode, String name, String phone, String birth, String gender);

    public abstract Result<Subscription> setSubscription(String type, String expire, List<String> companyIds);

    /**
     * Takes a list of categories as input and returns a list of categories inside the Result.
     */
    public abstract Result<List<Category>> getCategories(List<Category> categories);

    /**
     * Returns void, so the caller gets no Result saying whether the change was accepted.
     */
    public abstract void setFavoriteNotify(String companyId, boolean vip);

    public abstract Result<Catalog> getInterests();

    public abstract Result<Boolean> removeFavorite(String companyId);

    public abstract Result<Boolean> registerName(String name, String surname);

    public abstract Result<ComputeResult> computeBeacons(List<BeaconInfo> beacons);

    public abstract Result<Integer> getFavoriteCount();

    public abstract Result<CompanyDetail> getCompany(String companyId);

    /**
     * Unlike getCompanyPromos, this one pages: lastPromoId is the last promo the caller already
     * holds.
     */
    public abstract Result<List<Promo>> getMoreCompanyPromos(String companyId, String lastPromoId);

    public abstract Result<Profile> getProfile();

    public abstract Result<Boolean> registerPhone(String phone);

    public abstract Result<NoticeSettings> getSettings();

    public abstract Result<Boolean> registerCode(String code);

    public abstract Result<Subscription> getSubscription();

    public abstract Result<Boolean> registerGender(String gender);

    public abstract Result<FullDiscount> getDiscount(String companyId);

    /**
     * applyDiscount and releaseDiscount both identify the discount by a code string, not by the
     * company id that getDiscount takes.
     */
    public abstract Result<Boolean> applyDiscount(String code);

    public abstract Result<Boolean> releaseDiscount(String code);

    public abstract Result<List<Promo>> getCompanyPromos(String companyId);

    public abstract Result<CompanyWithPromo> getPromo(String promoId);

    public abstract Result<Boolean> changePhone(String phone);

    /**
     * Pairs with changePhone the same way registerCode pairs with registerPhone: one call sends
     * the number, another sends a code.
     */
    public abstract Result<Boolean> confirmPhone(String code);

    public abstract Result<String> getLabel(String name);
}
