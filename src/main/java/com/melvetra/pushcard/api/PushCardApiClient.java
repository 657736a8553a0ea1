/*
 * Implements the app's backend calls over HttpURLConnection. Each public method packs its
 * arguments into a JSON object with params, then hands the path and a parser to call, which
 * returns a Result. call runs post, which sends the request, reads the whole body and logs every
 * exchange to the debug hub. call then maps timeouts, other I/O failures and unparseable bodies to
 * fixed error codes. Most answers are read by the injected PushApi parser, while a few object
 * answers go through checked, which looks for an "err" array first; findNearest chains three such
 * calls to pick the closest enabled promo or discount.
 */
package com.melvetra.pushcard.api;

import android.content.Context;
import android.location.Location;

import com.melvetra.pushcard.debug.DebugInfoHub;
import com.melvetra.pushcard.demo.R;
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
import com.melvetra.pushcard.entities.NearestObjectInfo;
import com.melvetra.pushcard.entities.Profile;
import com.melvetra.pushcard.entities.Promo;
import com.melvetra.pushcard.entities.Request;
import com.melvetra.pushcard.entities.Result;
import com.melvetra.pushcard.entities.NoticeSettings;
import com.melvetra.pushcard.entities.api.PushApi;
import com.melvetra.pushcard.location.LocationService;
import com.melvetra.pushcard.utils.CommonUtils;
import com.melvetra.pushcard.utils.DistanceUtils;

import hirondelle.date4j.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend client: every call is a JSON POST to the base URL (a string resource) with the
 * stored token in the "token" header. Answers are turned into Results by PushApi; a failed
 * connection gives NETWORK_UNAVAILABLE and a timeout LOW_CONNECTION.
 */
public class PushCardApiClient implements PushcardApi {

    /**
     * Error codes placed in Result.error; the first two also stand in for the answer text in the
     * debug log when post fails.
     */
    private static final String NETWORK_UNAVAILABLE = "NETWORK_UNAVAILABLE";
    private static final String LOW_CONNECTION = "LOW_CONNECTION";
    private static final String PARSER_EXCEPTION = "PARSER_EXCEPTION";
    /**
     * Used for both the connect and the read timeout, in milliseconds, so each allows 30 seconds.
     */
    private static final int TIMEOUT = 30000;
    /** How near, in metres, a promo or discount must be to be noticed. */
    private static final double NOTICE_RADIUS = 1000;

    /**
     * Static so buildUrl works without an instance; each constructor call overwrites it with the
     * base URL from that context's resources, so it is only set once a client has been built.
     */
    private static String baseUrl;

    private final Context context;
    /**
     * Reads most answer bodies; the answers handled by checked do not use it.
     */
    private final PushApi parser;

    public PushCardApiClient(Context context, PushApi parser) {
        this.context = context;
        this.parser = parser;
        baseUrl = context.getString(R.string.api_base_url);
    }

    /**
     * Plain concatenation, so the path carries its own leading slash, as the "/v2/" prefix in post
     * does.
     */
    public static String buildUrl(String path) {
        return baseUrl + path;
    }

    /** Turns an answer body into a Result. */
    private interface Parser<T> {
        Result<T> parse(String body) throws JSONException;
    }

    /** The nearest promo or discount that findNearest found. */
    public static class Nearest {
        public final NearestObjectInfo value;

        Nearest(NearestObjectInfo value) {
            this.value = value;
        }
    }

    /**
     * Network and parse trouble never escape: exactly one error code is set and result stays null.
     * SocketTimeoutException must be caught before IOException because it is a subclass; in the
     * other order every timeout would be reported as NETWORK_UNAVAILABLE. Exceptions other than
     * JSONException thrown by the parser still propagate.
     */
    private <T> Result<T> call(String path, JSONObject params, Parser<T> answerParser) {
        Result<T> result = new Result<>();
        String body;
        try {
            body = post(path, params);
        } catch (SocketTimeoutException e) {
            result.error = LOW_CONNECTION;
            return result;
        } catch (IOException e) {
            result.error = NETWORK_UNAVAILABLE;
            return result;
        }
        try {
            return answerParser.parse(body);
        } catch (JSONException e) {
            result.error = PARSER_EXCEPTION;
            return result;
        }
    }

    /**
     * Blocking POST of the params as UTF-8 JSON to the base URL plus "/v2/" plus path; for
     * example, "favorite/add" goes to the base URL followed by "/v2/favorite/add". It returns the
     * full body as a string for success and error statuses alike.
     */
    private String post(String path, JSONObject params) throws IOException {
        String request = params.toString();
        String answer = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(buildUrl("/v2/" + path)).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                String token = CommonUtils.getToken(context);
                // The header is added only when a token is stored, so calls made before that go
                // out without it.
                if (token != null) {
                    connection.addRequestProperty("token", token);
                }
                connection.addRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(request.getBytes("UTF-8"));
                out.close();
                // Statuses of 400 and above are read from the error stream, so a server error body
                // still reaches the parser, where checked can pick out its "err" array.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; each read fills
                // at most 8 KB of the buffer.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                answer = bytes.toString("UTF-8");
                return answer;
            } finally {
                // Runs on success and failure alike, before the outer catch and finally.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Records the error code as the logged answer, then rethrows so call can map the same
            // exception to its Result.
            answer = e instanceof SocketTimeoutException ? LOW_CONNECTION : NETWORK_UNAVAILABLE;
            throw e;
        } finally {
            // Runs for every request, failed ones included, so the debug hub sees each path,
            // request body, and answer or error code.
            DebugInfoHub.getInstance().addServerEvent(new Request(path, request, answer));
        }
    }

    /**
     * Takes alternating keys and values, so the array length must be even: params("id", "42",
     * "vip", true) gives {"id":"42","vip":true}. A null value is stored as JSONObject.NULL so the
     * key is sent as JSON null; put with a plain null would remove the key instead. JSONException,
     * which org.json raises for example on NaN or infinite numbers, is rethrown unchecked.
     */
    private static JSONObject params(Object... keysAndValues) {
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                params.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return params;
    }

    private static Object location(Location location) {
        // A null location stays null, which params then sends as JSON null; otherwise the location
        // becomes a nested object with "lat" and "lon".
        return location == null ? null : params("lat", location.getLatitude(), "lon", location.getLongitude());
    }

    /** An answer that is an object of its own, checked for "err" first. */
    private static <T> Result<T> checked(String body, ObjectParser<T> objectParser) throws JSONException {
        Result<T> result = new Result<>();
        JSONObject json = new JSONObject(body);
        // An "err" array wins: its first entry becomes the error and the body is not parsed
        // further. A body that is exactly "{}" leaves both result and error null, while any other
        // text, even "{ }", goes to objectParser.
        JSONArray errors = json.optJSONArray("err");
        if (errors != null) {
            result.error = errors.getString(0);
        } else if (!"{}".equals(body)) {
            result.result = objectParser.parse(json);
        }
        return result;
    }

    /**
     * Builds one value from the already parsed answer object; entity constructors such as
     * Subscription::new fit this shape.
     */
    private interface ObjectParser<T> {
        T parse(JSONObject json) throws JSONException;
    }

    @Override
    public Result<String> requestToken(String platform, String deviceId) {
        return call("token/get", params("platform", platform, "device_id", deviceId), parser::getToken);
    }

    @Override
    public Result<String> getLabel(String name) {
        return call("label/get", params("name", name), parser::getUrl);
    }

    @Override
    public Result<Integer> getFavoriteCount() {
        return call("favorite/count", params(), parser::getTotalCount);
    }

    @Override
    public Result<List<Category>> getCategories(List<Category> categories) {
        // A null list sends "ids" as JSON null, while an empty list sends an empty array, so the
        // two stay distinct in the request.
        JSONArray ids = null;
        if (categories != null) {
            ids = new JSONArray();
            for (Category category : categories) {
                ids.put(category.id);
            }
        }
        return call("category/list", params("ids", ids), parser::getCategories);
    }

    @Override
    public Result<List<CardType>> getCardTypes() {
        return call("filter/list", params(), parser::getCardTypes);
    }

    @Override
    public Result<Catalog> getInterests() {
        return call("subscription/get", params(), parser::getInterests);
    }

    @Override
    public Result<Boolean> saveInterests(Catalog form) {
        // Only the ids of the chosen categories and card types are sent, as two arrays.
        JSONArray categories = new JSONArray();
        for (Category category : form.getCategories()) {
            categories.put(category.id);
        }
        JSONArray filters = new JSONArray();
        for (CardType cardType : form.getCardTypes()) {
            filters.put(cardType.id);
        }
        return call("subscription/set", params("categories", categories, "filters", filters), parser::isSuccess);
    }

    @Override
    public Result<Subscription> getSubscription() {
        // Read with checked, so an "err" array becomes the error and an empty object leaves no
        // subscription.
        return call("vip/get", params(), body -> checked(body, Subscription::new));
    }

    @Override
    public Result<Subscription> setSubscription(String type, String expire, List<String> posIds) {
        // A null posIds is sent as JSON null, not as an empty array.
        return call("vip/set", params("type", type, "expire", expire, "pos", posIds == null ? null : new JSONArray(posIds)),
                body -> checked(body, Subscription::new));
    }

    @Override
    public Result<List<Company>> getCompaniesNear(int limit, String lastId, final Location location) {
        // The location is also passed to the parser along with the body; a null location sends
        // "geo" as JSON null.
        return call("pos/list", params("limit", limit, "last_id", lastId, "geo", location(location)),
                body -> parser.getNearbyPositions(body, location));
    }

    @Override
    public Result<List<Company>> getFavorites(int limit, String lastId) {
        return call("favorite/list", params("limit", limit, "last_id", lastId), parser::getPositions);
    }

    @Override
    public Result<List<Company>> searchCompanies(String query, int limit, String lastId) {
        return call("pos/search", params("query", query, "limit", limit, "last_id", lastId), parser::getPositions);
    }

    @Override
    public Result<Boolean> addFavorite(String companyId) {
        return call("favorite/add", params("id", companyId), parser::isSuccess);
    }

    @Override
    public Result<Boolean> removeFavorite(String companyId) {
        return call("favorite/remove", params("id", companyId), parser::isSuccess);
    }

    @Override
    public Result<CompanyDetail> getCompany(String companyId) {
        return call("pos/get", params("id", companyId), parser::getPlace);
    }

    @Override
    public void setFavoriteNotify(String companyId, boolean vip) {
        // The answer is parsed, but the Result is not returned to the caller.
        call("favorite/notify", params("id", companyId, "vip", vip), parser::isSuccess);
    }

    /**
     * The rows are companies with their discounts; each row's discount knows its company.
     */
    @Override
    public Result<List<Discount>> getDiscounts(int limit, String lastId, String filter) {
        // The answer comes back as companies with their discounts and is reshaped into discount
        // rows below.
        Result<List<Company>> companies = call("discount/list", params("limit", limit, "last_id", lastId, "filter", filter), parser::getPositions);
        Result<List<Discount>> result = new Result<>();
        // The error is copied whether or not the call worked; the list is built only on success.
        result.error = companies.error;
        if (companies.isSuccess()) {
            result.result = new ArrayList<>();
            for (Company company : companies.result) {
                // A company without a discount still gets a row with an empty Discount, so the row
                // count equals the company count; for example, 20 companies give 20 rows.
                Discount discount = company.discount != null ? company.discount : new Discount();
                // Sets the back-reference on the company's own discount object, so that object now
                // points at its company.
                discount.company = company;
                result.result.add(discount);
            }
        }
        return result;
    }

    @Override
    public Result<FullDiscount> getDiscount(String companyId) {
        return call("discount/get", params("id", companyId), parser::getDetail);
    }

    @Override
    public Result<Boolean> applyDiscount(String code) {
        return call("discount/apply", params("code", code), parser::isSuccess);
    }

    @Override
    public Result<Boolean> releaseDiscount(String code) {
        return call("discount/release", params("code", code), parser::isSuccess);
    }

    @Override
    public Result<List<String>> getBeaconIdsNear(double latitude, double longitude) {
        return call("beacon/list", params("lat", latitude, "lon", longitude), parser::getBeaconIds);
    }

    @Override
    public Result<ComputeResult> computeBeacons(List<BeaconInfo> beaconLogs) {
        JSONArray beacons = new JSONArray();
        for (BeaconInfo beacon : beaconLogs) {
            // Each beacon becomes an object with its uuid, major, minor and distance, in list
            // order.
            beacons.put(params("uuid", beacon.uuid, "major", beacon.major, "minor", beacon.minor, "distance", beacon.distance));
        }
        return call("beacon/compute", params("beacons", beacons), body -> checked(body, ComputeResult::new));
    }

    @Override
    public Result<List<Promo>> getCompanyPromos(String companyId) {
        return call("promo/list", params("pos_id", companyId), parser::getPromos);
    }

    /**
     * Answers the company's promos from the first one through the page after lastPromoId.
     */
    @Override
    public Result<List<Promo>> getMoreCompanyPromos(String companyId, String lastPromoId) {
        // Same path as getCompanyPromos with "last_id" added, and read by a different parser
        // method.
        return call("promo/list", params("pos_id", companyId, "last_id", lastPromoId), parser::getPromoItems);
    }

    @Override
    public Result<List<LocationWithPromo>> getPromosNear(int limit, String type, String lastId, Location location) {
        return call("promo/nearby", params("limit", limit, "type", type, "last_id", lastId, "geo", location(location)), parser::getPlaces);
    }

    @Override
    public Result<CompanyWithPromo> getPromo(String promoId) {
        return call("promo/get", params("id", promoId), parser::getPlaceDetail);
    }

    @Override
    public Result<Profile> getProfile() {
        return call("profile/get", params(), parser::getProfile);
    }

    @Override
    public Result<Boolean> saveProfile(String name, String surname, DateTime birthDate, String gender) {
        // A null birth date sends "birth" as JSON null; otherwise date4j's "YYYY-MM-DD" pattern
        // gives, for example, "1990-05-07".
        return call("profile/set", params("name", name, "surname", surname,
                "birth", birthDate == null ? null : birthDate.format("YYYY-MM-DD"), "gender", gender), parser::isSuccess);
    }

    @Override
    public Result<Boolean> changePhone(String phone) {
        return call("profile/phone", params("tel", phone), parser::isSuccess);
    }

    @Override
    public Result<Boolean> confirmPhone(String code) {
        return call("profile/code", params("code", code), parser::isSuccess);
    }

    @Override
    public Result<NoticeSettings> getSettings() {
        return call("settings/get", params(), parser::getSettings);
    }

    @Override
    public Result<Boolean> saveSettings(int discountNotify, int counter) {
        return call("settings/set", params("discount_notify", discountNotify, "counter", counter), parser::isSuccess);
    }

    /**
     * The result is true when the number is already used by another account.
     */
    @Override
    public Result<Boolean> registerPhone(String phone) {
        return call("register/phone", params("tel", phone), parser::isTelUsed);
    }

    @Override
    public Result<Boolean> registerCode(String code) {
        return call("register/code", params("code", code), parser::isSuccess);
    }

    @Override
    public Result<Boolean> registerGender(String gender) {
        return call("register/gender", params("gender", gender), parser::isSuccess);
    }

    @Override
    public Result<Boolean> registerBirthDate(DateTime birthDate) {
        // Unlike saveProfile, there is no null check here, so birthDate must not be null.
        return call("register/birth", params("birth", birthDate.format("YYYY-MM-DD")), parser::isSuccess);
    }

    @Override
    public Result<Boolean> registerName(String name, String surname) {
        return call("register/name", params("name", name, "surname", surname), parser::isSuccess);
    }

    @Override
    public Result<Boolean> sendComplaint(String title, String address, String problem, String comment, String barcode) {
        return call("feedback/complaint", params("title", title, "addr", address, "problem", problem,
                "comment", comment, "barcode", barcode), parser::isSuccess);
    }

    @Override
    public Result<Boolean> sendComplaint(String title, String address, String problem, String comment, String barcode,
                                      String name, String phone, String birth, String gender) {
        // Same path as the short form, with the sender's name, phone, birth and gender added;
        // birth is passed through as given.
        return call("feedback/complaint", params("title", title, "addr", address, "problem", problem,
                "comment", comment, "barcode", barcode, "name", name, "tel", phone, "birth", birth, "gender", gender), parser::isSuccess);
    }

    @Override
    public Result<Boolean> sendFeedback(String text, String contact, String source, int rating) {
        return call("feedback/send", params("text", text, "contact", contact, "source", source, "rating", rating), parser::isSuccess);
    }

    /**
     * The nearest promo or discount within NOTICE_RADIUS of the point that the filter lets through,
     * with its distance in metres; an empty info when there is none or a call fails.
     */
    public Nearest findNearest(double latitude, double longitude, LocationService.OfferFilter filter) {
        // A Location needs a provider name; only the coordinates set here are used.
        Location here = new Location("nearest");
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        String promoId = null;
        String companyId = null;
        // The radius serves as the starting bound, so only objects strictly nearer than 1000 m can
        // win.
        double best = NOTICE_RADIUS;

        // Asks for up to 20 personal promo places around the point, starting from the first page.
        Result<List<LocationWithPromo>> places = getPromosNear(20, "personal", null, here);
        if (places.isSuccess()) {
            for (LocationWithPromo place : places.result) {
                if (place.geoPoint == null) {
                    continue;
                }
                double distance = DistanceUtils.distanceTo(here, place.geoPoint);
                // All promos of a place share its distance; because the comparison is strict, the
                // first enabled promo at that distance is kept and later ones at the same distance
                // are not.
                for (Promo promo : place.getPromo().getList()) {
                    if (distance < best && filter.isPromoEnabled(promo.id)) {
                        best = distance;
                        promoId = promo.id;
                    }
                }
            }
        }
        // Discounts start from the bound left by the promos, so a company wins only if it is
        // strictly nearer than the best promo, and a tie keeps the promo. For example, a promo at
        // 600 m and a discounted company at 450 m leave best at 450 and pick the company; at 700 m
        // the company would lose.
        Result<List<Company>> companies = getCompaniesNear(20, null, here);
        if (companies.isSuccess()) {
            for (Company company : companies.result) {
                double distance = DistanceUtils.distanceTo(here, company.geoPoint);
                if (company.geoPoint != null && company.discount != null && distance < best && filter.isDiscountEnabled(company.companyId)) {
                    best = distance;
                    // Clears the promo so that the detail step below fetches the discount instead.
                    promoId = null;
                    companyId = company.companyId;
                }
            }
        }

        // At most one of the two ids is set here; its detail is fetched separately and its
        // distance is overwritten with the one measured above.
        if (promoId != null) {
            Result<CompanyWithPromo> promo = getPromo(promoId);
            if (promo.isSuccess()) {
                promo.result.distance = best;
                return new Nearest(new NearestObjectInfo(NearestObjectInfo.ObjectType.PROMO, promo.result));
            }
        } else if (companyId != null) {
            Result<FullDiscount> discount = getDiscount(companyId);
            if (discount.isSuccess() && discount.result != null) {
                discount.result.pos.distance = best;
                return new Nearest(new NearestObjectInfo(NearestObjectInfo.ObjectType.DISCOUNT, discount.result));
            }
        }
        // Reached when nothing qualified, or when the detail call failed or returned no discount.
        return new Nearest(new NearestObjectInfo());
    }
}
