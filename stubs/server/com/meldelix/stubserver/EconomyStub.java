// Stand-in for the economy API server (not rebuilt): answers the economy SDK's DAPI calls from the
// request and a small catalog, signing player data, game config and messages with the receipt key.
package com.meldelix.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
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
 */
public final class EconomyStub {
    public static final String PATH = "/economy/";

    /** The app's EconomyReceiptKey meta-data; tests that configure another key set it here. */
    public static final String DEFAULT_RECEIPT_KEY = "stand-in-receipt-key";

    private static volatile String receiptKey = DEFAULT_RECEIPT_KEY;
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
        public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());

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

    public static void setReceiptKey(String key) {
        receiptKey = key;
    }

    /** The catalog the server answers from; tests may change it (for example "catalog_version"). */
    public static JSONObject catalog() {
        return catalog;
    }

    /** The server's record of a user (by user id), or null before the user's first call. */
    public static Player player(String userId) {
        return players.get(userId);
    }

    /** Back to the default catalog and key, with no players. */
    public static void reset() {
        receiptKey = DEFAULT_RECEIPT_KEY;
        catalog = defaultCatalog();
        players.clear();
    }

    static StubServer.Reply handle(StubServer.Request r) throws JSONException {
        if (!r.method.equals("POST")) return StubServer.Reply.text(405, "POST only\n");
        String payload = null;
        for (String pair : r.bodyText().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("payload")) {
                payload = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1);
            }
        }
        if (payload == null) return StubServer.Reply.text(400, "no payload\n");
        JSONArray calls = new JSONObject(payload).getJSONArray("calls");
        JSONArray answers = new JSONArray();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            answers.put(answer(call.getString("method"), call.optJSONObject("params")));
        }
        return StubServer.Reply.json(new JSONObject().put("calls", answers).toString());
    }

    private static JSONObject answer(String method, JSONObject params) throws JSONException {
        if (params == null) params = new JSONObject();
        JSONObject data;
        switch (method.replace("-staging.", ".")) {
            case "VirtualGoods.getStartupData":
            case "VirtualGoods.merge":
                data = catalogBlock();
                copy(currenciesAndGoods(), data);
                data.put("player", playerJson(player(params), params));
                JSONObject config = catalog.getJSONObject("game_config");
                data.put("game_config", config);
                data.put("game_config_signature", sign(gameConfigText(config)));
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
                data = new JSONObject().put("reject", item(params.getJSONObject("purchase")) == null);
                break;
            case "InAppPurchase.handle":
                return handlePurchase(params);
            case "InAppPurchase.finish":
            case "InAppPurchase.recordFailure":
                data = new JSONObject().put("transaction_identifier",
                        params.getJSONObject("purchase").optString("transaction_identifier"));
                break;
            default:
                return new JSONObject().put("error", new JSONObject().put("type", "404").put("message", "no such method: " + method));
        }
        return new JSONObject().put("data", data.toString());
    }

    /** The catalog item the purchase names by processor_sku, or null. */
    private static JSONObject item(JSONObject purchase) throws JSONException {
        String sku = purchase.optString("processor_sku");
        for (String list : new String[]{"original_items", "override_items"}) {
            JSONArray items = catalog.getJSONArray(list);
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getString("processor_sku").equals(sku)) return items.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * A store's receipt for a catalog item: the player gets the item's grants, answered with the
     * transaction signed "id---c0,c1,...---good,qty,..." and the player; an unknown item is
     * rejected (428).
     */
    private static JSONObject handlePurchase(JSONObject params) throws JSONException {
        JSONObject purchase = params.getJSONObject("purchase");
        JSONObject item = item(purchase);
        if (item == null) {
            return new JSONObject().put("error", new JSONObject().put("type", "428").put("message", "unknown item"));
        }
        String id = purchase.getString("transaction_identifier");
        Player p = player(params);
        JSONArray currencies = item.optJSONArray("virtual_currency_adjustments");
        JSONArray goods = item.optJSONArray("good_adjustments");
        List<String> currencyText = new ArrayList<>();
        for (int i = 0; i < p.balance.length; i++) {
            long amount = currencies == null ? 0 : currencies.optLong(i, 0);
            p.balance[i] += amount;
            currencyText.add(Long.toString(amount));
        }
        List<String> goodText = new ArrayList<>();
        for (int i = 0; goods != null && i < goods.length(); i++) {
            for (Iterator<String> k = goods.getJSONObject(i).keys(); k.hasNext(); ) {
                String code = k.next();
                int qty = goods.getJSONObject(i).getInt(code);
                p.inventory.merge(code, qty, Integer::sum);
                goodText.add(code);
                goodText.add(Integer.toString(qty));
            }
        }
        JSONObject transaction = new JSONObject().put("transaction_identifier", id)
                .put("virtual_currency_adjustments", currencies == null ? new JSONArray() : currencies)
                .put("good_adjustments", goods == null ? new JSONArray() : goods)
                .put("transaction_verification_signature",
                        sign(id + "---" + String.join(",", currencyText) + "---" + String.join(",", goodText)))
                .put("economy_digest", sign(id));
        JSONObject data = new JSONObject().put("transaction", transaction).put("player", playerJson(p, params));
        return new JSONObject().put("data", data.toString());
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
                .put("inventory_expiries", new JSONObject())
                .put("balance_signature", sign(String.join(",", balance)))
                .put("inventory_signature", sign(String.join(",", inventoryText)))
                .put("inventory_expiries_signature", sign(""))
                .put("zid", p.zid)
                .put("track", 1)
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

    /** The game config as signed: "key,value" pairs in key order, values in org.json's text. */
    private static String gameConfigText(JSONObject config) throws JSONException {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> k = config.keys(); k.hasNext(); ) keys.add(k.next());
        Collections.sort(keys);
        List<String> parts = new ArrayList<>();
        for (String key : keys) {
            parts.add(key);
            parts.add(String.valueOf(config.get(key)));
        }
        return String.join(",", parts);
    }

    /** HMAC-SHA256 of the text with the receipt key, in lower-case hex. */
    public static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(receiptKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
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
