// Stand-in for the economy API server (not rebuilt): answers the economy SDK's DAPI calls from the
// request and a small catalog, signing player data, game config and messages with the receipt key;
// virtual transactions (client receipts checked, results signed), coupons, incentives, counters and
// custom attributes change the players it keeps. Calls without a valid session token are refused.
package com.meldelix.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The economy's DAPI endpoint at {@link #PATH}: POST form "version=1.2&payload={calls:[{method,
 * params}], token}", answered with {"calls":[{"data":"<JSON text>"} | {"error":{type,message}}]}.
 * Players are made on first sight from the catalog's "starting_player" and kept by user id.
 * A call whose payload carries no valid session token gets the top-level error core.authException.
 * The REST transport's real-money history is answered at PATH + "account".
 */
public final class EconomyStub {
    public static final String PATH = "/economy/";

    /** The app's EconomyReceiptKey meta-data. */
    private static final String RECEIPT_KEY = "stand-in-receipt-key";

    private static volatile JSONObject catalog = defaultCatalog();
    private static final Map<String, Player> players = new ConcurrentHashMap<>();
    private static final AtomicLong nextZid = new AtomicLong(1001);

    private EconomyStub() {
    }

    static void install(StubServer s) {
        s.route(PATH, EconomyStub::handle);
    }

    /** A player as the server keeps it. */
    public static final class Player {
        public final String zid;
        public final long[] balance;
        public final Map<String, Integer> inventory = new ConcurrentHashMap<>();
        /** Expiry (ms since the epoch) of each good granted for a duration. */
        public final Map<String, Long> expiries = new ConcurrentHashMap<>();
        public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());
        public volatile int track = 1;
        /** Counter totals by day and type, as setPlayerCounters adds them. */
        public final Map<String, Map<String, Integer>> counters = new ConcurrentHashMap<>();
        /** Custom attributes by blob. */
        public final Map<String, Map<String, String>> attributes = new ConcurrentHashMap<>();
        /** Real-money purchases the server recorded, in the history's form. */
        public final List<JSONObject> purchases = Collections.synchronizedList(new ArrayList<>());
        final Set<String> usedCoupons = ConcurrentHashMap.newKeySet();
        final Set<String> preparedIncentives = ConcurrentHashMap.newKeySet();

        Player(String zid, JSONObject start) throws JSONException {
            this.zid = zid;
            JSONArray b = start.getJSONArray("balance");
            balance = new long[b.length()];
            for (int i = 0; i < b.length(); i++) balance[i] = b.getLong(i);
            JSONObject inv = start.getJSONObject("inventory");
            for (Iterator<String> k = inv.keys(); k.hasNext(); ) {
                String code = k.next();
                inventory.put(code, inv.getInt(code));
            }
            JSONArray m = start.getJSONArray("player_messages");
            for (int i = 0; i < m.length(); i++) messages.add(m.getJSONObject(i));
        }
    }

    /** The catalog the server answers from; tests may change it (for example "catalog_version"). */
    public static JSONObject catalog() {
        return catalog;
    }

    /** The server's record of a user (by user id), or null before the user's first call. */
    public static Player player(String userId) {
        return players.get(userId);
    }

    /** Back to the default catalog, with no players. */
    public static void reset() {
        catalog = defaultCatalog();
        players.clear();
    }

    static StubServer.Reply handle(StubServer.Request r) throws JSONException {
        if (!r.method.equals("POST")) return StubServer.Reply.text(405, "POST only\n");
        if (r.path.equals(PATH + "account")) {
            // The REST transport's real-money history, for the player named by its me_zid header.
            Player p = players.get(String.valueOf(r.header("me_zid")));
            if (p == null) return StubServer.Reply.text(404, "no such player\n");
            return StubServer.Reply.json(history(p).toString());
        }
        String payload = null;
        for (String pair : r.bodyText().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("payload")) {
                payload = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1);
            }
        }
        if (payload == null) return StubServer.Reply.text(400, "no payload\n");
        JSONObject request = new JSONObject(payload);
        if (!validSession(request.opt("token"))) {
            JSONObject error = new JSONObject().put("type", "core.authException").put("message", "no valid session");
            return StubServer.Reply.json(new JSONObject().put("error", error).toString());
        }
        JSONArray calls = request.getJSONArray("calls");
        JSONArray answers = new JSONArray();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            answers.put(answer(call.getString("method"), call.optJSONObject("params")));
        }
        return StubServer.Reply.json(new JSONObject().put("calls", answers).toString());
    }

    /** An anonymous token, or a social network session naming its user and access token. */
    private static boolean validSession(Object token) {
        if (token instanceof String) return !((String) token).isEmpty();
        JSONObject session = token instanceof JSONObject ? ((JSONObject) token).optJSONObject("session") : null;
        return session != null && !session.optString("user_id").isEmpty() && !session.optString("access_token").isEmpty();
    }

    private static JSONObject answer(String method, JSONObject params) throws JSONException {
        if (params == null) params = new JSONObject();
        JSONObject data;
        switch (method.replace("-staging.", ".")) {
            case "VirtualGoods.merge":
                merge(player(params), params.optString("otherZid"));
                // then answered like the start-up
            case "VirtualGoods.getStartupData":
                data = catalogBlock();
                copy(currenciesAndGoods(), data);
                data.put("player", playerJson(player(params), params));
                JSONObject config = catalog.getJSONObject("game_config");
                data.put("game_config", config);
                data.put("game_config_signature", sign(pairsText(config)));
                data.put("serverTime", iso(new Date()));
                break;
            case "VirtualGoods.getUserState":
                data = new JSONObject().put("player", playerJson(player(params), params))
                        .put("catalog_version", catalog.getString("catalog_version"));
                break;
            case "VirtualGoods.getCatalog":
                data = catalogBlock();
                break;
            case "VirtualGoods.getCurrenciesAndGoods":
                data = currenciesAndGoods();
                break;
            case "Track.logCount":
                data = new JSONObject();
                break;
            case "InAppPurchase.screen":
                data = new JSONObject().put("reject", item(params.getJSONObject("purchase").optString("processor_sku")) == null);
                break;
            case "InAppPurchase.handle":
                return handlePurchase(params);
            case "InAppPurchase.finish":
            case "InAppPurchase.recordFailure":
                data = new JSONObject().put("transaction_identifier",
                        params.getJSONObject("purchase").optString("transaction_identifier"));
                break;
            case "VirtualGoods.createTransaction":
                return createTransaction(player(params), params);
            case "VirtualGoods.revertTransaction": {
                Player p = player(params);
                if (params.getJSONObject("revertTransaction").getInt("track") != p.track) {
                    return failure("422", "track does not match", null).put("code", "INVALID_TRACK_CHECKPOINT");
                }
                p.track++;
                data = new JSONObject().put("player", playerJson(p, params));
                break;
            }
            case "VirtualGoods.prepareIncentive": {
                String sku = params.getJSONObject("incentive").getString("processor_sku");
                boolean known = item(sku) != null;
                if (known) player(params).preparedIncentives.add(sku);
                data = new JSONObject().put("prepared", known);
                break;
            }
            case "VirtualGoods.recordEvents":
                data = new JSONObject().put("recorded", params.getJSONArray("events").length());
                break;
            case "VirtualGoods.setPlayerCounters": {
                Player p = player(params);
                JSONObject days = params.getJSONObject("playerCounters");
                synchronized (p.counters) {
                    for (Iterator<String> d = days.keys(); d.hasNext(); ) {
                        String day = d.next();
                        Map<String, Integer> totals = p.counters.computeIfAbsent(day, k -> new ConcurrentHashMap<>());
                        JSONObject counts = days.getJSONObject(day);
                        for (Iterator<String> c = counts.keys(); c.hasNext(); ) {
                            String type = c.next();
                            totals.merge(type, counts.getInt(type), Integer::sum);
                        }
                    }
                }
                data = new JSONObject();
                break;
            }
            case "VirtualGoods.setCustomAttributes": {
                Player p = player(params);
                JSONObject blobs = params.getJSONObject("customAttributes");
                for (Iterator<String> b = blobs.keys(); b.hasNext(); ) {
                    String blob = b.next();
                    JSONObject values = blobs.getJSONObject(blob);
                    Map<String, String> stored = p.attributes.computeIfAbsent(blob, k -> new ConcurrentHashMap<>());
                    for (Iterator<String> k = values.keys(); k.hasNext(); ) {
                        String key = k.next();
                        stored.put(key, values.getString(key));
                    }
                }
                data = attributes(p, null);
                break;
            }
            case "VirtualGoods.getCustomAttributes":
                data = attributes(player(params), params.optString("blobKey", null));
                break;
            case "InAppPurchase.getTransactionHistory":
                data = history(player(params));
                break;
            default:
                return failure("404", "no such method: " + method, null);
        }
        return data(data);
    }

    /**
     * A store's receipt for a catalog item: the player gets the item's grants, answered with the
     * transaction signed "id---c0,c1,...---good,qty,..." and the player, and kept for the history
     * (item, time, totals paid); an unknown item is rejected (428).
     */
    private static JSONObject handlePurchase(JSONObject params) throws JSONException {
        JSONObject purchase = params.getJSONObject("purchase");
        JSONObject item = item(purchase.optString("processor_sku"));
        if (item == null) {
            return failure("428", "unknown item", null);
        }
        String id = purchase.getString("transaction_identifier");
        Player p = player(params);
        long[] delta = new long[p.balance.length];
        Map<String, Long> goods = new LinkedHashMap<>();
        addItem(item, 1, delta, goods);
        apply(p, delta, goods, false);
        JSONObject transaction = adjustments(id, null, null, delta, goods, Collections.emptyMap()).put("economy_digest", sign(id));
        p.purchases.add(new JSONObject().put("item_code", item.getString("item_code"))
                .put("occurred_at", purchase.getString("occurred_at"))
                .put("transaction_identifier", id)
                .put("tracking_id", purchase.opt("tracking_id"))
                .put("total_price_amount", total(purchase, "unit_price_amount"))
                .put("total_price_currency_code", purchase.getString("unit_price_currency_code"))
                .put("localized_total_price_amount", total(purchase, "localized_unit_price_amount"))
                .put("localized_total_price_currency_code", purchase.getString("localized_unit_price_currency_code")));
        return data(new JSONObject().put("transaction", transaction).put("player", playerJson(p, params)));
    }

    /** The purchase's unit price times its quantity, as the history's text. */
    private static String total(JSONObject purchase, String unitPrice) throws JSONException {
        return String.valueOf(purchase.getDouble(unitPrice) * purchase.optInt("quantity", 1));
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> k = from.keys(); k.hasNext(); ) {
            String key = k.next();
            to.put(key, from.get(key));
        }
    }

    /** The catalog, always whole: the client replaces what it has. */
    private static JSONObject catalogBlock() throws JSONException {
        JSONObject block = new JSONObject();
        for (String key : new String[]{"original_items", "override_items", "categories", "campaigns", "experiments"}) {
            block.put(key, catalog.getJSONArray(key));
        }
        block.put("last_items_timestamp", catalog.getString("updated_at"));
        block.put("force_update_items", true);
        block.put("catalog_version", catalog.getString("catalog_version"));
        return block;
    }

    private static JSONObject currenciesAndGoods() throws JSONException {
        return new JSONObject().put("virtual_currency_config", catalog.getJSONObject("virtual_currency_config"))
                .put("goods", catalog.getJSONArray("goods"))
                .put("last_goods_timestamp", catalog.getString("updated_at"))
                .put("force_update_goods", true)
                .put("catalog_version", catalog.getString("catalog_version"));
    }

    /** The caller's player: by the user id it sends (or its cached zid), made on first sight. */
    private static Player player(JSONObject params) throws JSONException {
        String userId = params.optString("userId", params.optString("gwfUserId", params.optString("zid", params.optString("gwfZid", "anonymous"))));
        Player p = players.get(userId);
        if (p == null) {
            p = new Player(String.valueOf(nextZid.getAndIncrement()), catalog.getJSONObject("starting_player"));
            Player known = players.putIfAbsent(userId, p);
            if (known != null) p = known;
        }
        return p;
    }

    /** PLAYER with its three signatures; messages the request acknowledged are left out. */
    private static JSONObject playerJson(Player p, JSONObject params) throws JSONException {
        JSONObject start = catalog.getJSONObject("starting_player");
        List<String> balance = new ArrayList<>();
        JSONArray balanceJson = new JSONArray();
        JSONArray realBalance = new JSONArray();
        for (long b : p.balance) {
            balance.add(Long.toString(b));
            balanceJson.put(b);
            realBalance.put(0);
        }
        List<String> codes = new ArrayList<>(p.inventory.keySet());
        Collections.sort(codes);
        List<String> inventoryText = new ArrayList<>();
        for (String code : codes) {
            inventoryText.add(code);
            inventoryText.add(String.valueOf(p.inventory.get(code)));
        }
        JSONObject expiries = new JSONObject();
        for (Map.Entry<String, Long> e : p.expiries.entrySet()) expiries.put(e.getKey(), iso(new Date(e.getValue())));
        Set<String> acknowledged = new HashSet<>(Arrays.asList(params.optString("acknowledgedPlayerMessages").split(",")));
        JSONObject messages = new JSONObject();
        synchronized (p.messages) {
            for (JSONObject m : p.messages) {
                if (!acknowledged.contains(m.getString("code"))) messages.put(m.getString("code"), messageJson(m));
            }
        }
        return new JSONObject()
                .put("balance", balanceJson)
                .put("real_balance", realBalance)
                .put("inventory", new JSONObject(p.inventory))
                .put("active_cohorts", start.getJSONObject("active_cohorts"))
                .put("inventory_expiries", expiries)
                .put("balance_signature", sign(String.join(",", balance)))
                .put("inventory_signature", sign(String.join(",", inventoryText)))
                .put("inventory_expiries_signature", sign(pairsText(expiries)))
                .put("zid", p.zid)
                .put("track", p.track)
                .put("real_transaction_count", 0)
                .put("updated_at", iso(new Date()))
                .put("player_messages", messages);
    }

    /** A message with its verification signature: "code---c0,c1,...---good,qty,...". */
    private static JSONObject messageJson(JSONObject m) throws JSONException {
        JSONObject json = new JSONObject(m.toString());
        List<String> currencies = new ArrayList<>();
        JSONArray c = m.getJSONArray("currency_adjustments");
        int n = catalog.getJSONObject("virtual_currency_config").getInt("number_of_virtual_currencies");
        for (int i = 0; i < n; i++) currencies.add(Long.toString(c.optLong(i, 0)));
        List<String> goods = new ArrayList<>();
        JSONArray g = m.getJSONArray("good_adjustments");
        for (int i = 0; i < g.length(); i++) {
            JSONObject entry = g.getJSONObject(i);
            for (Iterator<String> k = entry.keys(); k.hasNext(); ) {
                String code = k.next();
                goods.add(code);
                goods.add(Long.toString(entry.getLong(code)));
            }
        }
        json.put("date", iso(new Date()));
        json.put("transaction_verification_signature",
                sign(m.getString("code") + "---" + String.join(",", currencies) + "---" + String.join(",", goods)));
        return json;
    }

    /** A failed call: {"error":{type, message[, data]}}; data is sent as JSON text. */
    private static JSONObject failure(String type, String message, JSONObject data) throws JSONException {
        JSONObject error = new JSONObject().put("type", type).put("message", message);
        if (data != null) error.put("data", data.toString());
        return new JSONObject().put("error", error);
    }

    /** A transaction the server refuses for good (HTTP 428 in the REST transport). */
    private static final class Rejected extends Exception {
        Rejected(String message) {
            super(message);
        }
    }

    /**
     * VirtualGoods.createTransaction: one virtual transaction, a batch ("transactions"), a coupon
     * ("coupon_code") or an incentive (a sku with x_data and no identifier).
     */
    private static JSONObject createTransaction(Player p, JSONObject params) throws JSONException {
        synchronized (EconomyStub.class) {
            if (params.has("transactions")) {
                JSONArray sent = params.getJSONArray("transactions");
                JSONArray results = new JSONArray();
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject t = sent.getJSONObject(i);
                    try {
                        results.put(transact(p, t).put("ok", true));
                    } catch (Rejected e) {
                        // The client stops at the first failure; so does the server.
                        results.put(new JSONObject().put("transaction_identifier", t.optString("transaction_identifier"))
                                .put("ok", false).put("permanent_failure", true).put("error_message", e.getMessage()));
                        break;
                    }
                }
                return data(new JSONObject().put("player", playerJson(p, params)).put("virtual_transactions", results));
            }
            JSONObject t = params.getJSONObject("transaction");
            try {
                JSONObject done;
                if (t.has("coupon_code")) {
                    String code = t.getString("coupon_code");
                    JSONObject coupon = catalog.getJSONObject("coupons").optJSONObject(code);
                    if (coupon == null) {
                        return failure("422", "no such coupon: " + code, null).put("error_reason", "COUPON_CODE_NOT_FOUND");
                    }
                    if (!p.usedCoupons.add(code)) {
                        return failure("422", "coupon already used: " + code, null).put("error_reason", "COUPON_CODE_USED_BY_PLAYER");
                    }
                    long[] delta = new long[p.balance.length];
                    Map<String, Long> goods = new LinkedHashMap<>();
                    addItem(coupon, 1, delta, goods);
                    apply(p, delta, goods, false);
                    done = adjustments(t.getString("transaction_identifier"), t.getString("occurred_at"), "coupon", delta, goods,
                            Collections.emptyMap());
                } else if (!t.has("transaction_identifier")) {
                    String sku = t.getString("processor_sku");
                    if (!p.preparedIncentives.remove(sku)) {
                        return failure("422", "incentive not prepared: " + sku, null);
                    }
                    long[] delta = new long[p.balance.length];
                    Map<String, Long> goods = new LinkedHashMap<>();
                    addItem(item(sku), 1, delta, goods);
                    apply(p, delta, goods, false);
                    return data(new JSONObject().put("player", playerJson(p, params)));
                } else {
                    done = transact(p, t);
                }
                return data(new JSONObject().put("player", playerJson(p, params)).put("virtual_transaction", done));
            } catch (Rejected e) {
                return failure("428", e.getMessage(), new JSONObject().put("player", playerJson(p, params)));
            }
        }
    }

    private static JSONObject data(JSONObject data) throws JSONException {
        return new JSONObject().put("data", data.toString());
    }

    /**
     * Checks the client's receipt, applies the transaction to the player (a transfer or a gift also
     * to the receiver; "__migration" and "__sync" set the values) and answers the player's
     * adjustments with their verification signature "id---c0,c1,...---good,qty,...".
     */
    private static JSONObject transact(Player p, JSONObject t) throws JSONException, Rejected {
        String id = t.getString("transaction_identifier");
        int n = p.balance.length;
        long[] delta = new long[n];
        Map<String, Long> goods = new LinkedHashMap<>();
        Map<String, Long> durations = new LinkedHashMap<>();
        long[] received = new long[n];
        Map<String, Long> receivedGoods = new LinkedHashMap<>();
        Player receiver = null;
        if (t.has("receiver_zid")) {
            for (Player other : players.values()) {
                if (other.zid.equals(t.getString("receiver_zid"))) receiver = other;
            }
            if (receiver == null) throw new Rejected("no such receiver: " + t.getString("receiver_zid"));
        }
        String receipt = id + "---" + t.getString("occurred_at") + "---";
        if (t.has("processor_sku")) {
            String sku = t.getString("processor_sku");
            JSONObject item = item(sku);
            if (item == null) throw new Rejected("no such item: " + sku);
            receipt += sku;
            int quantity = t.getInt("quantity");
            if (t.has("virtual_currency_price_ordinal")) {
                int ordinal = t.getInt("virtual_currency_price_ordinal");
                delta[ordinal] -= item.getJSONArray("virtual_prices").getLong(ordinal) * quantity;
            }
            if (receiver != null) {
                addItem(item, quantity, received, receivedGoods);
            } else {
                addItem(item, quantity, delta, goods);
            }
        } else {
            JSONArray currencies = t.getJSONArray("virtual_currency_adjustments");
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                delta[i] = currencies.optLong(i, 0);
                parts.add(Long.toString(delta[i]));
            }
            List<String> goodParts = new ArrayList<>();
            JSONArray sent = t.getJSONArray("good_adjustments");
            for (int i = 0; i < sent.length(); i++) {
                String code = sent.getJSONObject(i).keys().next();
                JSONObject g = sent.getJSONObject(i).getJSONObject(code);
                goods.put(code, g.getLong("qty"));
                if (g.getLong("expiry_seconds") > 0) durations.put(code, g.getLong("expiry_seconds"));
                goodParts.add(code + "," + durations.getOrDefault(code, g.getLong("qty")));
            }
            receipt += String.join(",", parts) + "---" + String.join(",", goodParts);
            if (receiver != null) {
                // A transfer: the receiver gets what the player gives.
                for (int i = 0; i < n; i++) {
                    received[i] = delta[i];
                    delta[i] = -delta[i];
                }
                receivedGoods.putAll(goods);
                goods.replaceAll((code, qty) -> -qty);
            }
        }
        if (!sign(receipt).equals(t.optString("virtual_transaction_receipt"))) throw new Rejected("bad receipt");
        String reason = t.optString("reason");
        boolean set = reason.equals("__migration") || reason.equals("__sync");
        check(p, delta, goods, set);
        apply(p, delta, goods, set);
        if (receiver != null) apply(receiver, received, receivedGoods, false);
        // A good granted for a duration (in ms, as the client counts it) expires that long after
        // the transaction, or after its current expiry unless the transaction sets the values.
        long occurred = Instant.parse(t.getString("occurred_at")).toEpochMilli();
        for (Map.Entry<String, Long> d : durations.entrySet()) {
            p.expiries.put(d.getKey(), (set ? occurred : p.expiries.getOrDefault(d.getKey(), occurred)) + d.getValue());
        }

        return adjustments(id, t.getString("occurred_at"), reason, delta, goods, durations);
    }

    /**
     * A finished transaction's adjustments, signed "id---c0,c1,...---good,qty,..."; a good granted
     * for a duration is signed with its duration and listed in good_adjustment_expiries.
     */
    private static JSONObject adjustments(String id, String occurredAt, String reason, long[] delta, Map<String, Long> goods,
            Map<String, Long> durations) throws JSONException {
        List<String> currencyText = new ArrayList<>();
        JSONArray currencyJson = new JSONArray();
        for (long d : delta) {
            currencyText.add(Long.toString(d));
            currencyJson.put(d);
        }
        List<String> goodsText = new ArrayList<>();
        JSONArray goodsJson = new JSONArray();
        JSONArray expiriesJson = new JSONArray();
        for (Map.Entry<String, Long> g : goods.entrySet()) {
            goodsText.add(g.getKey() + "," + durations.getOrDefault(g.getKey(), g.getValue()));
            goodsJson.put(new JSONObject().put(g.getKey(), g.getValue()));
            if (durations.containsKey(g.getKey())) expiriesJson.put(new JSONObject().put(g.getKey(), durations.get(g.getKey())));
        }
        return new JSONObject().put("transaction_identifier", id)
                .put("occurred_at", occurredAt)
                .put("reason", reason)
                .put("virtual_currency_adjustments", currencyJson)
                .put("good_adjustments", goodsJson)
                .put("good_adjustment_expiries", expiriesJson)
                .put("transaction_verification_signature",
                        sign(id + "---" + String.join(",", currencyText) + "---" + String.join(",", goodsText)));
    }

    /** Adds what the catalog item grants, times the quantity. */
    private static void addItem(JSONObject item, int quantity, long[] delta, Map<String, Long> goods) throws JSONException {
        JSONArray currencies = item.optJSONArray("virtual_currency_adjustments");
        for (int i = 0; currencies != null && i < currencies.length(); i++) delta[i] += currencies.getLong(i) * quantity;
        JSONArray grants = item.optJSONArray("good_adjustments");
        for (int i = 0; grants != null && i < grants.length(); i++) {
            for (Iterator<String> k = grants.getJSONObject(i).keys(); k.hasNext(); ) {
                String code = k.next();
                goods.merge(code, grants.getJSONObject(i).getLong(code) * quantity, Long::sum);
            }
        }
    }

    private static void check(Player p, long[] delta, Map<String, Long> goods, boolean set) throws Rejected {
        for (int i = 0; i < delta.length; i++) {
            if ((set ? 0 : p.balance[i]) + delta[i] < 0) throw new Rejected("insufficient currency");
        }
        for (Map.Entry<String, Long> g : goods.entrySet()) {
            if ((set ? 0 : p.inventory.getOrDefault(g.getKey(), 0)) + g.getValue() < 0) throw new Rejected("insufficient goods");
        }
    }

    private static void apply(Player p, long[] delta, Map<String, Long> goods, boolean set) {
        for (int i = 0; i < delta.length; i++) p.balance[i] = (set ? 0 : p.balance[i]) + delta[i];
        for (Map.Entry<String, Long> g : goods.entrySet()) {
            p.inventory.put(g.getKey(), (int) ((set ? 0 : p.inventory.getOrDefault(g.getKey(), 0)) + g.getValue()));
        }
    }

    /** The other account's balances and inventory move to the player. */
    private static void merge(Player p, String otherZid) {
        for (Map.Entry<String, Player> e : players.entrySet()) {
            Player other = e.getValue();
            if (other != p && other.zid.equals(otherZid)) {
                Map<String, Long> goods = new LinkedHashMap<>();
                other.inventory.forEach((code, qty) -> goods.put(code, (long) qty));
                apply(p, other.balance, goods, false);
                players.remove(e.getKey());
            }
        }
    }

    /** The catalog item with this processor_sku, or null. */
    private static JSONObject item(String sku) throws JSONException {
        for (String list : new String[]{"original_items", "override_items"}) {
            JSONArray items = catalog.getJSONArray(list);
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getString("processor_sku").equals(sku)) return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** {"custom_attributes":{blob:{key:value}}}, all blobs or the one asked for. */
    private static JSONObject attributes(Player p, String blobKey) throws JSONException {
        JSONObject blobs = new JSONObject();
        for (Map.Entry<String, Map<String, String>> blob : p.attributes.entrySet()) {
            if (blobKey == null || blobKey.equals(blob.getKey())) blobs.put(blob.getKey(), new JSONObject(blob.getValue()));
        }
        return new JSONObject().put("custom_attributes", blobs);
    }

    private static JSONObject history(Player p) throws JSONException {
        synchronized (p.purchases) {
            return new JSONObject().put("player", new JSONObject().put("transactions", new JSONArray(p.purchases)));
        }
    }

    /**
     * An object as signed (the game config, the inventory expiries): "key,value" pairs in key
     * order, values in org.json's text.
     */
    private static String pairsText(JSONObject object) throws JSONException {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> k = object.keys(); k.hasNext(); ) keys.add(k.next());
        Collections.sort(keys);
        List<String> parts = new ArrayList<>();
        for (String key : keys) {
            parts.add(key);
            parts.add(String.valueOf(object.get(key)));
        }
        return String.join(",", parts);
    }

    /** HMAC-SHA256 of the text with the receipt key, in lower-case hex. */
    public static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(RECEIPT_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static JSONObject defaultCatalog() {
        try {
            return new JSONObject(CATALOG);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The small catalog: two currencies (coins, gems), two goods, and one item of each
     * stereotype. Positional arrays (prices, currency adjustments) follow the currency order.
     */
    private static final String CATALOG = """
        {
          "catalog_version": "1",
          "updated_at": "2016-01-01T00:00:00Z",
          "game_config": {},
          "virtual_currency_config": {"codes": ["coins", "gems"], "singular_names": ["Coin", "Gem"],
            "plural_names": ["Coins", "Gems"], "number_of_virtual_currencies": 2},
          "goods": [
            {"good_code": "booster", "name": "Booster", "durable": false, "good_type": "Consumable"},
            {"good_code": "vip_pass", "name": "VIP Pass", "durable": true, "good_type": "Durable"}
          ],
          "categories": [
            {"code": "coins", "name": "Coins", "description": "Coin packs"},
            {"code": "extras", "name": "Extras", "description": "Boosters and rewards"}
          ],
          "campaigns": [],
          "experiments": [],
          "original_items": [
            {"processor_sku": "com.meldelix.wonka.coins_small", "item_code": "coins_small", "name": "Small coin pack",
             "category_code": "coins", "stereotype": "purchasable", "real_purchase_available": true,
             "unit_price_currency_code": "USD", "unit_price_amount": "0.99",
             "localized_unit_price_currency_code": "USD", "localized_unit_price_amount": "0.99",
             "virtual_currency_adjustments": [1000, 0]},
            {"processor_sku": "booster", "item_code": "booster", "name": "Booster", "category_code": "extras",
             "stereotype": "purchasable", "virtual_purchase_available": true, "virtual_prices": [100],
             "good_adjustments": [{"booster": 1}]},
            {"processor_sku": "daily_reward", "item_code": "daily_reward", "name": "Daily reward", "category_code": "extras",
             "stereotype": "reward", "virtual_currency_adjustments": [50, 0]},
            {"processor_sku": "continue", "item_code": "continue", "name": "Continue", "category_code": "extras",
             "stereotype": "spend", "virtual_currency_adjustments": [0, -1]},
            {"processor_sku": "gems_to_coins", "item_code": "gems_to_coins", "name": "Gems to coins", "category_code": "coins",
             "stereotype": "exchange", "virtual_currency_adjustments": [200, -1]}
          ],
          "override_items": [],
          "coupons": {
            "FREECOINS": {"virtual_currency_adjustments": [25, 0], "good_adjustments": [{"booster": 1}]}
          },
          "starting_player": {
            "balance": [500, 5],
            "inventory": {"booster": 2},
            "active_cohorts": {"default": "Default"},
            "player_messages": [
              {"code": "welcome", "type": "global_grant", "title": "Welcome", "message": "Welcome to Wonka!",
               "currency_adjustments": [100, 0], "good_adjustments": []}
            ]
          }
        }
        """;
}
