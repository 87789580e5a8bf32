/*
 * Keeps an in-memory ordering backend (users, session tokens, baskets, gift cards, saved cards,
 * orders and rewards) and builds it from a seed JSON object at construction. The constructor reads
 * restaurants and expands the menu templates into the product and option maps first, then creates
 * gift cards before seeding users, because seeded users look up their gift cards by number. After
 * that it registers every route. dispatch tries the routes in registration order: a path that
 * matches with the wrong method gives 405, no match gives 404, and the `{name}` segments go
 * through BackendServer.query into Req.p. Handlers find the caller with token(r) and change the
 * shared maps, throwing ApiError to report a failure. Basket totals are recomputed by price on
 * each basket response, and every id comes from one counter that starts at 5000.
 */
package com.selnonex.piada.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.selnonex.piada.backend.BackendServer.arr;
import static com.selnonex.piada.backend.BackendServer.tree;

/**
 * State and rules of the backend stand-in (see {@link BackendServer}): one table of routes, each
 * a method + path pattern + handler answering a JSON element or throwing {@link ApiError}.
 */
final class BackendStore {
    // ------------------------------------------------------------------ plumbing

    static final class ApiError extends RuntimeException {
        final int status, code, num;
        ApiError(int status, int code, String message, int num) { super(message); this.status = status; this.code = code; this.num = num; }
        JsonObject body() { return obj("code", code, "message", getMessage(), "num", num); }
    }

    static final class Req {
        final String method, path;
        final Map<String, String> q;
        final JsonObject body;
        final Map<String, String> headers;
        final Map<String, String> outHeaders = new LinkedHashMap<>();
        String[] p = new String[0];
        Req(String method, String path, Map<String, String> q, JsonObject body, Map<String, String> headers) {
            this.method = method; this.path = path; this.q = q; this.body = body; this.headers = headers;
        }
    }

    interface Handler { JsonElement handle(Req r); }

    private static final class Route {
        final String method; final Pattern pattern; final Handler handler;
        Route(String method, String path, Handler handler) {
            this.method = method; this.handler = handler;
            this.pattern = Pattern.compile(path.replaceAll("\\{[a-z]+\\}", "([^/]+)"));
        }
    }

    static ApiError bad(String message) { return new ApiError(400, 400, message, 400); }
    static ApiError bad(String message, int num) { return new ApiError(400, 400, message, num); }
    static ApiError notFound(String what) { return new ApiError(404, 404, what + " could not be found.", 404); }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], tree(kv[i + 1]));
        return o;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return null;
        String v = e.isJsonPrimitive() ? e.getAsString() : e.toString();
        return "null".equals(v) ? null : v;
    }

    static String req(JsonObject o, String k, String label) {
        String v = s(o, k);
        if (v == null || v.trim().isEmpty()) throw bad("Please enter " + label + ".");
        return v.trim();
    }

    static double d(JsonObject o, String k, double def) {
        String v = s(o, k);
        if (v == null || v.trim().isEmpty()) return def;
        try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) { throw bad("Invalid value for " + k + "."); }
    }

    static int i(JsonObject o, String k, int def) { return (int) Math.round(d(o, k, def)); }

    static boolean b(JsonObject o, String k) {
        String v = s(o, k);
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1"));
    }

    static double r2(double v) { return Math.round(v * 100.0) / 100.0; }

    static final DateTimeFormatter OLO = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm");
    static final DateTimeFormatter MICROS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
    static final String IMG = "http://127.0.0.1:8765/img/";

    static LocalDateTime now() { return LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES); }
    static String micros(LocalDateTime t) { return t.atZone(ZoneId.systemDefault()).format(MICROS); }

    // ------------------------------------------------------------------ state

    static final class User {
        int id; String email, password, first, last, contact, birthday, loyaltyId, pushToken;
        boolean confirmed, promptGives; JsonObject settings = new JsonObject();
        int points, lifetime; LocalDateTime created = now();
        List<Integer> giftCards = new ArrayList<>(); List<Card> cards = new ArrayList<>();
        List<JsonObject> addresses = new ArrayList<>(); List<Reward> rewards = new ArrayList<>();
        List<JsonObject> messages = new ArrayList<>(); List<Fave> faves = new ArrayList<>();
        List<Order> orders = new ArrayList<>(); Set<String> faveLocations = new HashSet<>();
        Set<String> redeemedCodes = new HashSet<>(); List<JsonObject> subscriptions = new ArrayList<>();
        int fallingOff; LocalDateTime fallingOffAt;
    }

    static final class Card { int id; String holder, type, suffix; int month, year; boolean isdefault; }

    static final class GiftCard {
        int id; String number, pin, series; double balance, original; Double target, trigger; Integer reloadCard;
    }

    static final class Reward {
        int id, offerId; String name, value, description, code; LocalDateTime activates, expires; boolean used;
    }

    static final class Item { String id, productId, instructions; int qty; List<String> options = new ArrayList<>(); }

    static final class Fave { int id; String name, vendorId; List<Item> items = new ArrayList<>(); }

    static final class Basket {
        String id, mode = "pickup"; JsonObject rest; Integer userId; LocalDateTime wanted; double tip;
        List<Item> items = new ArrayList<>(); Map<String, Double> donations = new LinkedHashMap<>();
        List<String> codes = new ArrayList<>(); List<Integer> loyalty = new ArrayList<>();
        Map<String, String> customfields = new LinkedHashMap<>(); JsonObject address; boolean submitted, upsold;
    }

    static final class Order {
        String id, oloid, basketId, mode, status = "In Progress", payment, cardNumber, cancelReason, arrivedAt;
        JsonObject rest, vehicle, address; Integer userId; LocalDateTime placed, wanted, ready, cancelled;
        Totals totals; List<Item> items; boolean arrived; Map<Integer, Double> giftCardCharges = new HashMap<>(); int points;
    }

    static final class Totals {
        double subtotal, discount, couponDiscount, tax, fee, tip, donations, total;
        JsonArray products = new JsonArray(), discounts = new JsonArray(), coupons = new JsonArray(), applied = new JsonArray();
        JsonObject coupon;
    }

    private static final class Tok { final int userId; long expires; Tok(int u, long e) { userId = u; expires = e; } }

    private final JsonObject seed;
    private final List<JsonObject> restaurants = new ArrayList<>();
    private final JsonObject menu;
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    /** productId -> optionId -> option; and optionId -> the group holding it. */
    private final Map<String, Map<String, JsonObject>> options = new HashMap<>();
    private final Map<String, JsonObject> groupOfOption = new HashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Tok> tokens = new HashMap<>();
    private final Map<String, Basket> baskets = new HashMap<>();
    private final Map<Integer, GiftCard> giftCards = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 5000;

    BackendStore(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("restaurants")) restaurants.add(e.getAsJsonObject());
        menu = expandMenu(seed.getAsJsonObject("menu"), seed.getAsJsonObject("optionGroupTemplates"));
        for (JsonElement e : seed.getAsJsonArray("giftCards")) {
            JsonObject g = e.getAsJsonObject();
            newGiftCard(s(g, "card_number"), s(g, "pin"), s(g, "series"), d(g, "balance", 0));
        }
        for (JsonElement e : seed.getAsJsonArray("users")) seedUser(e.getAsJsonObject());
        routes();
    }

    int id() { return ++nextId; }

    void expire(String token) { Tok t = tokens.get(token); if (t != null) t.expires = 0; }

    JsonElement dispatch(Req r) {
        boolean pathMatched = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(r.path);
            if (!m.matches()) continue;
            pathMatched = true;
            if (!route.method.equals(r.method)) continue;
            r.p = new String[m.groupCount()];
            for (int g = 0; g < m.groupCount(); g++) r.p[g] = BackendServer.query("x=" + m.group(g + 1)).get("x");
            return route.handler.handle(r);
        }
        if (pathMatched) throw new ApiError(405, 405, "Method " + r.method + " is not allowed here.", 405);
        throw new ApiError(404, 404, "No such endpoint: " + r.method + " /" + r.path, 404);
    }

    private void on(String method, String path, Handler h) { routes.add(new Route(method, path, h)); }

    // ------------------------------------------------------------------ routes

    private void routes() {
        // users and auth
        on("POST", "users/login", this::login);
        on("GET", "users/validate", r -> userJson(me(r), token(r)));
        on("GET", "users/me", r -> userJson(me(r), token(r)));
        on("POST", "users", this::createUser);
        on("PUT", "users/me", this::updateUser);
        on("PUT", "users/me/settings", r -> { User u = me(r); u.settings = r.body; return userJson(u, token(r)); });
        on("POST", "users/logout", r -> { String t = token(r); if (t != null) tokens.remove(t); return obj("success", true); });
        on("POST", "users/confirm/email/send", r -> { me(r).confirmed = true; return obj("success", true, "message", "A confirmation email has been sent."); });
        on("POST", "olo/users/forgotpassword", r -> { req(r.body, "emailaddress", "your email address");
            return obj("message", "If an account exists for this email, a password reset link has been sent."); });
        on("POST", "devices/push", r -> { me(r).pushToken = req(r.body, "token", "a device token"); return obj("success", true); });
        on("GET", "devices/push", r -> obj("token", me(r).pushToken)); // the registered token, for a look from outside
        on("GET", "users/me/faves", r -> obj("faves", faves(me(r))));
        on("GET", "users/me/recentorders", this::recentOrders);
        on("GET", "users/me/rewards", r -> obj("rewards", rewards(me(r))));
        on("GET", "users/me/challenges", r -> obj("challenges", challenges(me(r))));
        on("GET", "users/me/programs", r -> { JsonArray a = new JsonArray(); a.add(program(me(r))); return obj("programs", a); });
        on("GET", "users/me/subscriptions", this::subscriptions);
        on("GET", "users/me/saved-credit-cards", r -> obj("saved_credit_cards", savedCards(me(r))));
        on("GET", "users/{token}/qualifyingrewards", r -> obj("rewards", rewards(byToken(r.p[0]))));
        on("POST", "loyalty/claim_reward", this::claimCatalogReward);
        on("PUT", "reward_codes/{code}", this::redeemRewardCode);
        // locations, menu, content
        on("GET", "locations", r -> { User u = optUser(r); JsonArray a = new JsonArray(); for (JsonObject x : restaurants) a.add(restaurantJson(x, u)); return a; });
        on("GET", "menus/{extref}", r -> { rest(r.p[0]); return menu; });
        on("GET", "features/{id}", r -> { JsonObject f = seed.getAsJsonObject("features");
            return obj("features", f.has(r.p[0]) ? f.get(r.p[0]) : new JsonArray()); });
        on("GET", "app_messages/global", r -> seed.has("appMessage") ? seed.get("appMessage") : new JsonObject());
        // Piada basket calls
        on("GET", "baskets/{bid}/upsells", this::upsells);
        on("POST", "baskets/{bid}/validate", r -> { Basket b = basket(r.p[0]); validate(b); return basketJson(b); });
        on("GET", "baskets/{bid}/availabletimes", this::availableTimes);
        on("POST", "baskets/{bid}/availabletimes", this::availableTimes); // a GET body may arrive as POST
        on("PUT", "baskets/{bid}/reward", r -> applyCode(r, req(r.body, "rewardcode", "a reward code"), true));
        on("DELETE", "baskets/{bid}/reward", r -> removeCode(r, r.q.get("rewardcode")));
        on("PUT", "baskets/{bid}/coupon", r -> applyCode(r, req(r.body, "couponcode", "a promo code"), false));
        on("DELETE", "baskets/{bid}/coupon", r -> removeCode(r, r.q.get("couponcode")));
        // Olo baskets
        on("POST", "olo/baskets/create", this::createBasket);
        on("POST", "olo/baskets/createfromfave", this::createFromFave);
        on("POST", "olo/baskets/createfromorder", this::createFromOrder);
        on("GET", "olo/baskets/{bid}", r -> basketJson(basket(r.p[0])));
        on("POST", "olo/baskets/{bid}/validate", r -> { Basket b = basket(r.p[0]); validate(b); return basketJson(b); });
        on("POST", "olo/baskets/{bid}/products", r -> { Basket b = open(r.p[0]); Item it = new Item(); it.id = String.valueOf(id());
            fillItem(it, r.body); b.items.add(it); b.upsold |= b.items.size() > 1 && upsellIds().contains(it.productId);
            return basketJson(b); });
        on("PUT", "olo/baskets/{bid}/products/{item}", r -> { Basket b = open(r.p[0]); fillItem(item(b, r.p[1]), r.body); return basketJson(b); });
        on("DELETE", "olo/baskets/{bid}/products/{item}", r -> { Basket b = open(r.p[0]); b.items.remove(item(b, r.p[1])); return basketJson(b); });
        on("PUT", "olo/baskets/{bid}/deliverymode", this::setDeliveryMode);
        on("PUT", "olo/baskets/{bid}/dispatchaddress", this::setDispatchAddress);
        on("PUT", "olo/baskets/{bid}/timewanted", this::setTimeWanted);
        on("PUT", "olo/baskets/{bid}/tip", r -> { Basket b = open(r.p[0]); double t = d(r.body, "amount", 0);
            if (t < 0) throw bad("The tip cannot be negative."); b.tip = r2(t); return basketJson(b); });
        on("PUT", "olo/baskets/{bid}/donations", this::setDonation);
        on("PUT", "olo/baskets/{bid}/customfields", r -> { Basket b = open(r.p[0]);
            b.customfields.put(req(r.body, "id", "a field id"), s(r.body, "value") == null ? "" : s(r.body, "value")); return basketJson(b); });
        on("DELETE", "olo/baskets/{bid}/customfields/{field}", r -> { Basket b = open(r.p[0]); b.customfields.remove(r.p[1]); return basketJson(b); });
        on("GET", "olo/baskets/{bid}/billingschemes", this::billingSchemes);
        on("POST", "olo/baskets/{bid}/submit/multiplepayments", this::submit);
        on("GET", "olo/baskets/{bid}/loyaltyschemes", this::loyaltySchemes);
        on("GET", "olo/baskets/{bid}/loyaltyrewards/qualifying", this::qualifyingRewards);
        on("PUT", "olo/baskets/{bid}/loyaltyrewards/byref", this::applyLoyalty);
        on("DELETE", "olo/baskets/{bid}/loyaltyrewards/{rid}", r -> { Basket b = open(r.p[0]);
            if (!b.loyalty.remove(Integer.valueOf(parseInt(r.p[1])))) throw notFound("Applied reward"); return basketJson(b); });
        // orders
        on("GET", "orders/{id}", r -> orderDetail(order(r.p[0])));
        on("POST", "orders/{id}/arrived", this::arrived);
        on("GET", "olo/orders/{id}", r -> recentOrder(order(r.p[0])));
        on("POST", "olo/orders/{id}/cancel", this::cancelOrder);
        // users/{token}/... (Olo style, token in the path)
        on("GET", "olo/users/{token}/billingaccounts", r -> obj("billingaccounts", billingAccounts(byToken(r.p[0]))));
        on("GET", "olo/users/{token}/billingaccounts/storedvalue/{id}", r -> balance(ownGiftCard(byToken(r.p[0]), r.p[1])));
        on("DELETE", "olo/users/{token}/billingaccounts/{id}", r -> { deleteAccount(byToken(r.p[0]), r.p[1]); return obj("success", true); });
        on("PUT", "olo/users/{token}/creditcards/{id}", this::setDefaultCard);
        on("GET", "olo/users/{token}/userdeliveryaddresses", r -> obj("deliveryaddresses", byToken(r.p[0]).addresses));
        on("DELETE", "olo/users/{token}/userdeliveryaddresses/{id}", r -> { User u = byToken(r.p[0]);
            if (!u.addresses.removeIf(a -> r.p[1].equals(s(a, "id")))) throw notFound("Delivery address"); return obj("success", true); });
        on("POST", "olo/users/{token}/faves", this::createFave);
        on("DELETE", "olo/users/{token}/faves/{id}", r -> { User u = byToken(r.p[0]);
            if (!u.faves.removeIf(f -> r.p[1].equals(String.valueOf(f.id)))) throw notFound("Favorite"); return obj("faves", faves(u)); });
        on("GET", "olo/users/{token}/favelocations", r -> obj("favelocations", faveLocations(byToken(r.p[0]))));
        on("POST", "olo/users/{token}/favelocations/{id}", r -> { User u = byToken(r.p[0]); u.faveLocations.add(rest(r.p[1]).get("id").getAsString());
            return obj("favelocations", faveLocations(u)); });
        on("DELETE", "olo/users/{token}/favelocations/{id}", r -> { User u = byToken(r.p[0]); u.faveLocations.remove(rest(r.p[1]).get("id").getAsString());
            return obj("favelocations", faveLocations(u)); });
        // gift cards
        on("GET", "gift-cards", r -> obj("gift_cards", giftCardsOf(me(r))));
        on("POST", "gift-cards", this::addGiftCard);
        on("GET", "gift-cards/purchase", r -> { me(r); throw bad("A card number and PIN are required to add value."); });
        on("POST", "gift-cards/purchase", this::purchaseGiftCard);
        on("DELETE", "gift-cards/{id}", r -> { User u = me(r); GiftCard g = ownGiftCard(u, r.p[0]); u.giftCards.remove(Integer.valueOf(g.id)); return obj("success", true); });
        on("PUT", "gift-cards/{id}/auto-reload", this::setAutoReload);
        on("DELETE", "gift-cards/{id}/auto-reload", r -> { GiftCard g = ownGiftCard(me(r), r.p[0]); g.target = null; g.trigger = null; g.reloadCard = null; return giftCardJson(g); });
        // pasta portal
        on("GET", "messages", r -> obj("messages", me(r).messages));
        on("PUT", "messages/{id}", r -> { User u = me(r); JsonObject m = message(u, r.p[0]);
            if (r.body.has("unread")) m.addProperty("unread", b(r.body, "unread")); return obj("messages", u.messages); });
        on("DELETE", "messages/{id}", r -> { User u = me(r); u.messages.remove(message(u, r.p[0])); return obj("success", true); });
        on("GET", "links", r -> obj("links", seed.get("links")));
    }

    // ------------------------------------------------------------------ users and tokens

    private User seedUser(JsonObject j) {
        User u = newUser(s(j, "email"), s(j, "password"), s(j, "first_name"), s(j, "last_name"), s(j, "contact_number"), s(j, "birthday"));
        u.confirmed = b(j, "account_confirmed");
        u.promptGives = b(j, "prompt_piada_gives_opt_in");
        u.points = u.lifetime = i(j, "points", 0);
        if (j.has("settings")) u.settings = j.getAsJsonObject("settings");
        if (j.has("giftCards")) for (JsonElement e : j.getAsJsonArray("giftCards")) u.giftCards.add(giftCardByNumber(e.getAsString()).id);
        if (j.has("creditCards")) for (JsonElement e : j.getAsJsonArray("creditCards")) {
            JsonObject c = e.getAsJsonObject();
            addCard(u, s(c, "cardholder_name"), s(c, "card_type"), s(c, "card_suffix"), i(c, "month", 12), i(c, "year", 2030), b(c, "isdefault"));
        }
        if (j.has("addresses")) for (JsonElement e : j.getAsJsonArray("addresses")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            a.addProperty("id", String.valueOf(id()));
            u.addresses.add(a);
        }
        if (j.has("rewards")) for (JsonElement e : j.getAsJsonArray("rewards")) {
            JsonObject w = e.getAsJsonObject();
            addReward(u, s(w, "name"), s(w, "value"), s(w, "description"), i(w, "days", 30), 900);
        }
        if (j.has("orders")) for (JsonElement e : j.getAsJsonArray("orders")) { // the user's orders, priced from the menu
            JsonObject x = e.getAsJsonObject();
            Basket b = newBasket(rest(s(x, "vendorid")), u);
            for (JsonElement ie : x.getAsJsonArray("items")) {
                Item it = new Item(); it.id = String.valueOf(id()); fillItem(it, ie.getAsJsonObject()); b.items.add(it);
            }
            b.submitted = true;
            Order o = new Order(); o.id = String.valueOf(id()); o.oloid = "9" + o.id; o.basketId = b.id; o.rest = b.rest; o.userId = u.id;
            o.mode = x.has("deliverymode") ? s(x, "deliverymode") : b.mode; o.payment = s(x, "payment");
            o.ready = now().plusMinutes(i(x, "ready_in_minutes", 30)); o.placed = o.ready.isBefore(now()) ? o.ready : now();
            if (b(x, "scheduled")) o.wanted = o.ready;
            o.totals = price(b); o.items = b.items; orders.add(o); u.orders.add(o);
        }
        if (j.has("subscriptions")) for (JsonElement e : j.getAsJsonArray("subscriptions")) {
            JsonObject sub = e.getAsJsonObject();
            u.subscriptions.add(obj("subscription_name", s(sub, "subscription_name"), "plan_name", s(sub, "plan_name"),
                    "active_through_date", LocalDate.now().plusDays(i(sub, "days", 30)).toString()));
        }
        if (j.has("points_falling_off")) { // points that lapse in so many days
            u.fallingOff = i(j.getAsJsonObject("points_falling_off"), "points", 0);
            u.fallingOffAt = now().plusDays(i(j.getAsJsonObject("points_falling_off"), "days", 30));
        }
        return u;
    }

    private User newUser(String email, String password, String first, String last, String contact, String birthday) {
        User u = new User();
        u.id = id(); u.email = email; u.password = password; u.first = first; u.last = last; u.contact = contact; u.birthday = birthday;
        u.loyaltyId = String.valueOf(880000000000L + u.id);
        int n = 0;
        for (JsonElement e : seed.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("id", id());
            m.addProperty("sent_at", u.created.minusHours(n++).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"))); // ISO, as NotificationsViewHolder parses it
            m.addProperty("unread", true);
            u.messages.add(m);
        }
        users.put(u.id, u);
        return u;
    }

    private String issueToken(User u) {
        StringBuilder t = new StringBuilder();
        for (int k = 0; k < 32; k++) t.append(Integer.toHexString(random.nextInt(16)));
        tokens.put(t.toString(), new Tok(u.id, System.currentTimeMillis() + 14L * 24 * 3600 * 1000));
        return t.toString();
    }

    /** The caller's token: header x-olo-auth-token (any case), query authtoken, or body authtoken; "nil"/"" mean none. */
    static String token(Req r) {
        String t = r.headers == null ? null : r.headers.get("x-olo-auth-token");
        if (blank(t)) t = r.q.get("authtoken");
        if (blank(t)) t = s(r.body, "authtoken");
        return blank(t) ? null : t.trim();
    }

    static boolean blank(String t) { return t == null || t.trim().isEmpty() || t.trim().equals("nil") || t.trim().equals("null"); }

    User byToken(String token) {
        if (blank(token)) throw new ApiError(401, 401, "You are not signed in.", 401);
        Tok t = tokens.get(token.trim());
        if (t == null || t.expires < System.currentTimeMillis() || !users.containsKey(t.userId))
            throw new ApiError(401, 498, "Your session has expired. Please sign in again.", 498);
        return users.get(t.userId);
    }

    User me(Req r) { return byToken(token(r)); }

    User optUser(Req r) { String t = token(r); return t == null ? null : byToken(t); }

    private JsonObject userJson(User u, String token) {
        return obj("id", u.id, "auth_token", token, "basket_id", null, "birthday", u.birthday, "cellNumber", u.contact,
                "contact_number", u.contact, "email", u.email, "email_address", u.email, "emailaddress", u.email,
                "first_name", u.first, "last_name", u.last, "settings", u.settings,
                "prompt_piada_gives_opt_in", u.promptGives, "account_confirmed", u.confirmed, "loyalty_id", u.loyaltyId);
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private JsonElement login(Req r) {
        String email = req(r.body, "email", "your email address"), password = req(r.body, "password", "your password");
        User u = byEmail(email);
        if (u == null || !u.password.equals(password)) throw new ApiError(401, 401, "The email or password you entered is incorrect.", 401);
        return userJson(u, issueToken(u));
    }

    private JsonElement createUser(Req r) {
        String first = req(r.body, "first_name", "your first name"), last = req(r.body, "last_name", "your last name");
        String email = req(r.body, "email", "your email address"), password = req(r.body, "password", "a password");
        String phone = req(r.body, "contact_number", "your phone number");
        checkEmail(email);
        if (byEmail(email) != null) throw bad("An account with this email address already exists.", 409);
        checkPassword(password);
        if (phone.replaceAll("\\D", "").length() != 10) throw bad("Please enter a 10-digit phone number.");
        User u = newUser(email, password, first, last, phone.replaceAll("\\D", ""), s(r.body, "birthday"));
        String basketId = s(r.body, "basketid");
        if (basketId != null && baskets.containsKey(basketId)) baskets.get(basketId).userId = u.id;
        return userJson(u, issueToken(u));
    }

    private static void checkEmail(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad("Please enter a valid email address.");
    }

    private static void checkPassword(String password) {
        if (password.length() < 8) throw bad("Your password must be at least 8 characters long.");
    }

    private JsonElement updateUser(Req r) {
        User u = me(r);
        if (r.body.has("new_password")) {
            if (!u.password.equals(s(r.body, "current_password"))) throw bad("Your current password is incorrect.");
            checkPassword(s(r.body, "new_password"));
            u.password = s(r.body, "new_password");
        }
        if (s(r.body, "email") != null && !s(r.body, "email").equalsIgnoreCase(u.email)) {
            String email = req(r.body, "email", "your email address");
            checkEmail(email);
            if (byEmail(email) != null) throw bad("An account with this email address already exists.", 409);
            u.email = email;
            u.confirmed = false;
        }
        if (s(r.body, "first_name") != null) u.first = req(r.body, "first_name", "your first name");
        if (s(r.body, "last_name") != null) u.last = req(r.body, "last_name", "your last name");
        if (s(r.body, "contact_number") != null) u.contact = req(r.body, "contact_number", "your phone number").replaceAll("\\D", "");
        if (s(r.body, "birthday") != null) u.birthday = s(r.body, "birthday");
        return userJson(u, token(r));
    }

    // ------------------------------------------------------------------ restaurants and menu

    JsonObject rest(String idOrExtref) {
        for (JsonObject x : restaurants) if (idOrExtref.equals(s(x, "id")) || idOrExtref.equals(s(x, "extref"))) return x;
        throw notFound("Restaurant " + idOrExtref);
    }

    /** Opening hours of a restaurant for one day and calendar type (mode), business calendar as fallback; null = closed. */
    static LocalTime[] hours(JsonObject rest, String type, LocalDate day) {
        JsonObject h = rest.getAsJsonObject("hours");
        JsonObject t = type != null && h.has(type) ? h.getAsJsonObject(type) : h.getAsJsonObject("business");
        String k = day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
        String v = t.has(k) ? s(t, k) : s(t, "*");
        if (v == null) return null;
        String[] p = v.split("-");
        return new LocalTime[]{LocalTime.parse(p[0].trim()), LocalTime.parse(p[1].trim())};
    }

    static boolean inHours(JsonObject rest, String mode, LocalDateTime t) {
        LocalTime[] h = hours(rest, mode, t.toLocalDate());
        return h != null && !t.toLocalTime().isBefore(h[0]) && !t.toLocalTime().isAfter(h[1]);
    }

    static boolean online(JsonObject rest) {
        return !b(rest, "disabled") && b(rest, "isavailable") && !b(rest, "temporarily_closed");
    }

    /** Earliest ready time: now + lead time, moved to the next opening (+ lead time) when closed; null if none soon. */
    static LocalDateTime earliest(JsonObject rest, String mode) {
        int lead = i(rest, "leadtime", 15);
        LocalDateTime t = now().plusMinutes(lead);
        t = t.plusMinutes((5 - t.getMinute() % 5) % 5);
        LocalDate today = LocalDate.now();
        for (int k = 0; k <= i(rest, "advanceorderdays", 6); k++) {
            LocalDate day = today.plusDays(k);
            LocalTime[] h = hours(rest, mode, day);
            if (h == null) continue;
            LocalDateTime open = day.atTime(h[0]).plusMinutes(lead), close = day.atTime(h[1]);
            LocalDateTime c = t.isAfter(open) ? t : open;
            if (!c.isAfter(close)) return c;
        }
        return null;
    }

    private JsonObject restaurantJson(JsonObject x, User u) {
        JsonObject o = x.deepCopy();
        for (String k : Arrays.asList("hours", "taxrate", "deliveryfee", "leadtime")) o.remove(k);
        JsonArray cal = new JsonArray();
        for (Map.Entry<String, JsonElement> type : x.getAsJsonObject("hours").entrySet()) {
            JsonArray ranges = new JsonArray();
            for (int k = 0; k < 7; k++) {
                LocalDate day = LocalDate.now().plusDays(k);
                LocalTime[] h = hours(x, type.getKey(), day);
                if (h != null) ranges.add(obj("weekday", day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                        "start", day.atTime(h[0]).format(OLO), "end", day.atTime(h[1]).format(OLO)));
            }
            cal.add(obj("type", type.getKey(), "label", type.getKey(), "ranges", ranges));
        }
        o.add("calendar", cal);
        o.addProperty("utcoffset", ZonedDateTime.now().getOffset().getTotalSeconds() / 3600);
        o.addProperty("isfavorited", u != null && u.faveLocations.contains(s(x, "id")));
        return o;
    }

    private JsonArray faveLocations(User u) {
        JsonArray a = new JsonArray();
        for (String rid : u.faveLocations) a.add(obj("id", rid, "vendorid", rid, "vendorname", s(rest(rid), "name"), "isdefault", false));
        return a;
    }

    private static JsonArray images(String name, String... positions) {
        JsonArray a = new JsonArray();
        for (String p : positions) a.add(obj("position", p, "url", IMG + name + ".png"));
        return a;
    }

    /** Turns the seed menu into the Menu shape: images as URLs, option-group templates expanded with ids. */
    private JsonObject expandMenu(JsonObject src, JsonObject templates) {
        JsonArray cats = new JsonArray();
        for (JsonElement ce : src.getAsJsonArray("categories")) {
            JsonObject c = ce.getAsJsonObject();
            JsonArray prods = new JsonArray();
            for (JsonElement pe : c.getAsJsonArray("products")) {
                JsonObject p = pe.getAsJsonObject();
                String pid = s(p, "id");
                Map<String, JsonObject> opts = new LinkedHashMap<>();
                JsonArray groups = new JsonArray();
                int g = 0;
                for (JsonElement te : p.getAsJsonArray("optiongroups")) {
                    JsonObject t = templates.getAsJsonObject(te.getAsString());
                    String gid = pid + String.format("%02d", ++g);
                    JsonArray os = new JsonArray();
                    JsonObject group = obj("id", gid, "details", s(t, "details"), "description", s(t, "description"), "name", s(t, "name"),
                            "options", os, "minselects", i(t, "minselects", 0), "maxselects", i(t, "maxselects", 0),
                            "mandatory", b(t, "mandatory"), "enabled", true);
                    int n = 0;
                    for (JsonElement oe : t.getAsJsonArray("options")) {
                        JsonObject ot = oe.getAsJsonObject();
                        JsonObject o = obj("id", gid + String.format("%02d", ++n), "name", s(ot, "name"),
                                "images", images(s(ot, "image"), "option_list"), "isdefault", b(ot, "isdefault"),
                                "cost", d(ot, "cost", 0), "basecalories", s(ot, "basecalories"), "optiongroups", new JsonArray());
                        os.add(o);
                        opts.put(s(o, "id"), o);
                        groupOfOption.put(s(o, "id"), group);
                    }
                    groups.add(group);
                }
                JsonObject item = obj("id", pid, "name", s(p, "name"), "description", s(p, "description"), "cost", d(p, "cost", 0),
                        "basecalories", s(p, "basecalories"), "maxcalories", s(p, "maxcalories"),
                        "images", images(s(p, "image"), "product_category", "product_customize", "product_upsell"),
                        "header_image", IMG + s(p, "image") + ".png", "optiongroups", groups, "data", new JsonArray(), "metadata", new JsonArray());
                prods.add(item);
                products.put(pid, item);
                options.put(pid, opts);
            }
            cats.add(obj("id", s(c, "id"), "name", s(c, "name"), "images", images(s(c, "image"), "category_list"),
                    "metadata", c.has("metadata") ? c.get("metadata") : new JsonArray(), "products", prods));
        }
        return obj("categories", cats);
    }

    JsonObject product(String pid) {
        JsonObject p = products.get(pid);
        if (p == null) throw bad("This product is not available at this restaurant.", 300);
        return p;
    }

    /** Checks chosen options against the product's groups: known ids, mandatory/min/max per group (nested groups too). */
    private void checkOptions(JsonObject product, List<String> chosen) {
        Map<String, JsonObject> known = options.get(s(product, "id"));
        Set<String> set = new HashSet<>(chosen);
        if (set.size() != chosen.size()) throw bad("An option was chosen twice.");
        for (String o : chosen) if (!known.containsKey(o)) throw bad("Option " + o + " is not available for " + s(product, "name") + ".", 301);
        checkGroups(product.getAsJsonArray("optiongroups"), set, s(product, "name"));
    }

    private void checkGroups(JsonArray groups, Set<String> chosen, String productName) {
        for (JsonElement ge : groups) {
            JsonObject g = ge.getAsJsonObject();
            int count = 0;
            for (JsonElement oe : g.getAsJsonArray("options")) {
                JsonObject o = oe.getAsJsonObject();
                if (!chosen.contains(s(o, "id"))) continue;
                count++;
                checkGroups(o.getAsJsonArray("optiongroups"), chosen, productName);
            }
            int min = Math.max(i(g, "minselects", 0), b(g, "mandatory") ? 1 : 0), max = i(g, "maxselects", 0);
            if (count < min) throw bad("Please make a selection for " + s(g, "name") + " (" + productName + ").", 302);
            if (max > 0 && count > max) throw bad("Choose no more than " + max + " for " + s(g, "name") + " (" + productName + ").", 303);
        }
    }

    private List<String> upsellIds() {
        List<String> l = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("upsells")) l.add(e.getAsString());
        return l;
    }

    private JsonElement upsells(Req r) {
        Basket b = basket(r.p[0]);
        Set<String> inBasket = new HashSet<>();
        for (Item it : b.items) inBasket.add(it.productId);
        JsonArray a = new JsonArray();
        for (String pid : upsellIds()) if (!inBasket.contains(pid) && products.containsKey(pid)) a.add(products.get(pid));
        return obj("upsells", a);
    }

    // ------------------------------------------------------------------ baskets

    Basket basket(String bid) {
        Basket b = baskets.get(bid);
        if (b == null) throw notFound("Basket");
        return b;
    }

    Basket open(String bid) {
        Basket b = basket(bid);
        if (b.submitted) throw bad("This basket has already been submitted.", 310);
        return b;
    }

    private Item item(Basket b, String itemId) {
        for (Item it : b.items) if (it.id.equals(itemId)) return it;
        throw notFound("Basket product");
    }

    private void fillItem(Item it, JsonObject body) {
        JsonObject p = product(req(body, "productid", "a product"));
        int qty = i(body, "quantity", 1);
        if (qty < 1 || qty > 99) throw bad("The quantity must be between 1 and 99.");
        List<String> chosen = new ArrayList<>();
        String opts = s(body, "options");
        if (opts != null) for (String o : opts.split(",")) if (!o.trim().isEmpty()) chosen.add(o.trim());
        checkOptions(p, chosen);
        it.productId = s(p, "id"); it.qty = qty; it.options = chosen;
        String instr = s(body, "specialinstructions");
        if (instr != null && instr.length() > 128) throw bad("Special instructions must be 128 characters or fewer.");
        it.instructions = instr;
    }

    private Basket newBasket(JsonObject rest, User u) {
        if (b(rest, "disabled")) throw bad("This restaurant is not accepting online orders.", 219);
        Basket b = new Basket();
        b.id = java.util.UUID.randomUUID().toString();
        b.rest = rest;
        b.userId = u == null ? null : u.id;
        baskets.put(b.id, b);
        return b;
    }

    private JsonElement createBasket(Req r) {
        return basketJson(newBasket(rest(req(r.body, "vendorid", "a restaurant")), optUser(r)));
    }

    private JsonElement createFromFave(Req r) {
        User u = me(r);
        String fid = req(r.body, "faveid", "a favorite");
        for (Fave f : u.faves) if (String.valueOf(f.id).equals(fid)) {
            Basket b = newBasket(rest(f.vendorId), u);
            copyItems(f.items, b);
            return basketJson(b);
        }
        throw notFound("Favorite");
    }

    private JsonElement createFromOrder(Req r) {
        User u = me(r);
        Order o = order(s(r.body, "id") != null ? s(r.body, "id") : req(r.body, "orderref", "an order"));
        if (o.userId == null || o.userId != u.id) throw notFound("Order");
        Basket b = newBasket(o.rest, u);
        copyItems(o.items, b);
        return basketJson(b);
    }

    private void copyItems(List<Item> from, Basket b) {
        for (Item src : from) {
            Item it = new Item();
            it.id = String.valueOf(id()); it.productId = src.productId; it.qty = src.qty; it.instructions = src.instructions;
            it.options = new ArrayList<>(src.options);
            checkOptions(product(it.productId), it.options);
            b.items.add(it);
        }
    }

    static List<String> modes(JsonObject x) {
        List<String> m = new ArrayList<>(Arrays.asList("pickup"));
        if (b(x, "supportsdispatch") && b(x, "dispatch_enabled")) m.add("dispatch");
        if (b(x, "supportsdrivethru") && b(x, "pickup_window_enabled")) m.add("drivethru");
        if (b(x, "grab_and_go_enabled")) m.add("curbside");
        if (b(x, "supportsdinein") && b(x, "dine_in_enabled")) m.add("dinein");
        return m;
    }

    private JsonElement setDeliveryMode(Req r) {
        Basket b = open(r.p[0]);
        String mode = req(r.body, "deliverymode", "a handoff mode");
        if (!modes(b.rest).contains(mode)) throw bad("This restaurant does not offer " + mode + " orders.", 320);
        b.mode = mode;
        if (!"dispatch".equals(mode)) b.address = null;
        return basketJson(b);
    }

    private JsonElement setDispatchAddress(Req r) {
        Basket b = open(r.p[0]);
        if (!modes(b.rest).contains("dispatch")) throw bad("This restaurant does not deliver.", 320);
        User u = b.userId == null ? null : users.get(b.userId);
        JsonObject a;
        if (r.body.has("id") && !r.body.has("streetaddress")) {
            a = null;
            // a guest's basket (the user signed in at checkout) takes the saved address its id names
            for (User o : u != null ? Arrays.asList(u) : users.values())
                for (JsonObject x : o.addresses) if (String.valueOf(i(r.body, "id", -1)).equals(s(x, "id"))) a = x;
            if (a == null) throw notFound("Delivery address");
        } else {
            a = obj("id", String.valueOf(id()), "streetaddress", req(r.body, "streetaddress", "a street address"),
                    "building", s(r.body, "building") == null ? "" : s(r.body, "building"), "city", req(r.body, "city", "a city"),
                    "zipcode", req(r.body, "zipcode", "a zip code"), "phonenumber", s(r.body, "phonenumber"),
                    "specialinstructions", s(r.body, "instructions") == null ? "" : s(r.body, "instructions"),
                    "isdefault", String.valueOf(b(r.body, "isdefault")));
            if (!s(a, "zipcode").matches("\\d{5}")) throw bad("Please enter a valid 5-digit zip code.");
            if (u != null) {
                if (b(r.body, "isdefault")) for (JsonObject x : u.addresses) x.addProperty("isdefault", "false");
                u.addresses.add(a);
            }
        }
        b.mode = "dispatch";
        b.address = a;
        return basketJson(b);
    }

    private JsonElement setTimeWanted(Req r) {
        Basket b = open(r.p[0]);
        LocalDateTime t;
        try {
            t = LocalDateTime.of(i(r.body, "year", 0), i(r.body, "month", 0), i(r.body, "day", 0), i(r.body, "hour", 0), i(r.body, "minute", 0));
        } catch (java.time.DateTimeException e) {
            throw bad("Please choose a valid date and time.");
        }
        checkWanted(b, t, 400);
        b.wanted = t;
        return basketJson(b);
    }

    /** A wanted time must be no earlier than the earliest ready time, within the mode's hours, within advance-order days. */
    private void checkWanted(Basket b, LocalDateTime t, int code) {
        LocalDateTime first = earliest(b.rest, b.mode);
        if (first == null || t.isBefore(first))
            throw new ApiError(400, code, "The order cannot be ready at " + t.format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH))
                    + ". Please specify the time you'd like this order to be ready.", 206);
        if (!inHours(b.rest, b.mode, t)) throw new ApiError(400, code, "The restaurant is closed at that time. Please specify the time you'd like this order to be ready.", 206);
        if (t.toLocalDate().isAfter(LocalDate.now().plusDays(i(b.rest, "advanceorderdays", 6)))) throw bad("Orders can't be placed that far ahead.", 207);
    }

    private JsonElement setDonation(Req r) {
        Basket b = open(r.p[0]);
        String id = req(r.body, "id", "a donation");
        if (!seed.getAsJsonObject("donations").has(id)) throw notFound("Donation " + id);
        double amount = r2(d(r.body, "amount", 0));
        if (amount < 0) throw bad("The donation cannot be negative.");
        if (amount == 0) b.donations.remove(id); else b.donations.put(id, amount);
        return basketJson(b);
    }

    private JsonElement availableTimes(Req r) {
        Basket b = basket(r.p[0]);
        LocalDateTime t = earliest(b.rest, b.mode);
        JsonArray times = new JsonArray();
        String start = s(r.body, "starttime") != null ? s(r.body, "starttime") : r.q.get("starttime");
        if (start != null && t != null) {
            try { LocalDateTime st = LocalDateTime.parse(start, OLO); if (st.isAfter(t)) t = st; } catch (RuntimeException ignored) { }
        }
        for (int k = 0; t != null && k < 2; k++) {
            LocalDate day = t.toLocalDate();
            LocalTime[] h = hours(b.rest, b.mode, day);
            for (LocalDateTime x = t; h != null && x.toLocalDate().equals(day) && !x.toLocalTime().isAfter(h[1]); x = x.plusMinutes(15)) {
                times.add(obj("time", x.format(OLO)));
            }
            LocalDate next = day.plusDays(1);
            LocalTime[] nh = hours(b.rest, b.mode, next);
            t = nh == null ? null : next.atTime(nh[0]).plusMinutes(i(b.rest, "leadtime", 15));
        }
        return obj("times", times);
    }

    /** Basket checks before checkout (Piada validate and submit): online, items, time, delivery address and minimum. */
    private void validate(Basket b) {
        if (!online(b.rest)) throw bad("This restaurant is not accepting online orders right now.", 219);
        if (b.items.isEmpty()) throw bad("Your basket is empty.", 311);
        if (b.wanted == null) {
            if (!inHours(b.rest, b.mode, now().plusMinutes(i(b.rest, "leadtime", 15))))
                throw new ApiError(400, 206, "The restaurant is closed right now. Please specify the time you'd like this order to be ready.", 206);
        } else {
            checkWanted(b, b.wanted, 206);
        }
        Totals t = price(b);
        if ("dispatch".equals(b.mode)) {
            if (b.address == null) throw bad("Please enter a delivery address.", 321);
            double min = d(b.rest, "minimumdispatchprice", 0);
            if (t.subtotal < min) throw bad(String.format(Locale.US, "Delivery orders must be at least $%.2f.", min), 322);
        }
    }

    // ------------------------------------------------------------------ pricing

    Totals price(Basket b) {
        Totals t = new Totals();
        User u = b.userId == null ? null : users.get(b.userId);
        for (Item it : b.items) {
            JsonObject p = product(it.productId);
            double base = d(p, "cost", 0), each = base;
            JsonArray choices = new JsonArray();
            for (String oid : it.options) {
                JsonObject o = options.get(it.productId).get(oid);
                each += d(o, "cost", 0);
                choices.add(obj("id", it.id + "-" + oid, "name", s(o, "name"), "customFieldsValue", null, "indent", 0, "metric", 0,
                        "optionid", oid, "quantity", 1, "cost", d(o, "cost", 0)));
            }
            double total = r2(each * it.qty);
            t.subtotal += total;
            t.products.add(obj("id", it.id, "productId", it.productId, "menuItemId", it.productId, "name", s(p, "name"), "recipient", "",
                    "specialinstructions", it.instructions == null ? "" : it.instructions, "basecost", base, "totalcost", total,
                    "calories", s(p, "basecalories"), "image", s(p, "header_image"), "quantity", it.qty, "choices", choices));
        }
        t.subtotal = r2(t.subtotal);
        JsonObject coupons = seed.getAsJsonObject("coupons");
        for (String code : b.codes) {
            JsonObject c = coupons.getAsJsonObject(code.toUpperCase());
            double amount; String desc, type;
            if (c != null) {
                amount = t.subtotal < d(c, "minimum", 0) ? 0 : "percent".equals(s(c, "type")) ? r2(t.subtotal * d(c, "value", 0) / 100) : d(c, "value", 0);
                desc = s(c, "description"); type = "Coupon";
                t.couponDiscount += amount;
                t.coupon = obj("couponcode", code, "description", desc);
            } else {
                Reward w = reward(u, code);
                amount = w == null ? 0 : parseMoney(w.value);
                desc = w == null ? code : w.name; type = "Loyalty";
            }
            t.discount += amount;
            t.discounts.add(obj("description", desc, "amount", r2(amount), "type", type, "couponcode", code, "discounttype", "amount"));
            t.coupons.add(obj("couponcode", code, "description", desc));
        }
        for (Integer rid : b.loyalty) {
            Reward w = null;
            if (u != null) for (Reward x : u.rewards) if (x.id == rid) w = x;
            if (w == null) continue;
            double v = parseMoney(w.value);
            t.discount += v;
            t.applied.add(obj("description", w.description, "imageurl", IMG + "reward.png", "membershipid", String.valueOf(u.id),
                    "reference", w.code, "rewardid", String.valueOf(w.id), "externalreference", w.code, "value", v, "label", w.name));
        }
        t.discount = r2(Math.min(t.discount, t.subtotal));
        t.couponDiscount = r2(Math.min(t.couponDiscount, t.subtotal));
        t.fee = "dispatch".equals(b.mode) ? d(b.rest, "deliveryfee", 0) : 0;
        t.tax = r2((t.subtotal - t.discount) * d(b.rest, "taxrate", 0));
        t.tip = b.tip;
        for (double v : b.donations.values()) t.donations += v;
        t.donations = r2(t.donations);
        t.total = r2(t.subtotal - t.discount + t.tax + t.fee + t.tip + t.donations);
        return t;
    }

    static double parseMoney(String v) {
        try { return v == null ? 0 : Double.parseDouble(v.replace("$", "").trim()); } catch (NumberFormatException e) { return 0; }
    }

    JsonObject basketJson(Basket b) {
        Totals t = price(b);
        LocalDateTime first = earliest(b.rest, b.mode);
        JsonArray donations = new JsonArray();
        for (Map.Entry<String, Double> e : b.donations.entrySet())
            donations.add(obj("id", e.getKey(), "amount", e.getValue(), "description", s(seed.getAsJsonObject("donations"), e.getKey()), "note", ""));
        JsonArray fields = new JsonArray();
        for (Map.Entry<String, String> e : b.customfields.entrySet()) fields.add(obj("id", e.getKey(), "value", e.getValue()));
        JsonArray fees = new JsonArray();
        if (t.fee > 0) fees.add(obj("amount", t.fee, "description", "Delivery Fee", "note", ""));
        JsonArray taxes = new JsonArray();
        taxes.add(obj("label", "Sales Tax", "tax", t.tax));
        return obj("id", b.id, "vendorid", s(b.rest, "id"), "deliverymode", b.mode, "timemode", b.wanted == null ? "asap" : "advance",
                "timewanted", b.wanted == null ? null : b.wanted.format(OLO), "earliestreadytime", (first == null ? now() : first).format(OLO),
                "leadtimeestimate", i(b.rest, "leadtime", 15), "mode", "orderahead", "subtotal", t.subtotal, "discount", t.discount,
                "coupondiscount", t.couponDiscount, "tip", t.tip, "suggestedtipamount", r2(t.subtotal * 0.15), "suggestedtippercent", 15,
                "allowsTips", true, "salestax", t.tax, "tax", t.tax, "taxes", taxes, "fees", fees, "totalfees", t.fee, "total", t.total,
                "totaldonations", t.donations, "donations", donations, "discounts", t.discounts, "deriveddiscounts", t.discounts,
                "appliedrewards", t.applied, "coupon", t.coupon, "coupons", t.coupons, "customfields", fields, "customfieldsvalue", "",
                "taxesvalue", "", "contactNumber", "", "contextualPricing", "", "customerhandoffcharge", t.fee, "deliveryaddress", b.address,
                "isupsellenabled", true, "vendoronline", online(b.rest), "wasupsold", b.upsold, "products", t.products);
    }

    // ------------------------------------------------------------------ coupons and rewards on baskets

    private Reward reward(User u, String code) {
        if (u != null) for (Reward w : u.rewards) if (!w.used && w.code.equalsIgnoreCase(code)) return w;
        return null;
    }

    private JsonElement applyCode(Req r, String code, boolean isReward) {
        Basket b = open(r.p[0]);
        User u = optUser(r);
        if (u != null && b.userId == null) b.userId = u.id;
        for (String c : b.codes) if (c.equalsIgnoreCase(code)) throw bad("This code is already applied.", 330);
        if (isReward || !seed.getAsJsonObject("coupons").has(code.toUpperCase())) {
            if (u == null && isReward) throw new ApiError(401, 401, "Please sign in to use rewards.", 401);
            Reward w = reward(u, code);
            if (w == null) throw bad("This code is not valid.", 331);
            if (w.expires.isBefore(now())) throw bad("This reward has expired.", 332);
            for (String c : b.codes) if (reward(u, c) != null) throw bad("Only one reward can be used per order.", 333);
        } else {
            JsonObject c = seed.getAsJsonObject("coupons").getAsJsonObject(code.toUpperCase());
            if (price(b).subtotal < d(c, "minimum", 0)) throw bad(String.format(Locale.US, "This code requires an order of at least $%.2f.", d(c, "minimum", 0)), 334);
            b.codes.removeIf(x -> seed.getAsJsonObject("coupons").has(x.toUpperCase()));
        }
        b.codes.add(code);
        return basketJson(b);
    }

    private JsonElement removeCode(Req r, String code) {
        Basket b = open(r.p[0]);
        if (code == null || !b.codes.removeIf(c -> c.equalsIgnoreCase(code))) throw notFound("Code " + code);
        return basketJson(b);
    }

    private JsonObject membership(User u) {
        return obj("balance", String.valueOf(u.points), "description", "Piada Rewards", "id", String.valueOf(u.id), "membershipnumber", u.loyaltyId);
    }

    private JsonElement loyaltySchemes(Req r) {
        basket(r.p[0]);
        User u = me(r);
        JsonArray a = new JsonArray();
        a.add(obj("cancheckbalance", "true", "id", "1", "label", "Rewards", "membership", membership(u), "name", "Piada Rewards", "provider", "Rewards"));
        return obj("schemes", a);
    }

    private JsonElement qualifyingRewards(Req r) {
        Basket b = basket(r.p[0]);
        User u = me(r);
        JsonArray a = new JsonArray();
        for (Reward w : u.rewards)
            if (!w.used && !b.loyalty.contains(w.id) && !w.expires.isBefore(now()))
                a.add(obj("membershipid", String.valueOf(u.id), "reference", w.code, "label", w.name, "type", "reward", "description", w.description));
        return obj("rewards", a);
    }

    private JsonElement applyLoyalty(Req r) {
        Basket b = open(r.p[0]);
        User u = b.userId != null ? users.get(b.userId) : me(r);
        if (i(r.body, "membershipid", -1) != u.id) throw bad("This membership does not belong to the basket's guest.", 340);
        JsonArray refs = r.body.has("references") && r.body.get("references").isJsonArray() ? r.body.getAsJsonArray("references") : new JsonArray();
        for (JsonElement e : refs) {
            Reward w = reward(u, e.getAsString());
            if (w == null) throw notFound("Reward " + e.getAsString());
            if (!b.loyalty.contains(w.id)) b.loyalty.add(w.id);
        }
        return basketJson(b);
    }

    // ------------------------------------------------------------------ checkout

    private JsonElement billingSchemes(Req r) {
        basket(r.p[0]);
        User u = optUser(r);
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("billingSchemes")) {
            JsonObject sch = e.getAsJsonObject().deepCopy();
            JsonArray accounts = new JsonArray();
            if (u != null) for (JsonObject a : billingAccounts(u)) {
                boolean gift = s(a, "accounttype").contains("Gift Card");
                if (gift ? "giftcard".equals(s(sch, "type")) : "creditcard".equals(s(sch, "type"))) accounts.add(a);
            }
            sch.add("accounts", accounts);
            out.add(sch);
        }
        return obj("billingschemes", out);
    }

    static boolean luhn(String n) {
        int sum = 0;
        for (int k = 0; k < n.length(); k++) {
            int dgt = n.charAt(n.length() - 1 - k) - '0';
            if (k % 2 == 1) { dgt *= 2; if (dgt > 9) dgt -= 9; }
            sum += dgt;
        }
        return sum % 10 == 0;
    }

    static String cardType(String n) {
        return n.startsWith("4") ? "Visa" : n.startsWith("5") || n.startsWith("2") ? "Mastercard" : n.startsWith("3") ? "Amex" : "Discover";
    }

    /** Checks a new credit card (number, expiry, cvv) and returns its digits. */
    static String checkCard(String number, int month, int year, String cvv) {
        String n = number == null ? "" : number.replaceAll("\\D", "");
        if (n.length() < 13 || n.length() > 19 || !luhn(n)) throw bad("The credit card number is invalid.", 350);
        if (year < 100) year += 2000;
        if (month < 1 || month > 12 || LocalDate.of(year, month, 1).plusMonths(1).isBefore(LocalDate.now().plusDays(1)))
            throw bad("The credit card has expired.", 351);
        if (cvv != null && !cvv.matches("\\d{3,4}")) throw bad("The security code is invalid.", 352);
        return n;
    }

    private Card addCard(User u, String holder, String type, String suffix, int month, int year, boolean isdefault) {
        Card c = new Card();
        c.id = id(); c.holder = holder; c.type = type; c.suffix = suffix; c.month = month; c.year = year < 100 ? year + 2000 : year;
        if (isdefault || u.cards.isEmpty()) { for (Card x : u.cards) x.isdefault = false; c.isdefault = true; }
        u.cards.add(c);
        return c;
    }

    private JsonElement submit(Req r) {
        Basket b = open(r.p[0]);
        JsonObject o = r.body;
        validate(b);
        User u = b.userId != null ? users.get(b.userId) : null;
        if ("user".equals(s(o, "usertype")) || !blank(token(r))) u = me(r);
        if (u == null) {
            req(o, "firstname", "your first name");
            req(o, "lastname", "your last name");
            checkEmail(req(o, "emailaddress", "your email address"));
        }
        Totals t = price(b);
        JsonArray accounts = o.has("billingaccounts") && o.get("billingaccounts").isJsonArray() ? o.getAsJsonArray("billingaccounts") : new JsonArray();
        if (accounts.size() == 0) throw bad("Please add a payment method.", 360);
        double paid = 0;
        Map<GiftCard, Double> charges = new LinkedHashMap<>();
        List<JsonObject> toSave = new ArrayList<>();
        String payment = null, cardNumber = null;
        for (JsonElement e : accounts) {
            JsonObject a = e.getAsJsonObject();
            String method = req(a, "billingmethod", "a billing method");
            double amount = r2(d(a, "amount", 0));
            if (amount <= 0) throw bad("Each payment amount must be greater than zero.", 361);
            paid += amount;
            payment = payment == null ? method : "split";
            if ("creditcard".equals(method)) {
                String n = checkCard(s(a, "cardnumber"), i(a, "expirymonth", 0), i(a, "expiryyear", 0), s(a, "cvv"));
                cardNumber = n.substring(n.length() - 4);
                if (u != null && b(a, "saveonfile")) { a.addProperty("cardnumber", n); toSave.add(a); }
            } else if ("storedvalue".equals(method)) {
                String number = null, pin = null;
                if (a.has("billingfields") && a.get("billingfields").isJsonArray()) for (JsonElement fe : a.getAsJsonArray("billingfields")) {
                    JsonObject f = fe.getAsJsonObject();
                    if ("number".equals(s(f, "name"))) number = s(f, "value");
                    if ("pin".equals(s(f, "name"))) pin = s(f, "value");
                }
                GiftCard g = number == null ? null : giftCardBySuffix(number);
                if (g == null || !g.pin.equals(pin)) throw bad("The gift card number or PIN is incorrect.", 362);
                charge(charges, g, amount);
            } else if ("billingaccount".equals(method)) {
                if (u == null) throw new ApiError(401, 401, "Please sign in to use a saved payment method.", 401);
                String aid = req(a, "billingaccountid", "a billing account");
                GiftCard g = null;
                for (Integer gid : u.giftCards) if (String.valueOf(gid).equals(aid)) g = giftCards.get(gid);
                if (g != null) charge(charges, g, amount);
                else {
                    Card c = null;
                    for (Card x : u.cards) if (String.valueOf(x.id).equals(aid)) c = x;
                    if (c == null) throw notFound("Billing account");
                    cardNumber = c.suffix;
                }
            } else if ("refuel".equals(method)) {
                if (!Arrays.asList("pickup", "drivethru", "dinein").contains(b.mode)) throw bad("Refuel cards can only be used with Drive Thru, Counter Pick Up, and Dine In.", 363);
            } else if (!"cash".equals(method)) {
                throw bad("Unsupported billing method " + method + ".", 364);
            }
        }
        if (Math.abs(r2(paid) - t.total) > 0.009)
            throw bad(String.format(Locale.US, "The payments ($%.2f) do not match the order total ($%.2f).", paid, t.total), 365);
        // all checks passed: apply the effects
        Order ord = new Order();
        for (Map.Entry<GiftCard, Double> c : charges.entrySet()) {
            GiftCard g = c.getKey();
            g.balance = r2(g.balance - c.getValue());
            ord.giftCardCharges.put(g.id, c.getValue());
            if (g.trigger != null && g.target != null && g.balance < g.trigger) g.balance = g.target;
        }
        for (JsonObject a : toSave) {
            String n = s(a, "cardnumber");
            addCard(u, s(a, "cardname") != null ? s(a, "cardname") : u.first + " " + u.last, cardType(n), n.substring(n.length() - 4),
                    i(a, "expirymonth", 1), i(a, "expiryyear", 2030), b(a, "isdefault"));
        }
        ord.id = String.valueOf(id()); ord.oloid = "9" + ord.id; ord.basketId = b.id; ord.rest = b.rest; ord.mode = b.mode;
        ord.userId = u == null ? null : u.id; ord.placed = now(); ord.wanted = b.wanted;
        LocalDateTime first = earliest(b.rest, b.mode);
        ord.ready = b.wanted != null ? b.wanted : first != null ? first : now();
        ord.totals = t; ord.items = b.items; ord.address = b.address; ord.payment = payment; ord.cardNumber = cardNumber;
        ord.vehicle = o.has("vehicle") && o.get("vehicle").isJsonObject() ? o.getAsJsonObject("vehicle") : null;
        if ("curbside_real".equals(s(o, "deliverymode"))) ord.mode = "curbside_real";
        orders.add(ord);
        b.submitted = true;
        if (u != null) {
            for (String code : b.codes) { Reward w = reward(u, code); if (w != null) w.used = true; }
            for (Integer rid : b.loyalty) for (Reward w : u.rewards) if (w.id == rid) w.used = true;
            ord.points = (int) Math.floor(t.subtotal - t.discount);
            u.points += ord.points;
            u.lifetime += ord.points;
            u.orders.add(0, ord);
        }
        return obj("id", ord.id, "oloid", ord.oloid, "vendorname", s(b.rest, "name"), "vendorid", s(b.rest, "id"), "deliverymode", ord.mode,
                "readytime", ord.ready.format(OLO), "timeplaced", ord.placed.format(OLO), "orderref", b.id, "total", t.total, "products", t.products);
    }

    private static void charge(Map<GiftCard, Double> charges, GiftCard g, double amount) {
        double total = r2((charges.containsKey(g) ? charges.get(g) : 0) + amount);
        if (total > g.balance + 0.001) throw bad(String.format(Locale.US, "The gift card ending in %s has only $%.2f left.",
                g.number.substring(g.number.length() - 4), g.balance), 366);
        charges.put(g, total);
    }

    // ------------------------------------------------------------------ orders

    Order order(String id) {
        for (Order o : orders) if (o.id.equals(id) || o.oloid.equals(id) || o.basketId.equals(id)) return o;
        throw notFound("Order");
    }

    private String status(Order o) {
        if ("Canceled".equals(o.status)) return o.status;
        if (o.wanted != null && o.wanted.isAfter(LocalDateTime.now())) return "Scheduled";
        return o.ready.isAfter(LocalDateTime.now()) ? "In Progress" : "Completed";
    }

    private JsonObject recentOrder(Order o) {
        JsonArray products = new JsonArray();
        for (JsonElement e : o.totals.products) {
            JsonObject p = e.getAsJsonObject();
            products.add(obj("name", s(p, "name"), "quantity", i(p, "quantity", 1), "totalCost", d(p, "totalcost", 0)));
        }
        String image = o.totals.products.size() > 0 ? s(o.totals.products.get(0).getAsJsonObject(), "image") : null;
        return obj("id", o.id, "orderref", o.basketId, "readytime", o.ready.format(OLO), "vendorid", s(o.rest, "id"), "vendorname", s(o.rest, "name"),
                "status", status(o), "image", image, "total", o.totals.total, "deliverymode", o.mode, "delivery_method", o.mode,
                "products", products, "utc_offset", ZonedDateTime.now().getOffset().getTotalSeconds() / 3600);
    }

    private JsonElement recentOrders(Req r) {
        JsonArray a = new JsonArray();
        for (Order o : me(r).orders) a.add(recentOrder(o));
        return obj("orders", a);
    }

    private JsonObject orderDetail(Order o) {
        JsonArray items = new JsonArray();
        int count = 0;
        for (JsonElement e : o.totals.products) {
            JsonObject p = e.getAsJsonObject();
            JsonArray mods = new JsonArray();
            for (JsonElement c : p.getAsJsonArray("choices")) mods.add(obj("description", s(c.getAsJsonObject(), "name"), "modifiers", new JsonArray()));
            count += i(p, "quantity", 1);
            items.add(obj("productId", Integer.parseInt(s(p, "productId")), "specialInstructions", s(p, "specialinstructions"),
                    "quantity", i(p, "quantity", 1), "recipientName", "", "description", s(p, "name"), "sellingPrice", d(p, "totalcost", 0), "modifiers", mods));
        }
        Totals t = o.totals;
        JsonObject v = o.vehicle;
        return obj("order_guid", o.id, "order_id", o.oloid, "store_number", Integer.parseInt(s(o.rest, "extref")),
                "time_placed", micros(o.placed), "time_wanted", o.wanted == null ? null : micros(o.wanted), "time_ready", micros(o.ready),
                "delivery_method", o.mode, "num_items", count, "subtotal", t.subtotal, "tax", t.tax, "tip", t.tip, "delivery", t.fee,
                "discount", t.discount, "total", t.total, "customer_delivery", t.fee, "payment_type", o.payment == null ? "" : o.payment,
                "time_cancelled", o.cancelled == null ? null : o.cancelled.format(OLO), "cancel_reason", o.cancelReason,
                "delivery_street1", s(o.address, "streetaddress"), "delivery_street2", s(o.address, "building"),
                "delivery_city", s(o.address, "city"), "delivery_zip", s(o.address, "zipcode"), "fired", false, "items", items,
                "card_number", o.cardNumber, "delivery_instructions", s(o.address, "specialinstructions"), "fees_total", t.fee,
                "client_platform", "android", "car_make", s(v, "make"), "car_model", s(v, "model"), "car_color", s(v, "color"),
                "license_plate", s(v, "license_plate"), "arrived", o.arrived, "arrived_at", o.arrivedAt);
    }

    private JsonElement arrived(Req r) {
        Order o = order(r.p[0]);
        if (!"In Progress".equals(status(o)) && !o.ready.toLocalDate().equals(LocalDate.now())) throw bad("This order is no longer active.", 370);
        o.arrived = true;
        o.arrivedAt = now().format(OLO);
        return obj("success", true, "arrived", true, "arrived_at", o.arrivedAt);
    }

    private JsonElement cancelOrder(Req r) {
        Order o = order(r.p[0]);
        if (!"Scheduled".equals(status(o)) && !"In Progress".equals(status(o))) throw bad("This order can no longer be canceled.", 371);
        o.status = "Canceled";
        o.cancelled = now();
        o.cancelReason = "Canceled by guest";
        for (Map.Entry<Integer, Double> c : o.giftCardCharges.entrySet()) giftCards.get(c.getKey()).balance = r2(giftCards.get(c.getKey()).balance + c.getValue());
        if (o.userId != null) { User u = users.get(o.userId); u.points = Math.max(0, u.points - o.points); u.lifetime = Math.max(0, u.lifetime - o.points); }
        return recentOrder(o);
    }

    // ------------------------------------------------------------------ favorites

    private JsonArray faves(User u) {
        JsonArray a = new JsonArray();
        for (Fave f : u.faves) {
            JsonObject rest = rest(f.vendorId);
            Basket tmp = new Basket();
            tmp.rest = rest; tmp.items = f.items;
            boolean ok = true;
            for (Item it : f.items) ok &= products.containsKey(it.productId);
            Totals t = ok ? price(tmp) : new Totals();
            String image = t.products.size() > 0 ? s(t.products.get(0).getAsJsonObject(), "image") : null;
            a.add(obj("id", String.valueOf(f.id), "name", f.name, "price", t.subtotal, "disabled", !ok, "online", online(rest),
                    "vendorid", f.vendorId, "vendorname", s(rest, "name"), "image", image));
        }
        return a;
    }

    private JsonElement createFave(Req r) {
        User u = byToken(r.p[0]);
        String ref = req(r.body, "basketid", "an order");
        String name = req(r.body, "description", "a name for this favorite");
        for (Fave f : u.faves) if (f.name.equalsIgnoreCase(name)) throw bad("You already have a favorite with this name.", 380);
        Fave f = new Fave();
        f.id = id(); f.name = name;
        Basket b = baskets.get(ref);
        List<Item> src = b != null ? b.items : order(ref).items;
        f.vendorId = s(b != null ? b.rest : order(ref).rest, "id");
        for (Item it : src) { Item c = new Item(); c.id = it.id; c.productId = it.productId; c.qty = it.qty; c.instructions = it.instructions;
            c.options = new ArrayList<>(it.options); f.items.add(c); }
        if (f.items.isEmpty()) throw bad("An empty basket can't be saved as a favorite.", 381);
        u.faves.add(f);
        JsonArray one = new JsonArray();
        one.add(faves(u).get(u.faves.size() - 1));
        return obj("faves", one);
    }

    // ------------------------------------------------------------------ loyalty program, rewards, challenges

    private Reward addReward(User u, String name, String value, String description, int days, int offerId) {
        Reward w = new Reward();
        w.id = id(); w.name = name; w.value = value; w.description = description; w.offerId = offerId;
        w.code = "RW" + w.id; w.activates = now(); w.expires = LocalDate.now().plusDays(days).atTime(23, 59);
        u.rewards.add(w);
        return w;
    }

    private JsonArray rewards(User u) {
        JsonArray a = new JsonArray();
        for (Reward w : u.rewards) {
            if (w.used || w.expires.isBefore(now())) continue;
            a.add(obj("name", w.name, "expires_at", micros(w.expires), "activates_at", micros(w.activates), "credential_identifier", w.code,
                    "status", "unredeemed", "value", w.value, "terms_and_conditions", "One reward per order.", "description", w.description,
                    "offer_id", w.offerId, "campaign_id", 1, "reward_image", obj("thumb", IMG + "reward.png", "full", IMG + "reward.png")));
        }
        return a;
    }

    private JsonObject program(User u) {
        JsonObject p = seed.getAsJsonObject("program");
        JsonArray tiers = p.getAsJsonArray("tiers");
        int idx = 0;
        for (int k = 0; k < tiers.size(); k++) if (u.lifetime >= i(tiers.get(k).getAsJsonObject(), "minimum_points", 0)) idx = k;
        JsonObject tier = tiers.get(idx).getAsJsonObject();
        JsonObject next = idx + 1 < tiers.size() ? tiers.get(idx + 1).getAsJsonObject() : null;
        return obj("id", s(p, "id"), "name", s(p, "name"), "description", s(p, "description"), "status", "active", "tiers_count", tiers.size(),
                "tier_index", idx, "available_points", u.points, "next_tier_points", next == null ? null : i(next, "minimum_points", 0),
                "next_tier_name", next == null ? null : s(next, "name"), "tier_points", u.lifetime, "minimum_points", i(tier, "minimum_points", 0),
                "tier_name", s(tier, "name"), "tier_description", s(tier, "description"), "catalog", p.get("catalog"),
                "points_falling_off", u.fallingOffAt == null ? null : u.fallingOff, "points_falling_off_at", u.fallingOffAt == null ? null : micros(u.fallingOffAt));
    }

    private JsonElement claimCatalogReward(Req r) {
        User u = me(r);
        int rid = i(r.body, "reward_id", -1);
        String pid = s(r.body, "program_id");
        if (pid != null && !pid.equals(s(seed.getAsJsonObject("program"), "id"))) throw notFound("Program " + pid);
        for (JsonElement e : seed.getAsJsonObject("program").getAsJsonObject("catalog").getAsJsonArray("catalog_rewards")) {
            JsonObject c = e.getAsJsonObject();
            if (i(c, "reward_id", 0) != rid && i(c, "id", 0) != rid) continue;
            if (program(u).get("tier_index").getAsInt() < i(c, "minimum_tier_id", 0)) throw bad("Your tier can't claim this reward yet.", 390);
            if (u.points < i(c, "points_cost", 0)) throw bad("You don't have enough points for this reward.", 391);
            u.points -= i(c, "points_cost", 0);
            Reward w = addReward(u, s(c, "name"), s(c, "value"), s(c, "description"), i(c, "reward_expiration_days", 30), i(c, "reward_id", 0));
            // the app shows the answer's code to the user: the new reward's code
            return obj("code", w.code, "message", s(c, "name") + " has been added to your rewards.", "credential_identifier", w.code);
        }
        throw notFound("Reward " + rid);
    }

    private JsonElement redeemRewardCode(Req r) {
        User u = me(r);
        String code = r.p[0].trim().toUpperCase();
        JsonObject c = seed.getAsJsonObject("rewardCodes").getAsJsonObject(code);
        if (c == null) throw bad("This code is not valid.", 392);
        if (!u.redeemedCodes.add(code)) throw bad("You have already redeemed this code.", 393);
        if ("points".equals(s(c, "reward_type"))) { u.points += i(c, "quantity", 0); u.lifetime += i(c, "quantity", 0); }
        else { JsonObject w = c.getAsJsonObject("reward"); addReward(u, s(w, "name"), s(w, "value"), s(w, "description"), i(w, "days", 30), 901); }
        return obj("id", String.valueOf(id()), "redeemed_by", String.valueOf(u.id), "reward_type", s(c, "reward_type"), "quantity", s(c, "quantity"));
    }

    private JsonArray challenges(User u) {
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("challenges")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            List<Order> list = new ArrayList<>();
            for (Order o : u.orders) if (!"Canceled".equals(o.status)) list.add(o);
            int goal = i(c, "goal_orders", 1), done = list.size();
            c.remove("goal_orders");
            JsonArray uc = new JsonArray();
            if (done > 0) {
                JsonArray fulfilled = new JsonArray(), awards = new JsonArray();
                for (int k = 0; k < Math.min(done, goal); k++) fulfilled.add(obj("id", Integer.parseInt(list.get(list.size() - 1 - k).id)));
                String earned = done >= goal ? micros(list.get(list.size() - goal).placed) : null;
                if (earned != null) for (JsonElement aw : c.getAsJsonArray("awards"))
                    awards.add(obj("earned_at", earned, "image", s(aw.getAsJsonObject(), "image"), "outline_image", s(aw.getAsJsonObject(), "outline_image")));
                uc.add(obj("awards", awards, "fulfillments", fulfilled, "started_at", micros(list.get(list.size() - 1).placed), "earned_at", earned));
            }
            c.add("user_challenges", uc);
            a.add(c);
        }
        return a;
    }

    private JsonElement subscriptions(Req r) {
        User u = me(r);
        JsonArray a = new JsonArray();
        for (JsonObject sub : u.subscriptions)
            if (!"alive".equals(r.q.get("status")) || !LocalDate.parse(s(sub, "active_through_date")).isBefore(LocalDate.now())) a.add(sub);
        return obj("subscriptions", a);
    }

    // ------------------------------------------------------------------ gift cards, cards, billing accounts

    private GiftCard newGiftCard(String number, String pin, String series, double balance) {
        GiftCard g = new GiftCard();
        g.id = id(); g.number = number; g.pin = pin; g.series = series; g.balance = g.original = r2(balance);
        giftCards.put(g.id, g);
        return g;
    }

    private GiftCard giftCardByNumber(String number) {
        for (GiftCard g : giftCards.values()) if (g.number.equals(number)) return g;
        throw notFound("Gift card");
    }

    /** The app sends the last 14 digits of a gift card number at checkout. */
    private GiftCard giftCardBySuffix(String number) {
        String n = number.replaceAll("\\D", "");
        for (GiftCard g : giftCards.values()) if (n.length() >= 12 && g.number.endsWith(n)) return g;
        return null;
    }

    private GiftCard ownGiftCard(User u, String id) {
        for (Integer gid : u.giftCards) if (String.valueOf(gid).equals(id)) return giftCards.get(gid);
        throw notFound("Gift card");
    }

    private JsonObject giftCardJson(GiftCard g) {
        JsonObject reload = null;
        if (g.target != null) {
            JsonObject card = null;
            for (User u : users.values()) for (Card c : u.cards) if (g.reloadCard != null && c.id == g.reloadCard) card = savedCardJson(c);
            reload = obj("target_amount", g.target, "trigger_amount", g.trigger, "saved_credit_card", card);
        }
        String image = s(seed.getAsJsonObject("giftCardImages"), g.series);
        return obj("id", g.id, "original_amount", g.original, "balance", g.balance, "barcodeId", g.number, "card_number", g.number, "pin", g.pin,
                "image_url", image != null ? image : IMG + "gc_default.png", "auto_reload", reload);
    }

    private List<JsonObject> giftCardsOf(User u) {
        List<JsonObject> l = new ArrayList<>();
        for (Integer gid : u.giftCards) l.add(giftCardJson(giftCards.get(gid)));
        return l;
    }

    private JsonObject balance(GiftCard g) {
        return obj("balance", g.balance, "message", String.format(Locale.US, "Balance: $%.2f", g.balance), "success", true, "supportstip", true);
    }

    private JsonElement addGiftCard(Req r) {
        User u = me(r);
        String n = req(r.body, "card_number", "a card number").replaceAll("\\D", "");
        GiftCard g = null;
        for (GiftCard x : giftCards.values()) if (x.number.endsWith(n) && n.length() >= 14) g = x; // the app sends the last 14 digits
        if (g == null) throw notFound("Card");
        if (!g.pin.equals(s(r.body, "pin"))) throw bad("The PIN is incorrect.", 400);
        if (u.giftCards.contains(g.id)) throw bad("This card is already in your wallet.", 401);
        u.giftCards.add(g.id);
        return giftCardJson(g);
    }

    /** Resolves the payment of a purchase or reload: a saved card of the user, or a new card (saved on request). */
    private Card payWith(User u, JsonObject saved, JsonObject card) {
        if (saved != null && saved.has("id")) {
            for (Card c : u.cards) if (c.id == i(saved, "id", -1)) return c;
            throw notFound("Saved credit card");
        }
        if (card == null || card.entrySet().isEmpty()) throw bad("Please add a payment method.", 360);
        String n = checkCard(s(card, "number"), i(card, "expiration_month", 0), i(card, "expiration_year", 0), s(card, "cvv"));
        req(card, "name", "the name on the card");
        Card c = new Card();
        c.id = id(); c.holder = s(card, "name"); c.type = cardType(n); c.suffix = n.substring(n.length() - 4);
        c.month = i(card, "expiration_month", 1); c.year = i(card, "expiration_year", 2030); if (c.year < 100) c.year += 2000;
        if (b(card, "save")) { if (u.cards.isEmpty()) c.isdefault = true; u.cards.add(c); }
        return c;
    }

    private void setReload(GiftCard g, JsonObject src, Card c) {
        double target = d(src, "target_amount", 0), trigger = d(src, "trigger_amount", 0);
        if (target < 10 || target > 500) throw bad("The reload amount must be between $10 and $500.", 410);
        if (trigger >= target) throw bad("The reload threshold must be less than the reload amount.", 411);
        g.target = target; g.trigger = trigger; g.reloadCard = c.id;
    }

    private JsonElement purchaseGiftCard(Req r) {
        User u = me(r);
        JsonObject p = r.body.has("purchase") ? r.body.getAsJsonObject("purchase") : r.body;
        JsonObject gc = p.getAsJsonObject("gift_card");
        if (gc == null) throw bad("Please choose a gift card amount.", 420);
        double amount = d(gc, "amount", 0);
        if (amount < 5 || amount > 500) throw bad("Gift cards can be purchased for $5 to $500.", 421);
        String series = s(gc, "series") == null ? "26628" : s(gc, "series");
        if (!seed.getAsJsonObject("giftCardImages").has(series)) throw bad("This card design is not available.", 422);
        JsonObject recipient = p.getAsJsonObject("recipient");
        if (recipient != null && !blank(s(recipient, "email"))) checkEmail(s(recipient, "email")); // a blank recipient is the buyer
        Card c = payWith(u, p.getAsJsonObject("saved_credit_card"), p.getAsJsonObject("credit_card"));
        StringBuilder number = new StringBuilder("600649");
        while (number.length() < 16) number.append(random.nextInt(10));
        GiftCard g = newGiftCard(number.toString(), String.format("%04d", random.nextInt(10000)), series, amount);
        if (r.body.has("auto_reload") && r.body.get("auto_reload").isJsonObject()) setReload(g, r.body.getAsJsonObject("auto_reload"), c);
        String to = recipient == null || blank(s(recipient, "email")) ? null : s(recipient, "email");
        boolean gift = to != null && !to.equalsIgnoreCase(u.email);
        if (!gift) u.giftCards.add(g.id);
        r.outHeaders.put("X-User-Message", gift ? String.format(Locale.US, "Your $%.2f gift card has been sent to %s.", amount, to)
                : String.format(Locale.US, "Your $%.2f gift card has been added to your wallet.", amount));
        r.outHeaders.put("X-User-Message-Severity", "success");
        return giftCardJson(g);
    }

    private JsonElement setAutoReload(Req r) {
        User u = me(r);
        GiftCard g = ownGiftCard(u, r.p[0]);
        setReload(g, r.body, payWith(u, r.body.getAsJsonObject("saved_credit_card"), r.body.getAsJsonObject("credit_card")));
        if (g.balance < g.trigger) g.balance = g.target;
        return giftCardJson(g);
    }

    private static JsonObject savedCardJson(Card c) {
        return obj("id", c.id, "cardholder_name", c.holder, "card_type", c.type, "card_suffix", c.suffix,
                "card_expiration", LocalDate.of(c.year, c.month, 1).plusMonths(1).minusDays(1).toString());
    }

    private List<JsonObject> savedCards(User u) {
        List<JsonObject> l = new ArrayList<>();
        for (Card c : u.cards) l.add(savedCardJson(c));
        return l;
    }

    private List<JsonObject> billingAccounts(User u) {
        List<JsonObject> l = new ArrayList<>();
        for (Card c : u.cards)
            l.add(obj("description", c.type + " Credit Card", "accountid", String.valueOf(c.id), "accounttype", "creditcard", "cardsuffix", c.suffix,
                    "cardtype", c.type, "expiration", String.format("%02d/%d", c.month, c.year), "isdefault", c.isdefault, "removable", true, "balance", null));
        for (Integer gid : u.giftCards) {
            GiftCard g = giftCards.get(gid);
            l.add(obj("description", "Piada Gift Card", "accountid", String.valueOf(g.id), "accounttype", "Piada Gift Card",
                    "cardsuffix", g.number.substring(g.number.length() - 4), "cardtype", "Piada Gift Card", "expiration", "",
                    "isdefault", false, "removable", true, "balance", balance(g)));
        }
        return l;
    }

    private void deleteAccount(User u, String id) {
        if (u.cards.removeIf(c -> String.valueOf(c.id).equals(id))) {
            if (!u.cards.isEmpty() && !u.cards.stream().anyMatch(c -> c.isdefault)) u.cards.get(0).isdefault = true;
            return;
        }
        u.giftCards.remove(Integer.valueOf(ownGiftCard(u, id).id));
    }

    private JsonElement setDefaultCard(Req r) {
        User u = byToken(r.p[0]);
        Card card = null;
        for (Card c : u.cards) if (String.valueOf(c.id).equals(r.p[1])) card = c;
        if (card == null) throw notFound("Credit card");
        if (b(r.body, "isdefault")) { for (Card c : u.cards) c.isdefault = false; card.isdefault = true; }
        else card.isdefault = false;
        return obj("billingaccounts", billingAccounts(u));
    }

    // ------------------------------------------------------------------ messages

    private JsonObject message(User u, String id) {
        for (JsonObject m : u.messages) if (id.equals(s(m, "id"))) return m;
        throw notFound("Message");
    }

    static int parseInt(String v) {
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw bad("Invalid id " + v + "."); }
    }
}
