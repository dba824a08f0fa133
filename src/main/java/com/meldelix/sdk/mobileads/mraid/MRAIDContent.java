package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * The page an MRAID creative is shown as: its HTML, fetched first when the payload is a URL, with
 * the MRAID scripts put in its head (a fragment goes into the raw/format page).
 */
public class MRAIDContent {
    private static final String LOG_TAG = MRAIDContent.class.getSimpleName();

    /**
     * The content subtype of creatives that use the MRAID extensions (they call mraid.start()).
     */
    private static final String SUBTYPE_MRAID_EXTENSIONS = "mraidExt";

    private final AdContent.PayloadType mPayloadType;
    private final String mPayload;
    private final String mBaseUrl;
    private final String mFormat;
    private final String mScripts;
    private final boolean mUsingMRAIDExtensions;
    /**
     * This is written on the executor thread and read on the main thread after the post, hence
     * volatile.
     */
    private volatile String mData;

    private MRAIDContent(AdContent content, String format, String scripts) {
        mPayloadType = content.getPayloadType();
        mPayload = content.getPayload();
        String baseUrl = content.getPayloadBaseUrl();
        // A URL payload with no base URL of its own resolves relative links against the payload
        // URL itself.
        if (baseUrl == null && mPayloadType == AdContent.PayloadType.URL) {
            baseUrl = mPayload;
        }
        mBaseUrl = baseUrl;
        mFormat = format;
        mScripts = scripts;
        // The match ignores case, so "MRAIDEXT" also enables the extensions.
        mUsingMRAIDExtensions = SUBTYPE_MRAID_EXTENSIONS.equalsIgnoreCase(content.getSubType());
    }

    public static MRAIDContent createFromAdContent(AdContent content, Context context) {
        String format = ZMobileAdUtils.readRawTextFile(context, resource(context, "format"));
        StringBuilder scripts = new StringBuilder();
        // Scripts are joined in this order. A resource whose text comes back null is skipped
        // rather than failing the load.
        for (String name : new String[] {"zmraid", "mraid_ext", "mraid_internal"}) {
            String script = ZMobileAdUtils.readRawTextFile(context, resource(context, name));
            if (script != null) {
                scripts.append(script).append('\n');
            }
        }
        return new MRAIDContent(content, format, scripts.toString());
    }

    private static int resource(Context context, String name) {
        // getIdentifier answers 0 when the app has no raw resource of that name.
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    /**
     * Makes the page, fetching the payload on the executor when it is a URL; the block runs on the
     * main thread, with no data when the page could not be made.
     */
    public void load(Executor executor, final CompletionBlock<MRAIDContent> completionBlock) {
        // The block always runs through the main looper, even for an HTML payload that is ready at
        // once, so it never runs inside load itself.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Runnable complete = new Runnable() {
            @Override
            public void run() {
                completionBlock.onComplete(MRAIDContent.this);
            }
        };
        if (mPayloadType == AdContent.PayloadType.HTML) {
            mData = wrap(mPayload);
            mainHandler.post(complete);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // An empty or null URL payload skips the fetch and completes with no data.
                    if (mPayload != null && mPayload.length() > 0) {
                        SimpleHttpResponse response = new SimpleHttpRequest(mPayload).execute();
                        // Only 2xx statuses count: 204 passes, while 304 and the 0 of a request
                        // that got no answer do not.
                        if (response.getStatusCode() / 100 == 2) {
                            mData = wrap(response.getBodyText());
                        } else {
                            AdLog.e(LOG_TAG, "Could not fetch " + mPayload + ": " + response.getStatusCode() + " " + response.getError());
                        }
                    }
                    mainHandler.post(complete);
                }
            });
        }
    }

    private String wrap(String html) {
        if (html == null || html.length() == 0) {
            return null;
        }
        String tag = "<script>" + mScripts + "</script>";
        String lower = html.toLowerCase(Locale.US);
        // The scripts go right after the first "<head>" in any case. A head tag with attributes
        // does not match this test.
        int head = lower.indexOf("<head>");
        if (head >= 0) {
            return html.substring(0, head + 6) + tag + html.substring(head + 6);
        }
        int htmlTag = lower.indexOf("<html");
        if (htmlTag >= 0) {
            // With no head, one is added right after the closing '>' of the html tag.
            int end = lower.indexOf('>', htmlTag) + 1;
            return html.substring(0, end) + "<head>" + tag + "</head>" + html.substring(end);
        }
        if (mFormat == null) {
            return tag + html;
        }
        // The format receives the scripts as its first argument and the fragment as its second.
        return String.format(mFormat, mScripts, html);
    }

    /**
     * The page; null until loaded, and when loading failed.
     */
    public String getData() {
        return mData;
    }

    /**
     * The base URL relative links in the page resolve against.
     */
    public String getURL() {
        return mBaseUrl;
    }

    public String getMimeType() {
        return "text/html";
    }

    public String getEncoding() {
        return "UTF-8";
    }

    public boolean isUsingMRAIDExtensions() {
        return mUsingMRAIDExtensions;
    }
}
