package com.meldelix.sdk.economy.remoteservice;

import org.json.JSONObject;

/**
 * Receives the reply of a remote service request. On error the data is the reply's JSON body,
 * or null.
 */
public interface RemoteRequestListener {

	void onSuccess(JSONObject data);

	void onError(int errorCode, String message, JSONObject data);
}
