/*
 * Read-only view of the "permission" object returned by getPermissionList. Construction needs the
 * path permission.game.game, which holds one entry per game id; a missing level makes the
 * constructor throw. getGameIds lists those game ids, and getSubscribedMessageTypesForGame walks
 * one game's "event" entries to read each message type's "android" channel setting.
 */
package com.meldelix.api;

import android.annotation.SuppressLint;

import com.meldelix.core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class PushNotificationPermissions {

    private static final String TAG = PushNotificationPermissions.class.getSimpleName();

    private PushChannelPermissions mGames;

    public PushNotificationPermissions(JSONObject permissions) throws Exception {
        try {
            mGames = new PushChannelPermissions(permissions.getJSONObject("game"));
        } catch (JSONException e) {
            Log.e(TAG, "Cannot initialize push permissions", e);
            throw new Exception(e);
        }
    }

    public List<String> getGameIds() {
        ArrayList<String> gameIds = new ArrayList<String>();
        Iterator<?> iter = mGames.getGame().keys();
        while (iter.hasNext()) {
            gameIds.add((String) iter.next());
        }
        return gameIds;
    }

    /**
     * For example, an event entry {"5":{"channel":{"android":"off"}}} gives {5=false}. Any value
     * other than "off" gives true, and an empty or missing "android" value leaves the type out. A
     * non-numeric event key throws NumberFormatException, which this method does not catch.
     */
    public Map<Integer, Boolean> getSubscribedMessageTypesForGame(String gameId) {
        Map<Integer, Boolean> subscriptions = new HashMap<Integer, Boolean>();

        try {
            JSONObject event = mGames.getGame().getJSONObject(gameId).getJSONObject("event");

            Iterator<?> messageTypes = event.keys();

            while (messageTypes.hasNext()) {

                String messageType = (String) messageTypes.next();

                String enabled = event.getJSONObject(messageType).getJSONObject("channel").optString("android");

                if (enabled != null && !"".equals(enabled)) {
                    subscriptions.put(Integer.valueOf(messageType), !enabled.equals("off"));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not get permissions for game " + gameId, e);
            // A missing game or malformed entry discards the partial results, so the caller gets
            // an empty map rather than a partial one.
            subscriptions.clear();
        }

        return subscriptions;
    }

    /**
     * Holds the inner "game" object, whose keys are the game ids.
     */
    private class PushChannelPermissions {
        JSONObject mGame;

        public PushChannelPermissions(JSONObject permissions) throws JSONException {
            mGame = permissions.getJSONObject("game");
        }

        public JSONObject getGame() {
            return mGame;
        }
    }

}
