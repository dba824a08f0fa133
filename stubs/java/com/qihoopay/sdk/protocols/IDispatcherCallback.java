// Stand-in for the Qihoo 360 pay SDK (not rebuilt): the callback that gets the pay screen's result.
package com.qihoopay.sdk.protocols;

public interface IDispatcherCallback {
    /** data: JSON {"error_code": 0 paid, 1 failed, -1 cancelled, "error_msg": text}. */
    void onFinished(String data);
}
