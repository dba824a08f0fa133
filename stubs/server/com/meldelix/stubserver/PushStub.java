// Stand-in for the push backend (not rebuilt): the pushNotification.* DAPI methods, answered from
// the request, with each user's contact list and message permissions kept while the server runs.
package com.meldelix.stubserver;

import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The game of a call is the app id of its session token ("a"); an anonymous token names none.
 * Permissions are "on" or "off"; getPermissionList lists the message types set for the game.
 */
final class PushStub {
    /** Device tokens in the contact list, per zid. */
    private static final Map<String, Set<String>> CONTACTS = new ConcurrentHashMap<>();
    /** {"<messageType>":{"channel":{"android":"on|off"}}} per zid and game. */
    private static final Map<String, JSONObject> EVENTS = new ConcurrentHashMap<>();
    private static final AtomicLong MESSAGE_IDS = new AtomicLong();

    private PushStub() {
    }

    static void install(StubServer s) {
        DapiStub.METHODS.put("pushNotification.addToContactList", PushStub::addToContactList);
        DapiStub.METHODS.put("pushNotification.removeFromContactList", PushStub::removeFromContactList);
        DapiStub.METHODS.put("pushNotification.setAppLevelPermission", PushStub::setAppLevelPermission);
        DapiStub.METHODS.put("pushNotification.setMessageLevelPermission", PushStub::setMessageLevelPermission);
        DapiStub.METHODS.put("pushNotification.getPermissionList", PushStub::getPermissionList);
        DapiStub.METHODS.put("pushNotification.send", PushStub::send);
    }

    private static Set<String> contacts(JSONObject args) throws Exception {
        return CONTACTS.computeIfAbsent(args.getString("zid"), k -> ConcurrentHashMap.newKeySet());
    }

    /** {"status":true} once the device token is in the user's list; an empty token is not added. */
    private static Object addToContactList(JSONObject args, Object token) throws Exception {
        String device = args.getJSONObject("contact").getString("token");
        if (!device.isEmpty()) {
            contacts(args).add(device);
        }
        return new JSONObject().put("status", !device.isEmpty());
    }

    /** {"status":true} when the token was in the list. */
    private static Object removeFromContactList(JSONObject args, Object token) throws Exception {
        String device = args.getJSONObject("contact").getString("token");
        return new JSONObject().put("status", contacts(args).remove(device));
    }

    private static String permission(JSONObject args) throws Exception {
        String permission = args.getString("permission");
        if (!permission.equals("on") && !permission.equals("off")) {
            throw new IllegalArgumentException("permission must be on or off: " + permission);
        }
        return permission;
    }

    private static Object setAppLevelPermission(JSONObject args, Object token) throws Exception {
        String group = args.getString("group");
        if (!group.equals("marketing") && !group.equals("transactional")) {
            throw new IllegalArgumentException("unknown group " + group);
        }
        return new JSONObject().put("group", group).put("permission", permission(args));
    }

    private static JSONObject events(JSONObject args, Object token) throws Exception {
        return EVENTS.computeIfAbsent(args.getString("zid") + "/" + game(token), k -> new JSONObject());
    }

    private static Object setMessageLevelPermission(JSONObject args, Object token) throws Exception {
        String type = String.valueOf(Integer.parseInt(args.getString("messageType")));
        String permission = permission(args);
        JSONObject events = events(args, token);
        synchronized (events) {
            events.put(type, new JSONObject().put("channel", new JSONObject().put("android", permission)));
        }
        return new JSONObject().put("messageType", type).put("permission", permission);
    }

    private static Object getPermissionList(JSONObject args, Object token) throws Exception {
        JSONObject events = events(args, token);
        JSONObject game;
        synchronized (events) {
            game = new JSONObject().put(game(token), new JSONObject().put("event", new JSONObject(events.toString())));
        }
        return new JSONObject().put("permission",
                new JSONObject().put("game", new JSONObject().put("game", game)));
    }

    /** A message id for a message with a body to a receiver. */
    private static Object send(JSONObject args, Object token) throws Exception {
        String receiver = args.getJSONObject("receiver").getString("zid");
        args.getJSONObject("messageBody").getJSONObject("android");
        return new JSONObject().put("messageId", String.valueOf(MESSAGE_IDS.incrementAndGet()))
                .put("messageType", args.getString("messageType")).put("receiver", receiver);
    }

    private static String game(Object token) {
        return token instanceof JSONObject ? ((JSONObject) token).optString("a") : "";
    }
}
