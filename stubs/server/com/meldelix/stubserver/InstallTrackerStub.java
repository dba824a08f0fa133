// Stand-in for the install tracking server (not rebuilt): answers the tracker's event posts at
// /installtracker/<event> with a result built from the posted JSON.
package com.meldelix.stubserver;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class InstallTrackerStub {
    static final String PATH = "/installtracker/";

    private static final List<String> EVENTS = Arrays.asList(
            "app_launch", "app_open", "app_close", "payment_received", "network_map", "ftue_complete");

    private InstallTrackerStub() {
    }

    static void install(StubServer s) {
        s.route(PATH, r -> {
            String event = r.path.substring(PATH.length());
            JSONObject posted;
            try {
                posted = new JSONObject(r.bodyText());
            } catch (JSONException e) {
                return failure("body is not JSON");
            }
            if (!EVENTS.contains(event) || !event.equals(posted.optString("event"))) {
                return failure("unknown event " + event);
            }
            List<String> needed = Arrays.asList("app_id");
            if (event.equals("payment_received")) {
                needed = Arrays.asList("app_id", "amount");
            } else if (event.equals("network_map") || event.equals("ftue_complete")) {
                needed = Arrays.asList("app_id", "snid", "snuid");
            }
            for (String key : needed) {
                if (posted.optString(key).isEmpty()) {
                    return failure("missing " + key);
                }
            }
            JSONObject data = new JSONObject()
                    .put("event", event)
                    .put("app_id", posted.getString("app_id"))
                    .put("referrer", posted.optString("referrer"));
            return StubServer.Reply.json(new JSONObject().put("result", "success").put("data", data).toString());
        });
    }

    private static StubServer.Reply failure(String msg) throws JSONException {
        return StubServer.Reply.json(new JSONObject().put("result", "failure").put("msg", msg).toString());
    }
}
