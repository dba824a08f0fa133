// Stand-in for the Qihoo 360 pay SDK (not rebuilt): a pay request answers unpaid at once.
package com.qihoopay.insdk.matrix;

import android.app.Activity;
import android.content.Intent;

import com.qihoopay.sdk.protocols.IDispatcherCallback;

public class Matrix {
    private static final String UNPAID = "{\"error_code\":-1,\"error_msg\":\"cancelled\"}";

    private static String nextResult;

    /**
     * Answers the pay request at once: unpaid (cancelled), unless a test has set the result.
     */
    public static void invokeActivity(Activity activity, Intent intent, IDispatcherCallback callback) {
        String result;
        synchronized (Matrix.class) {
            result = nextResult != null ? nextResult : UNPAID;
            nextResult = null;
        }
        callback.onFinished(result);
    }

    /** For tests: the result the next pay request answers with. */
    public static synchronized void setNextResult(String json) {
        nextResult = json;
    }
}
