package com.meldelix.core.dapi;

import com.meldelix.core.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One DAPI 1.1 call inside a batch.multiCall (DAPIEncoder1.encodeMultiCall): method, args and
 * request id, in the field names of the 1.1 payload.
 */
public class DAPIRequest1 {
    private static final String TAG = DAPIRequest1.class.getSimpleName();

    private final String mMethod;
    private final String mArgs;
    private final String mRequestId;

    public DAPIRequest1(String method, String args, String requestId) {
        mMethod = method;
        mArgs = args;
        mRequestId = requestId;
    }

    /**
     * The keys "a", "al" and "id" are the 1.1 payload's field names. org.json drops a key whose
     * value is null, so a null method or args leaves that field out.
     */
    @Override
    public String toString() {
        JSONObject call = new JSONObject();
        try {
            call.put("a", mMethod);
            call.put("al", mArgs);
            call.put("id", mRequestId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return call.toString();
    }
}
