/*
 * Requests arrive on the HttpServer's threads at handle, which holds this instance's lock while it
 * reads the body and routes the request, and turns a thrown Fail or JSONException into an
 * {"err":[code]} body that still goes out with status 200. For /v2/ paths, call resolves the
 * "token" header to an Account in sessions (config/get and token/get need none) and switches on
 * the path to helpers that read the seed's companies, promos, beacons, categories and filters, and
 * build each answer with obj. The public test hooks are synchronized on the same instance, so they
 * never interleave with a request. The VIP discount level is computed from now(), which
 * advanceClock shifts, measured against each favourite's stored time. start keeps at most one
 * server in the static field running, under the class lock.
 */
package com.melvetra.pushcard.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend: a small HTTP server on localhost that answers the client's JSON
 * POSTs to /v2/<path> from the seed file stubs/server/data.json and keeps each user's state in
 * memory (favourites, profile and registration, interests, subscription, settings, received
 * discounts). It also serves the terms page and placeholder images. The SMS codes it "sends" are
 * random and go to its log; tests read them with lastSmsCode.
 */
public final class PushCardServer {

    /**
     * Resolved against the working directory, so the process must start in the folder that holds
     * stubs/server.
     */
    private static final String DIR = "stubs/server";
    /**
     * Promos per page for promo/list after a last_id, and the size of each company's preview list
     * in promo/nearby.
     */
    private static final int PROMO_PAGE = 5;
    /**
     * Applied after normalTel strips spaces, brackets and hyphens: ten digits with an optional +7,
     * 7 or 8 before them; "8 (912) 345-67-89" becomes "89123456789" and group 1 is "9123456789".
     */
    private static final Pattern TEL = Pattern.compile("(?:\\+7|7|8)?(\\d{10})");
    /**
     * Checked by the feedback paths only when the contact contains "@": one "@", no whitespace,
     * and a dot inside the part after it.
     */
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /**
     * The server start made last; stop clears it only when it still points to the server being
     * stopped.
     */
    private static PushCardServer running;

    private final HttpServer http;
    private final String base;
    private final JSONObject seed;
    /**
     * Milliseconds from config.discount.interval.get-vip that a company must stay a favourite
     * before its VIP level applies.
     */
    private final long vipPeriod;
    /**
     * Insertion order is seed order, which is the order pos/list uses without geo, and the order
     * search and byCode scan in.
     */
    private final Map<String, JSONObject> companies = new LinkedHashMap<>();
    /**
     * Company id to its promos in seed order; dropPromos empties the lists but keeps every key, so
     * promoNearby always finds a list for a known company.
     */
    private final Map<String, List<JSONObject>> promos = new HashMap<>();
    /**
     * Promo id to promo; promo/get reads only this map, so a promo gone from here answers
     * UNKNOWN_PROMO.
     */
    private final Map<String, JSONObject> promoById = new HashMap<>();
    /**
     * Promo id to owning company id, used by promo and promo/get to attach the company.
     */
    private final Map<String, String> promoCompany = new HashMap<>();
    /**
     * Logo and photo ids that the image route answers for; addCopies adds none, but copies keep
     * the seed's logo and photo ids, which are here already.
     */
    private final Set<String> logos = new HashSet<>();
    private final Set<String> photos = new HashSet<>();
    /**
     * One PNG each, sent for every known logo id and every known photo id.
     */
    private final byte[] logoPng;
    private final byte[] photoPng;
    /**
     * Token to Account; after register/code signs a token in to a used number, two tokens map to
     * the same Account object.
     */
    private final Map<String, Account> sessions = new HashMap<>();
    /**
     * Normalised number to the last code sent to it; each new send overwrites the old code.
     */
    private final Map<String, String> sms = new HashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Random random = new Random();
    /**
     * Added to the system time by now(); only advanceClock changes it.
     */
    private long clockShift;
    /**
     * Makes stop run its shutdown once.
     */
    private boolean stopped;

    /** One user's state. A token that signs in with a used phone number shares that user's. */
    private static class Account {
        /**
         * A zero-padded random six-digit string from token/get; each discount code is the company
         * id, "-" and this key.
         */
        final String key;
        /**
         * Company id to the now() time it was first added; putIfAbsent keeps that time, so adding
         * again does not restart the VIP countdown.
         */
        final Map<String, Long> favorites = new LinkedHashMap<>();
        /**
         * Per company, the "vip" flag favorite/notify sent, false when the request left it out.
         */
        final Map<String, Boolean> notify = new HashMap<>();
        // company id -> released, oldest first
        final Map<String, Boolean> received = new LinkedHashMap<>();
        /**
         * Category and filter ids chosen through subscription/set, held in seed order because pick
         * walks the seed list.
         */
        final Set<String> categories = new LinkedHashSet<>();
        final Set<String> filters = new LinkedHashSet<>();
        /**
         * Companies named by vip/set calls; each call adds to them and none removes.
         */
        final Set<String> activated = new LinkedHashSet<>();
        String plan = "none";
        String expire = "";
        /**
         * Set only by register/name; discount requires it for the VIP level.
         */
        boolean registered;
        /**
         * tel is the confirmed number; pendingTel is the number whose code is awaited and is
         * cleared by checkCode.
         */
        String name, surname, birth, gender, tel, pendingTel;
        /**
         * settings/get reports discountNotify, 1 until settings/set changes it; counter is stored
         * by settings/set.
         */
        int discountNotify = 1;
        int counter;

        Account(String key) {
            this.key = key;
        }
    }

    /** An error answer {"err":[code]}. */
    private static class Fail extends RuntimeException {
        Fail(String code) {
            // The message is the error code handle puts into the answer; suppression and stack
            // capture are both turned off, as the trace is never used.
            super(code, null, false, false);
        }
    }

    private PushCardServer(int port) throws IOException, JSONException {
        // Any missing seed key throws JSONException here, which start wraps in
        // IllegalStateException.
        seed = new JSONObject(Files.readString(Path.of(DIR, "data.json")));
        // For example a get-vip of "21d" gives 21 × 86400000 = 1814400000 ms.
        vipPeriod = parseDuration(seed.getJSONObject("config").getJSONObject("discount")
                .getJSONObject("interval").getString("get-vip"));
        JSONArray list = seed.getJSONArray("companies");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            String id = c.getString("id");
            companies.put(id, c);
            logos.add(c.getString("logo"));
            // Photos are optional for companies and promos; addAll skips a null array.
            addAll(photos, c.optJSONArray("photos"));
            List<JSONObject> own = new ArrayList<>();
            JSONArray ps = c.getJSONArray("promos");
            for (int j = 0; j < ps.length(); j++) {
                JSONObject p = ps.getJSONObject(j);
                own.add(p);
                promoById.put(p.getString("id"), p);
                promoCompany.put(p.getString("id"), id);
                addAll(photos, p.optJSONArray("photos"));
            }
            promos.put(id, own);
        }
        logoPng = Files.readAllBytes(Path.of(DIR, "images", "logo.png"));
        photoPng = Files.readAllBytes(Path.of(DIR, "images", "photo.png"));
        // A backlog of 0 lets HttpServer use the system default; with port 0 the system picks a
        // free port.
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
        // Read from the bound address, so base carries the real port even when port 0 was asked
        // for; base is the prefix of every URL the server hands out.
        base = "http://localhost:" + http.getAddress().getPort();
    }

    /** Reads the seed and serves on localhost:port; a server this class started before is stopped first. */
    public static PushCardServer start(int port) {
        // The class lock orders start against stop, so two starts cannot both think no server is
        // running.
        synchronized (PushCardServer.class) {
            if (running != null) {
                // Stopping the earlier server frees its port before this one binds, which matters
                // when both use the same port.
                running.stop();
            }
            try {
                running = new PushCardServer(port);
            } catch (IOException | JSONException e) {
                // A busy port arrives here as an IOException.
                throw new IllegalStateException("PushCardServer: cannot start on port " + port, e);
            }
            log("listening on " + running.base);
            return running;
        }
    }

    /** Stops at once; safe to call more than once. */
    public void stop() {
        synchronized (PushCardServer.class) {
            if (!stopped) {
                stopped = true;
                // A delay of 0 closes the listener at once without waiting for open exchanges to
                // finish.
                http.stop(0);
                log("stopped");
            }
            if (running == this) {
                running = null;
            }
        }
    }

    /** The last SMS code sent to this number (as the app sends it, or its 10 digits), or null. */
    public synchronized String lastSmsCode(String tel) {
        // Normalised like tel(), so "8 912 345-67-89" and "+79123456789" find the same code; text
        // that does not normalise is looked up as given.
        String normal = normalTel(tel);
        return sms.get(normal != null ? normal : tel);
    }

    /** Moves the server's clock forward, e.g. to reach a VIP level. */
    public synchronized void advanceClock(long millis) {
        // now() reads the shift on every call, so favourites already stored count as older; for
        // example advancing by vipPeriod makes every current favourite VIP-eligible at once.
        clockShift += millis;
    }

    /** The companies whose discounts this token's user received, each with whether it was released. */
    public synchronized Map<String, Boolean> received(String token) {
        // The token must be one token/get issued, else sessions.get gives null and this throws
        // NullPointerException; the map returned is a copy.
        return new LinkedHashMap<>(sessions.get(token).received);
    }

    /** Feedback and complaints received so far, each with its "path". */
    public synchronized List<JSONObject> feedback() {
        // Only the list is copied; its JSONObjects are the ones stored, path included.
        return new ArrayList<>(feedback);
    }

    /** Adds copies of a seed company and its promos at its place: ids "<id>-1"..., titles "<title> 1"... */
    public synchronized void addCopies(String id, int count) throws JSONException {
        // id must name a company already in the map, else companies.get gives null and this
        // throws; "c1" with count 2 adds "c1-1" titled "<title> 1" and "c1-2", with promo "p1"
        // copied as "p1-1" and "p1-2".
        for (int n = 1; n <= count; n++) {
            // The toString round trip makes a deep copy, so changing a copy's fields leaves the
            // original untouched.
            JSONObject c = new JSONObject(companies.get(id).toString()).put("id", id + "-" + n)
                    .put("title", companies.get(id).getString("title") + " " + n);
            List<JSONObject> own = new ArrayList<>();
            for (JSONObject p : promos.get(id)) {
                JSONObject copy = new JSONObject(p.toString()).put("id", p.getString("id") + "-" + n);
                own.add(copy);
                promoById.put(copy.getString("id"), copy);
                promoCompany.put(copy.getString("id"), c.getString("id"));
            }
            companies.put(c.getString("id"), c);
            promos.put(c.getString("id"), own);
        }
    }

    /** Drops every promo, as a backend with none to offer. */
    public synchronized void dropPromos() {
        // promoCompany keeps its entries; afterwards promo/get answers UNKNOWN_PROMO, promo/list
        // gives an empty array, and promo/nearby lists no company.
        promos.replaceAll((id, own) -> new ArrayList<>());
        promoById.clear();
    }

    public static void main(String[] args) {
        // start returns once the listener runs, and main returns at once; the log line tells the
        // user to stop the process with Ctrl-C.
        start(8642);
        log("Ctrl-C to stop");
    }

    private static void log(String line) {
        System.out.println("PushCardServer: " + line);
    }

    /**
     * Error answers also go out with status 200; only paths no route knows get 404.
     */
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        String note = "";
        int status = 200;
        byte[] out;
        // Request handling and state changes happen under the lock; logging and writing the answer
        // are done after it is released.
        synchronized (this) {
            try {
                // Any method: ConfigManager's config/get arrives as a GET, since it writes no body.
                if (path.startsWith("/v2/")) {
                    // A blank body counts as {}; text that is not a JSON object throws
                    // JSONException and answers BAD_REQUEST.
                    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
                    // substring(4) drops "/v2/", so "/v2/pos/list" is routed as "pos/list"; a
                    // missing token header gives null.
                    out = bytes(call(path.substring(4), body, ex.getRequestHeaders().getFirst("token")).toString());
                } else if (path.equals("/labels/terms")) {
                    type = "text/html; charset=utf-8";
                    // The seed's "terms" string is placed into the body as HTML without escaping.
                    out = bytes("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Пользовательское соглашение</title>"
                            + "</head><body>" + seed.getString("terms") + "</body></html>");
                } else if (image(path) != null) {
                    type = "image/png";
                    out = image(path);
                } else {
                    status = 404;
                    type = "text/plain; charset=utf-8";
                    out = bytes("Not found");
                }
            } catch (Fail f) {
                note = " " + f.getMessage();
                out = error(f.getMessage());
            } catch (JSONException e) {
                note = " BAD_REQUEST";
                out = error("BAD_REQUEST");
            }
        }
        log(ex.getRequestMethod() + " " + path + " -> " + status + note);
        ex.getResponseHeaders().set("Content-Type", type);
        // The length given is the exact byte count of out, so the client reads a fixed-length
        // body.
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private byte[] image(String path) {
        // "/images/logo/abc.png" splits into "", "images", "logo", "abc.png", hence the check for
        // four parts.
        String[] parts = path.split("/");
        // indexOf('.') < 1 rejects a file name with no dot or one that starts with a dot.
        if (parts.length != 4 || !parts[1].equals("images") || parts[3].indexOf('.') < 1) {
            return null;
        }
        // The id is the text before the first dot; any extension is accepted and the answer is
        // always PNG bytes.
        String id = parts[3].substring(0, parts[3].indexOf('.'));
        if (parts[2].equals("logo") && logos.contains(id)) {
            return logoPng;
        }
        return parts[2].equals("photo") && photos.contains(id) ? photoPng : null;
    }

    private JSONObject call(String path, JSONObject body, String token) throws JSONException {
        // These two paths are answered before the token check, since the client calls them before
        // it holds a token.
        if (path.equals("config/get")) {
            return seed.getJSONObject("config");
        }
        if (path.equals("token/get")) {
            String platform = str(body, "platform");
            if (platform == null || platform.isBlank()) {
                throw new Fail("PLATFORM_REQUIRED");
            }
            // A random UUID without dashes: 32 hex characters.
            String newToken = UUID.randomUUID().toString().replace("-", "");
            // The key is zero-padded, so 42 becomes "000042".
            sessions.put(newToken, new Account(String.format("%06d", random.nextInt(1000000))));
            return obj("token", newToken);
        }
        // Every other path needs a token issued by token/get in this server's run.
        Account a = token == null ? null : sessions.get(token);
        if (a == null) {
            throw new Fail("BAD_TOKEN");
        }
        switch (path) {
            case "label/get":
                if (!"terms".equals(str(body, "name"))) {
                    throw new Fail("UNKNOWN_LABEL");
                }
                return obj("url", base + "/labels/terms");
            case "category/list":
                return obj("categories", seed.getJSONArray("categories"));
            case "filter/list":
                return obj("filters", seed.getJSONArray("filters"));
            case "subscription/get":
                // Both lists come back as full seed entries, in seed order.
                return obj("categories", picked("categories", a.categories), "filters", picked("filters", a.filters));
            case "subscription/set":
                // A list missing from the body leaves that subscription as it was.
                pick(body, "categories", a.categories);
                pick(body, "filters", a.filters);
                return ok();
            case "vip/get":
                return plan(a);
            case "vip/set":
                return setPlan(a, body);
            case "pos/list":
                // With a "geo" point all companies are sorted nearest first before paging; without
                // one they keep seed order.
                return obj("pos", companyArray(a, page(byDistance(body, companies.values()), body)));
            case "pos/search":
                return obj("pos", companyArray(a, page(search(str(body, "query")), body)));
            case "favorite/list":
                // Favourites come in the order they were first added.
                return obj("pos", companyArray(a, page(rows(a.favorites.keySet()), body)));
            case "favorite/count":
                return obj("statistics", obj("total", a.favorites.size()));
            case "favorite/add":
                // company() answers UNKNOWN_POS for a missing or unknown id before anything is
                // stored.
                a.favorites.putIfAbsent(company(str(body, "id")).getString("id"), now());
                return ok();
            case "favorite/remove":
                a.favorites.remove(company(str(body, "id")).getString("id"));
                return ok();
            case "favorite/notify":
                a.notify.put(company(str(body, "id")).getString("id"), body.optBoolean("vip"));
                return ok();
            case "pos/get":
                // An unknown or missing id answers an empty object, not an error.
                return companies.containsKey(str(body, "id")) ? obj("pos", detail(companies.get(str(body, "id")), a)) : ok();
            case "discount/list":
                List<String> received = new ArrayList<>(a.received.keySet());
                Collections.reverse(received);
                return obj("pos", companyArray(a, page(rows(received), body)));
            case "discount/get":
                // An unknown company, or one without a discount, answers an empty object.
                return fullDiscount(a, companies.get(str(body, "id")));
            case "discount/apply":
                // byCode accepts only codes built for this account, so another user's code answers
                // BAD_CODE.
                String applied = byCode(a, str(body, "code"));
                // Removing first moves the company to the newest end of received and resets its
                // released flag to false.
                a.received.remove(applied);
                a.received.put(applied, false);
                return ok();
            case "discount/release":
                String released = byCode(a, str(body, "code"));
                // Releasing a discount that was never applied changes nothing but still answers
                // ok.
                if (a.received.containsKey(released)) {
                    a.received.put(released, true);
                }
                return ok();
            case "beacon/list":
                // A set, so UUIDs shared by several seed beacons are listed once, in seed order.
                Set<String> uuids = new LinkedHashSet<>();
                JSONArray beacons = seed.getJSONArray("beacons");
                for (int i = 0; i < beacons.length(); i++) {
                    uuids.add(beacons.getJSONObject(i).getString("uuid"));
                }
                return obj("beacons", new JSONArray(uuids));
            case "beacon/compute":
                return compute(a, body.optJSONArray("beacons"));
            case "promo/list":
                // A missing or unknown pos_id answers UNKNOWN_POS.
                return obj("promo", promoList(a, str(body, "pos_id"), str(body, "last_id")));
            case "promo/nearby":
                return promoNearby(a, body);
            case "promo/get":
                JSONObject p = promoById.get(str(body, "id"));
                if (p == null) {
                    throw new Fail("UNKNOWN_PROMO");
                }
                // The promo's company in list form, with the full promo under "promo".
                return obj("pos", companyJson(companies.get(promoCompany.get(p.getString("id"))), a).put("promo", promo(p, a)));
            case "profile/get":
                // registered and activated both mean a confirmed number; has_steps is true while
                // the number is confirmed and register/name has not run; obj leaves out fields
                // that are still null.
                return obj("registered", a.tel != null, "activated", a.tel != null, "has_steps", a.tel != null && !a.registered,
                        "name", a.name, "surname", a.surname, "birth", a.birth, "gender", a.gender, "tel", a.tel);
            case "profile/set":
                // Name and birth are both checked before any field is set, so a request that fails
                // with EMPTY_NAME or BAD_BIRTH changes nothing.
                String newName = name(body);
                // isNull is true both when the key is absent and when it is JSON null, so birth
                // and gender keep their old values then.
                a.birth = body.isNull("birth") ? a.birth : birth(body);
                a.name = newName;
                // Unlike birth and gender, surname is set to null when the body leaves it out.
                a.surname = str(body, "surname");
                a.gender = body.isNull("gender") ? a.gender : str(body, "gender");
                return ok();
            case "profile/phone":
                String tel = tel(body);
                // The caller's own number may be sent again; a number another account owns stops
                // here before any SMS.
                if (owner(tel) != null && owner(tel) != a) {
                    throw new Fail("TEL_IS_USED");
                }
                sendSms(a, tel);
                return ok();
            case "profile/code":
                // Sets the number checkCode confirms.
                a.tel = checkCode(a, body);
                return ok();
            case "settings/get":
                return obj("discount_notify", a.discountNotify);
            case "settings/set":
                // A missing key keeps the stored value.
                a.discountNotify = body.optInt("discount_notify", a.discountNotify);
                a.counter = body.optInt("counter", a.counter);
                return ok();
            case "register/phone":
                String regTel = tel(body);
                // Unlike profile/phone, the code is sent even for a number another account owns,
                // and tel_is_used tells the client so.
                sendSms(a, regTel);
                return obj("tel_is_used", owner(regTel) != null && owner(regTel) != a);
            case "register/code":
                String confirmed = checkCode(a, body);
                // Confirming a number another account owns signs this token in to that account;
                // the account made by token/get is then no longer reached through this token.
                Account other = owner(confirmed);
                if (other != null && other != a) {
                    sessions.put(token, other);
                    log("token signed in to the user of " + confirmed);
                } else {
                    a.tel = confirmed;
                }
                return ok();
            case "register/gender":
                // steps answers TEL_REQUIRED until register/code has confirmed a number, so
                // gender, birth and name come after the phone.
                steps(a).gender = str(body, "gender");
                return ok();
            case "register/birth":
                steps(a).birth = birth(body);
                return ok();
            case "register/name":
                steps(a).name = name(body);
                a.surname = str(body, "surname");
                // Only this step marks the user registered, which the VIP level and discount/get's
                // "registered" depend on.
                a.registered = true;
                return ok();
            case "feedback/complaint":
            case "feedback/send":
                String contact = str(body, "contact");
                // A contact without "@" is taken as it is; one with "@" must match EMAIL after
                // trimming.
                if (contact != null && contact.contains("@") && !EMAIL.matcher(contact.trim()).matches()) {
                    throw new Fail("BAD_EMAIL");
                }
                // A copy of the body with "path" added, so feedback() tells complaints from other
                // feedback.
                feedback.add(new JSONObject(body.toString()).put("path", path));
                log("feedback " + path + ": " + body);
                return ok();
            default:
                throw new Fail("NOT_FOUND");
        }
    }

    // ---- companies and discounts

    private JSONObject company(String id) {
        // Unknown and missing ids both answer UNKNOWN_POS.
        JSONObject c = id == null ? null : companies.get(id);
        if (c == null) {
            throw new Fail("UNKNOWN_POS");
        }
        return c;
    }

    /**
     * Turns company ids into their seed objects in the same order.
     */
    private List<JSONObject> rows(Collection<String> ids) {
        List<JSONObject> rows = new ArrayList<>();
        for (String id : ids) {
            rows.add(companies.get(id));
        }
        return rows;
    }

    private List<JSONObject> byDistance(JSONObject body, Collection<JSONObject> rows) {
        // Sorts a copy; List.sort is stable, so equally distant companies keep their given order.
        List<JSONObject> list = new ArrayList<>(rows);
        JSONObject geo = body.optJSONObject("geo");
        if (geo != null) {
            // A company without "geo" gets Double.MAX_VALUE and sorts last.
            list.sort(Comparator.comparingDouble(c -> distance(geo, c.optJSONObject("geo"))));
        }
        return list;
    }

    /** Metres between two {"lat","lon"} points. */
    private static double distance(JSONObject from, JSONObject to) {
        // The haversine formula on a sphere of radius 6371000 m: one degree of latitude apart
        // gives 2 × 6371000 × asin(sin 0.5°) ≈ 111195 m.
        if (to == null) {
            return Double.MAX_VALUE;
        }
        double lat1 = Math.toRadians(from.optDouble("lat")), lat2 = Math.toRadians(to.optDouble("lat"));
        double dLat = lat2 - lat1, dLon = Math.toRadians(to.optDouble("lon") - from.optDouble("lon"));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private List<JSONObject> search(String query) {
        List<JSONObject> found = new ArrayList<>();
        if (query != null && !query.isBlank()) {
            // A case-insensitive substring match on title, mark and address joined by newlines; a
            // blank or missing query finds nothing.
            String q = query.trim().toLowerCase();
            for (JSONObject c : companies.values()) {
                String text = (c.optString("title") + "\n" + c.optString("mark") + "\n" + c.optString("addr")).toLowerCase();
                if (text.contains(q)) {
                    found.add(c);
                }
            }
        }
        return found;
    }

    /** The rows after "last_id" (all rows when it is null), at most "limit" of them. */
    private static List<JSONObject> page(List<JSONObject> rows, JSONObject body) {
        // Example: rows a, b, c, d with last_id "b" and limit 2 give c and d; an unknown last_id
        // gives no rows; a missing or non-positive limit means 20.
        String last = str(body, "last_id");
        int limit = body.optInt("limit") > 0 ? body.optInt("limit") : 20;
        int from = last == null ? 0 : rows.size();
        for (int i = 0; last != null && i < rows.size(); i++) {
            // No break, so with duplicate ids the last match decides where the page starts.
            if (rows.get(i).optString("id").equals(last)) {
                from = i + 1;
            }
        }
        // subList returns a view of rows, not a copy.
        return rows.subList(from, Math.min(rows.size(), from + limit));
    }

    private JSONArray companyArray(Account a, List<JSONObject> rows) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject c : rows) {
            array.put(companyJson(c, a));
        }
        return array;
    }

    private JSONObject companyJson(JSONObject c, Account a) throws JSONException {
        // title, mark, city, addr, logo and geo must be present in the seed company, else
        // JSONException answers BAD_REQUEST; a null discount leaves the key out.
        String id = c.getString("id");
        return obj("id", id, "title", c.getString("title"), "mark", obj("name", c.getString("mark")),
                "city", obj("name", c.getString("city")), "addr", c.getString("addr"), "logo", c.getString("logo"),
                "geo", c.getJSONObject("geo"), "is_favorite", a.favorites.containsKey(id), "discount", discount(c, a));
    }

    private JSONObject detail(JSONObject c, Account a) throws JSONException {
        // Fields missing from the seed come back null from opt and are left out.
        return companyJson(c, a).put("legal", c.opt("legal")).put("contacts", c.opt("contacts"))
                .put("photos", c.opt("photos")).put("time", c.opt("time"));
    }

    /**
     * This user's discount: FIX or BEARER when the company gives it, else BASE, or VIP once the
     * company has been a favourite for the VIP period and the user is registered.
     */
    private JSONObject discount(JSONObject c, Account a) throws JSONException {
        // A company without a seed discount gives null, which companyJson then leaves out.
        JSONObject seedDiscount = c.optJSONObject("discount");
        if (seedDiscount == null) {
            return null;
        }
        String id = c.getString("id");
        JSONObject seedLevels = seedDiscount.getJSONObject("levels");
        Long added = a.favorites.get(id);
        // A non-favourite waits the full period; for a favourite added at T with a 21-day period,
        // at T + 20 days vipLeft is 1 day, shown as "1d", and reaches 0 on day 21.
        long vipLeft = added == null ? vipPeriod : Math.max(0, added + vipPeriod - now());
        // FIX and BEARER win over the rest even for a favourite; VIP needs a VIP level in the
        // seed, a favourite whose wait is over and a registered user.
        String type = seedLevels.has("FIX") ? "FIX" : seedLevels.has("BEARER") ? "BEARER"
                : seedLevels.has("VIP") && added != null && vipLeft == 0 && a.registered ? "VIP" : "BASE";
        JSONObject levels = new JSONObject();
        for (Iterator<String> keys = seedLevels.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject level = seedLevels.getJSONObject(key);
            levels.put(key, obj("value", level.getInt("value"), "description", level.optString("description"),
                    "timeout", key.equals("VIP") ? timeLeft(vipLeft) : "0s"));
        }
        return obj("type", type, "code", code(id, a), "levels", levels, "bar", seedDiscount.opt("bar"));
    }

    private static String code(String companyId, Account a) {
        // For company "c1" and key "004217" the code is "c1-004217".
        return companyId + "-" + a.key;
    }

    private String byCode(Account a, String code) {
        // Scans in companies order and only companies with a discount; a code matching none
        // answers BAD_CODE.
        for (String id : companies.keySet()) {
            if (companies.get(id).has("discount") && code(id, a).equals(code)) {
                return id;
            }
        }
        throw new Fail("BAD_CODE");
    }

    private JSONObject fullDiscount(Account a, JSONObject c) throws JSONException {
        if (c == null || !c.has("discount")) {
            return ok();
        }
        // share_url is built under base + "/share/".
        return obj("pos", detail(c, a), "registered", a.registered, "username", a.name,
                "share_url", base + "/share/" + c.getString("id"));
    }

    /** The company of the seed beacon that matches a sent one at the smallest distance. */
    private JSONObject compute(Account a, JSONArray sent) throws JSONException {
        // With no sent array, or no match, the answer is an empty object.
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        JSONArray beacons = seed.getJSONArray("beacons");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject s = sent.getJSONObject(i);
            for (int j = 0; j < beacons.length(); j++) {
                JSONObject b = beacons.getJSONObject(j);
                // A sent beacon without a distance counts as Double.MAX_VALUE; such a match is
                // taken only when nothing matched before.
                double d = s.optDouble("distance", Double.MAX_VALUE);
                // uuid compares case-insensitively; major and minor compare as text, so a seed
                // number 1 matches a sent 1 or "1".
                if (b.getString("uuid").equalsIgnoreCase(s.optString("uuid")) && b.get("major").toString().equals(s.optString("major"))
                        && b.get("minor").toString().equals(s.optString("minor")) && (best == null || d < bestDistance)) {
                    best = b;
                    bestDistance = d;
                }
            }
        }
        if (best == null) {
            return ok();
        }
        JSONObject pos = detail(companies.get(best.getString("pos")), a);
        // The distance is added only when the winning beacon came with one.
        return obj("pos", bestDistance < Double.MAX_VALUE ? pos.put("distance", bestDistance) : pos);
    }

    // ---- promos

    private JSONObject promo(JSONObject p, Account a) throws JSONException {
        // A copy of the seed promo with share_url and a short company part, so the stored promo is
        // not changed.
        JSONObject c = companies.get(promoCompany.get(p.getString("id")));
        return new JSONObject(p.toString()).put("share_url", base + "/share/" + p.getString("id"))
                .put("pos", obj("id", c.getString("id"), "title", c.getString("title"),
                        "is_favorite", a.favorites.containsKey(c.getString("id"))));
    }

    /** All the company's promos, or from the first through the page after lastId. */
    private JSONArray promoList(Account a, String companyId, String lastId) throws JSONException {
        // A missing or unknown company answers UNKNOWN_POS.
        List<JSONObject> all = promos.get(company(companyId).getString("id"));
        int end = all.size();
        // Pages always start from the first promo and grow: with 12 promos and lastId at index 4,
        // end is min(12, 4 + 1 + 5) = 10, so ten are returned; an unknown lastId gives index -1
        // and the first five.
        if (lastId != null) {
            int index = -1;
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).getString("id").equals(lastId)) {
                    index = i;
                }
            }
            end = Math.min(all.size(), index + 1 + PROMO_PAGE);
        }
        JSONArray array = new JSONArray();
        for (JSONObject p : all.subList(0, end)) {
            array.put(promo(p, a));
        }
        return array;
    }

    private JSONObject promoNearby(Account a, JSONObject body) throws JSONException {
        List<JSONObject> withPromos = new ArrayList<>();
        for (JSONObject c : companies.values()) {
            // Only companies with at least one promo take part, so after dropPromos the list is
            // empty.
            if (!promos.get(c.getString("id")).isEmpty()) {
                withPromos.add(c);
            }
        }
        JSONArray array = new JSONArray();
        // Sorted and paged like pos/list; each company carries its full promo count and at most
        // PROMO_PAGE promos.
        for (JSONObject c : page(byDistance(body, withPromos), body)) {
            List<JSONObject> own = promos.get(c.getString("id"));
            JSONArray first = new JSONArray();
            for (JSONObject p : own.subList(0, Math.min(own.size(), PROMO_PAGE))) {
                first.put(promo(p, a));
            }
            array.put(companyJson(c, a).put("promo", obj("count", own.size(), "list", first)));
        }
        return obj("pos", array);
    }

    // ---- interests and subscription

    private JSONArray picked(String list, Set<String> ids) throws JSONException {
        // Returns full seed entries in seed order; stored ids missing from the seed are skipped.
        JSONArray all = seed.getJSONArray(list), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (ids.contains(all.getJSONObject(i).getString("id"))) {
                out.put(all.getJSONObject(i));
            }
        }
        return out;
    }

    private void pick(JSONObject body, String list, Set<String> ids) throws JSONException {
        JSONArray sent = body.optJSONArray(list), all = seed.getJSONArray(list);
        // A list absent from the body leaves the stored ids untouched; an empty array clears them.
        if (sent == null) {
            return;
        }
        ids.clear();
        // Walks the seed list, so ids not in the seed are dropped and the set keeps seed order
        // whatever order was sent.
        for (int i = 0; i < all.length(); i++) {
            String id = all.getJSONObject(i).getString("id");
            for (int j = 0; j < sent.length(); j++) {
                if (id.equals(sent.optString(j))) {
                    ids.add(id);
                }
            }
        }
    }

    private JSONObject plan(Account a) throws JSONException {
        // enabled is true only for "vip_month" and "vip_year" among the accepted types.
        return obj("type", a.plan, "enabled", a.plan.startsWith("vip_"), "expire", a.expire,
                "pos", companyArray(a, rows(a.activated)));
    }

    private JSONObject setPlan(Account a, JSONObject body) throws JSONException {
        String type = str(body, "type");
        // The type is checked first, so a bad type changes nothing.
        if (type == null || !List.of("none", "share", "vip_month", "vip_year", "demo").contains(type)) {
            throw new Fail("BAD_TYPE");
        }
        JSONArray pos = body.optJSONArray("pos");
        // Every id is checked before any is added, so one unknown id answers UNKNOWN_POS and
        // leaves activated as it was.
        for (int i = 0; pos != null && i < pos.length(); i++) {
            company(pos.optString(i));
        }
        for (int i = 0; pos != null && i < pos.length(); i++) {
            a.activated.add(pos.optString(i));
        }
        a.plan = type;
        // expire is replaced on each call, with "" when the body has none.
        a.expire = str(body, "expire") != null ? str(body, "expire") : "";
        return plan(a);
    }

    // ---- profile and registration

    private Account owner(String tel) {
        // tel must not be null; when several tokens share an Account, that Account is found
        // through any of them.
        for (Account other : sessions.values()) {
            if (tel.equals(other.tel)) {
                return other;
            }
        }
        return null;
    }

    private static String normalTel(String tel) {
        Matcher m = TEL.matcher(tel == null ? "" : tel.replaceAll("[\\s()-]", ""));
        // Always gives the "+7" plus ten digits form, or null when the text does not match.
        return m.matches() ? "+7" + m.group(1) : null;
    }

    private static String tel(JSONObject body) {
        String tel = normalTel(str(body, "tel"));
        if (tel == null) {
            throw new Fail("BAD_TEL");
        }
        return tel;
    }

    private void sendSms(Account a, String tel) {
        // A five-digit code from 10000 to 99999.
        String code = String.valueOf(10000 + random.nextInt(90000));
        sms.put(tel, code);
        // Only the number sent last can be confirmed; sending to a second number replaces the
        // first.
        a.pendingTel = tel;
        log("SMS to " + tel + ": code " + code);
    }

    /** The number the sent code confirms. */
    private String checkCode(Account a, JSONObject body) {
        // sendSms stores a code whenever it sets pendingTel, so sms.get here finds one; a missing
        // or wrong code answers BAD_SMS and keeps pendingTel for another try.
        String tel = a.pendingTel;
        if (tel == null || !sms.get(tel).equals(str(body, "code"))) {
            throw new Fail("BAD_SMS");
        }
        a.pendingTel = null;
        return tel;
    }

    private static Account steps(Account a) {
        // Used by the register steps after the phone step.
        if (a.tel == null) {
            throw new Fail("TEL_REQUIRED");
        }
        return a;
    }

    private static String name(JSONObject body) {
        String name = str(body, "name");
        if (name == null || name.isBlank()) {
            throw new Fail("EMPTY_NAME");
        }
        // The stored name is trimmed, so "  Ann " is stored as "Ann".
        return name.trim();
    }

    private static String birth(JSONObject body) {
        try {
            // ISO yyyy-MM-dd only; a missing birth becomes the text "null", fails to parse and
            // answers BAD_BIRTH.
            return LocalDate.parse(String.valueOf(str(body, "birth"))).toString();
        } catch (DateTimeParseException e) {
            throw new Fail("BAD_BIRTH");
        }
    }

    // ---- helpers

    private long now() {
        // Every time the server stores or compares goes through here, so advanceClock affects all
        // of them.
        return System.currentTimeMillis() + clockShift;
    }

    /** "60m0s", "21d" ... in milliseconds. */
    private static long parseDuration(String text) {
        long ms = 0;
        // Text that is not a number and unit is skipped: "60m0s" gives 60 × 60000 + 0 = 3600000
        // ms, "1d2h" gives 86400000 + 7200000 = 93600000 ms, and "" gives 0.
        Matcher m = Pattern.compile("(\\d+)([dhms])").matcher(text);
        while (m.find()) {
            ms += Long.parseLong(m.group(1)) * switch (m.group(2)) {
                case "d" -> 86400000L;
                case "h" -> 3600000L;
                case "m" -> 60000L;
                default -> 1000L;
            };
        }
        return ms;
    }

    /** Time left as one unit, rounded up: "21d", "5h", "12m", "30s"; "0s" when due. */
    private static String timeLeft(long ms) {
        // Example: 90061000 ms gives s = 90061, at least a day, so (90061 + 86399) / 86400 = 2 and
        // "2d"; 59001 ms gives s = 60 and "1m"; 1 ms gives "1s".
        long s = (ms + 999) / 1000;
        return s >= 86400 ? (s + 86399) / 86400 + "d" : s >= 3600 ? (s + 3599) / 3600 + "h"
                : s >= 60 ? (s + 59) / 60 + "m" : s + "s";
    }

    private static String str(JSONObject body, String key) {
        // Absent keys and JSON null both give null; other values come back as text, so a number 42
        // becomes "42".
        return body.isNull(key) ? null : body.optString(key);
    }

    private static void addAll(Set<String> set, JSONArray array) throws JSONException {
        // A null array adds nothing.
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(array.getString(i));
        }
    }

    /** An object of key, value pairs; null values are left out. */
    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        // Arguments alternate key and value, and each key must be a String; org.json's put removes
        // a key given a null value, which is why null values are left out.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static JSONObject ok() {
        // An empty object, the answer for a request that succeeded with nothing to return.
        return new JSONObject();
    }

    private static byte[] error(String code) {
        // The code goes into the JSON text as it is; every code the server throws is uppercase
        // letters and underscores.
        return bytes("{\"err\":[\"" + code + "\"]}");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
