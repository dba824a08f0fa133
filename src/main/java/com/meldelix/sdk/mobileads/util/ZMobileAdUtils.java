package com.meldelix.sdk.mobileads.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ZMobileAdUtils {
    private static final String LOG_TAG = ZMobileAdUtils.class.getSimpleName();

    /**
     * Reads a raw resource as UTF-8 text; null when the resource is missing or unreadable.
     */
    public static String readRawTextFile(Context context, int resId) {
        // 0 is never a valid resource id, so it means no resource and is not looked up.
        if (resId == 0) {
            return null;
        }
        try {
            return new String(readAll(context.getResources().openRawResource(resId)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Could not read raw resource " + resId, e);
            return null;
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closes the stream even when read throws, so the caller must not reuse it.
            in.close();
        }
    }
}
