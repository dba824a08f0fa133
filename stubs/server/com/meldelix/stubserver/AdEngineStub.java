// Stand-in for the ads SDK's ad engine (not rebuilt): answers its JSON-RPC calls with plain replies
// built from the request and from the line items a test gives it, and serves plain creatives.
package com.meldelix.stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad engine at /adengine (any path starting so): a form POST of version and
 * payload={"calls":[{"method":"plugin.name","params":{...}}],"token"}, answered
 * {"calls":[{"data":{...}}]}. Calls other than anonymousSession need a token it issued and has
 * not expired, or get a top-level auth.sessionExpired error (core.authException without a token).
 * Creatives are at /ads/image.png and /ads/page.html.
 */
public final class AdEngineStub {
    /** Signs the reward claims of incentivized line items. */
    private static final byte[] CLAIM_KEY = "stand-in-claim-key".getBytes(StandardCharsets.UTF_8);

    private static final Map<String, List<JSONObject>> lineItems = new HashMap<>();
    private static JSONObject config = new JSONObject();
    private static int reportStatus = 200;
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Map<String, Map<String, String>> attributes = new HashMap<>();
    private static final List<JSONObject> events = new ArrayList<>();
    private static int sessionCount = 0;
    private static String lastZid = null;

    private AdEngineStub() {
    }

    static void install(StubServer s) {
        s.route("/adengine", AdEngineStub::handle);
        s.route("/ads/", AdEngineStub::creative);
    }

    /** Forgets the line items, sessions, attributes and events; the configuration becomes {}. */
    public static synchronized void reset() {
        lineItems.clear();
        config = new JSONObject();
        reportStatus = 200;
        sessions.clear();
        attributes.clear();
        events.clear();
        lastZid = null;
    }

    /** The slot's line items in waterfall order (LineItem JSON); none answers the slot unfilled. */
    public static synchronized void setLineItems(String slot, JSONObject... items) {
        List<JSONObject> list = new ArrayList<>();
        Collections.addAll(list, items);
        lineItems.put(slot, list);
    }

    /** The payload of the ZAP_MAD_CONFIGURATION slot's line item. */
    public static synchronized void setConfig(JSONObject payload) {
        config = payload;
    }

    /** The HTTP status report calls get; 200 accepts them. */
    public static synchronized void setReportStatus(int status) {
        reportStatus = status;
    }

    /** Every session issued so far is refused from now on. */
    public static synchronized void expireSessions() {
        sessions.clear();
    }

    /** The events accepted so far. */
    public static synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public static synchronized List<String> eventTypes() {
        List<String> types = new ArrayList<>();
        for (JSONObject e : events) {
            types.add(e.optString("type"));
        }
        return types;
    }

    /** The user attributes stored for a zid (live). */
    public static synchronized Map<String, String> attributes(String zid) {
        return attributes.computeIfAbsent(zid, z -> new HashMap<>());
    }

    /** The zid of the last session issued. */
    public static synchronized String lastZid() {
        return lastZid;
    }

    /** The JSON payload of an ad engine request; null when it has none. */
    public static JSONObject payload(StubServer.Request r) throws JSONException {
        for (String pair : r.bodyText().split("&")) {
            if (pair.startsWith("payload=")) {
                return new JSONObject(URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    private static StubServer.Reply handle(StubServer.Request r) throws Exception {
        JSONObject body = payload(r);
        if (body == null) {
            return StubServer.Reply.text(400, "no payload\n");
        }
        JSONObject call = body.getJSONArray("calls").getJSONObject(0);
        String method = call.getString("method");
        String name = method.substring(method.lastIndexOf('.') + 1);
        JSONObject params = call.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }

        synchronized (AdEngineStub.class) {
            if (name.equals("anonymousSession")) {
                return data(anonymousSession(params));
            }
            String zid = sessions.get(body.optString("token", null));
            if (zid == null) {
                JSONObject error = new JSONObject().put("type", body.has("token") ? "auth.sessionExpired" : "core.authException")
                        .put("message", "no valid session");
                return StubServer.Reply.json(new JSONObject().put("error", error).toString());
            }
            switch (name) {
                case "selectAds":
                    return data(selectAds(params));
                case "report":
                    if (reportStatus != 200) {
                        return StubServer.Reply.text(reportStatus, "report refused\n");
                    }
                    JSONArray list = params.getJSONArray("events");
                    for (int i = 0; i < list.length(); i++) {
                        events.add(list.getJSONObject(i));
                    }
                    return data(new JSONObject().put("received", list.length()));
                case "setAttributes": {
                    JSONObject attrs = params.getJSONObject("attributes");
                    for (Iterator<String> keys = attrs.keys(); keys.hasNext();) {
                        String key = keys.next();
                        attributes(zid).put(key, attrs.getString(key));
                    }
                    return data(new JSONObject().put("attributes", attrs));
                }
                case "getAttributes": {
                    JSONObject attrs = new JSONObject();
                    JSONArray keys = params.getJSONArray("keys");
                    for (int i = 0; i < keys.length(); i++) {
                        String value = attributes(zid).get(keys.getString(i));
                        if (value != null) {
                            attrs.put(keys.getString(i), value);
                        }
                    }
                    return data(new JSONObject().put("attributes", attrs));
                }
                case "completeActivity":
                    return completeActivity(params);
                default:
                    return error("core.invalidMethod", "no method " + method);
            }
        }
    }

    /** A zid made from the device's user id, and a new token for it. */
    private static JSONObject anonymousSession(JSONObject params) throws JSONException {
        String userId = params.getString("userId");
        String zid = Long.toString(1_000_000_000L + (userId.hashCode() & 0x7fffffffL) % 1_000_000_000L);
        String token = "anon-" + params.optString("appId") + "-" + zid + "-" + (++sessionCount);
        sessions.put(token, zid);
        lastZid = zid;
        return new JSONObject().put("zid", zid).put("token", token);
    }

    private static JSONObject selectAds(JSONObject params) throws Exception {
        String requestId = params.getString("requestId");
        JSONArray names = params.getJSONArray("adSlotNames");
        JSONArray slots = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            String slot = names.getString(i);
            JSONObject result = new JSONObject().put("adSlotName", slot).put("requestId", requestId);
            List<JSONObject> items = lineItems.get(slot);
            if (items == null && slot.startsWith("ZAP_MAD_")) {
                String payload = slot.equals("ZAP_MAD_CONFIGURATION") ? config.toString() : "{}";
                items = Collections.singletonList(new JSONObject().put("adSlotType", "configuration")
                        .put("creativeType", "configuration").put("lineItemId", 1)
                        .put("contents", new JSONArray().put(new JSONObject().put("payloadType", "HTML").put("payload", payload))));
            }
            if (items == null || items.isEmpty()) {
                result.put("serverUnfulfilledBitmask", "1").put("errorMessage", "no fill");
            } else {
                JSONArray out = new JSONArray();
                for (int n = 0; n < items.size(); n++) {
                    JSONObject item = new JSONObject(items.get(n).toString());
                    item.put("impressionId", requestId + "-" + slot + "-" + n);
                    JSONObject reward = item.optJSONObject("reward");
                    if (reward != null && !item.has("credit")) {
                        String claim = new JSONObject().put("impressionId", item.getString("impressionId"))
                                .put("reward", reward).toString();
                        item.put("credit", new JSONObject().put("claimPayload", claim).put("claimSignature", sign(claim)));
                    }
                    out.put(item);
                }
                result.put("lineItems", out);
            }
            slots.put(result);
        }
        return new JSONObject().put("adSlots", slots);
    }

    /** Pays the reward of a claim this stand-in signed. */
    private static StubServer.Reply completeActivity(JSONObject params) throws Exception {
        String claim = params.optString("claimPayload", "");
        if (!sign(claim).equals(params.optString("claimSignature"))) {
            return error("adEngine.invalidClaim", "claim signature does not match");
        }
        return data(new JSONObject().put("reward", new JSONObject(claim).getJSONObject("reward")));
    }

    private static String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(CLAIM_KEY, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static StubServer.Reply data(JSONObject data) throws JSONException {
        JSONObject call = new JSONObject().put("data", data);
        return StubServer.Reply.json(new JSONObject().put("calls", new JSONArray().put(call)).toString());
    }

    private static StubServer.Reply error(String type, String message) throws JSONException {
        JSONObject call = new JSONObject().put("error", new JSONObject().put("type", type).put("message", message));
        return StubServer.Reply.json(new JSONObject().put("calls", new JSONArray().put(call)).toString());
    }

    private static StubServer.Reply creative(StubServer.Request r) throws Exception {
        switch (r.path) {
            case "/ads/image.png":
                return StubServer.Reply.of(200, "image/png", png(32, 32, 0x2e7d32));
            case "/ads/page.html":
                return StubServer.Reply.of(200, "text/html; charset=utf-8",
                        "<html><head></head><body><p>Stand-in creative</p></body></html>".getBytes(StandardCharsets.UTF_8));
            default:
                return StubServer.Reply.of(200, "text/plain", new byte[0]);
        }
    }

    /** A solid-colour RGB PNG. */
    private static byte[] png(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
