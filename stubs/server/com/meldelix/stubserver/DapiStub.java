// Stand-in for the DAPI server (not rebuilt): answers DAPI 1.2 calls with replies built from the
// request.
package com.meldelix.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A DAPI request is a POST whose body is {"c":[{"m":method,"al":{args},"n":id}],"t":token}; the
 * token is a session object {"a","n","u","s":{"user_id","access_token"}} or an anonymous
 * session's token string. The reply is {"result":"success","data":...} or
 * {"result":"failure","msg":...}. Methods are looked up in METHODS by name; add a method with
 * METHODS.put(name, handler).
 */
public final class DapiStub {

    /** Answers one DAPI method: returns the reply's data, or throws to fail with the message. */
    public interface Method {
        Object call(JSONObject args, Object token) throws Exception;
    }

    /** The DAPI base URL's path: the program's ZidServerURL setting points here. */
    public static final String PATH = "/zid/";

    /** The network id of zids in a mapping. */
    private static final String MELDELIX_SNID = "18";

    public static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    static {
        METHODS.put("zids.map", DapiStub::mapZids);
    }

    private DapiStub() {
    }

    static void install(StubServer s) {
        s.route(PATH, DapiStub::handle);
    }

    private static StubServer.Reply handle(StubServer.Request r) {
        String msg;
        try {
            JSONObject payload = new JSONObject(r.bodyText());
            JSONObject call = payload.getJSONArray("c").getJSONObject(0);
            String name = call.getString("m");
            Object token = payload.opt("t");
            Method method = METHODS.get(name);
            if (method == null) {
                msg = "unknown method " + name;
            } else if (!validSession(token)) {
                msg = "no valid session for " + name;
            } else {
                JSONObject args = call.optJSONObject("al");
                Object data = method.call(args != null ? args : new JSONObject(), token);
                return StubServer.Reply.json(new JSONObject().put("result", "success")
                        .put("data", data == null ? JSONObject.NULL : data).put("msg", "").toString());
            }
        } catch (Exception e) {
            msg = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return StubServer.Reply.json("{\"result\":\"failure\",\"msg\":" + JSONObject.quote(msg) + "}");
    }

    /** An anonymous token, or a session object for a user with a non-empty access token. */
    private static boolean validSession(Object token) {
        if (token instanceof String) {
            return !((String) token).isEmpty();
        }
        if (token instanceof JSONObject) {
            JSONObject t = (JSONObject) token;
            JSONObject s = t.optJSONObject("s");
            return !t.optString("a").isEmpty() && !t.optString("n").isEmpty()
                    && s != null && !s.optString("access_token").isEmpty();
        }
        return false;
    }

    /**
     * {"fromNetwork":snid,"uids":[uid...]} gives {uid:{snid:uid,"18":zid}}; a user's zid is
     * derived from the network and the uid, so the same user always maps to the same zid.
     */
    private static Object mapZids(JSONObject args, Object token) throws Exception {
        String network = args.getString("fromNetwork");
        JSONArray uids = args.getJSONArray("uids");
        JSONObject data = new JSONObject();
        for (int i = 0; i < uids.length(); i++) {
            String uid = uids.getString(i);
            data.put(uid, new JSONObject().put(network, uid).put(MELDELIX_SNID, zidFor(network, uid)));
        }
        return data;
    }

    private static String zidFor(String network, String uid) {
        return Long.toString(1000000000L + Math.floorMod((network + ":" + uid).hashCode(), 1000000000L));
    }
}
