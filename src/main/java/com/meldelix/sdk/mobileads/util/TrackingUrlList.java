/*
 * Keeps a copy of a line item's tracking URLs and, on each requestUrls call, sends one GET per URL
 * on the shared thread pool. Nothing comes back to the caller; every answer is only logged.
 */
package com.meldelix.sdk.mobileads.util;

import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Third-party tracking URLs of a line item, pinged with a GET each; the answers are only logged.
 */
public class TrackingUrlList {
    private final List<String> mUrls;
    private final String mLogTag;

    public TrackingUrlList(List<String> trackingUrls, String logTag) {
        // A null list becomes empty, so requestUrls then sends nothing; the copy keeps later
        // changes to the caller's list out.
        mUrls = trackingUrls == null ? new ArrayList<String>() : new ArrayList<String>(trackingUrls);
        mLogTag = logTag;
    }

    public void requestUrls() {
        for (final String url : mUrls) {
            ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    SimpleHttpResponse response = new SimpleHttpRequest(url).execute();
                    // Integer division keeps the hundreds digit, so 204 gives 2 and passes, while
                    // 301 gives 3 and is warned about.
                    if (response.getStatusCode() / 100 != 2) {
                        AdLog.w(mLogTag, "Tracking url " + url + " failed: " + response.getStatusCode() + " " + response.getError());
                    } else if (AdLog.isEnabled()) {
                        AdLog.v(mLogTag, "Tracking url " + url + " answered " + response.getStatusCode());
                    }
                }
            });
        }
    }
}
