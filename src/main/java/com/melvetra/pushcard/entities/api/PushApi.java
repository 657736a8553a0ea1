/*
 * Declares the parsers that turn raw JSON response bodies from the backend into Result values,
 * each holding either a parsed payload or an error code. Every method takes the body text;
 * getNearbyPositions also takes the device location so that each company can carry its distance
 * from it.
 */
package com.melvetra.pushcard.entities.api;

import android.location.Location;

import com.melvetra.pushcard.entities.Category;
import com.melvetra.pushcard.entities.Catalog;
import com.melvetra.pushcard.entities.CardType;
import com.melvetra.pushcard.entities.Company;
import com.melvetra.pushcard.entities.CompanyWithPromo;
import com.melvetra.pushcard.entities.CompanyDetail;
import com.melvetra.pushcard.entities.FullDiscount;
import com.melvetra.pushcard.entities.LocationWithPromo;
import com.melvetra.pushcard.entities.Profile;
import com.melvetra.pushcard.entities.Promo;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.entities.NoticeSettings;

import java.util.List;

public interface PushApi {
    Result<String> getToken(String body);
    Result<Catalog> getInterests(String body);
    Result<List<Category>> getCategories(String body);
    Result<List<CardType>> getCardTypes(String body);
    Result<List<Company>> getPositions(String body);
    /**
     * The location may be null, in which case no distances are computed; the implementation's
     * getPositions passes null.
     */
    Result<List<Company>> getNearbyPositions(String body, Location location);
    Result<CompanyDetail> getPlace(String body);
    Result<Integer> getTotalCount(String body);
    Result<FullDiscount> getDetail(String body);
    /**
     * Reports whether the body carries no error list.
     */
    Result<Boolean> isSuccess(String body);
    Result<Boolean> isTelUsed(String body);
    Result<List<Promo>> getPromos(String body);
    Result<List<Promo>> getPromoItems(String body);

    Result<CompanyWithPromo> getPlaceDetail(String body);
    Result<List<LocationWithPromo>> getPlaces(String body);

    Result<List<String>> getBeaconIds(String body);

    Result<Profile> getProfile(String body);
    Result<NoticeSettings> getSettings(String body);
    Result<String> getUrl(String body);
}
