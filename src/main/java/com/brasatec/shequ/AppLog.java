package com.brasatec.shequ;

import android.util.Log;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's diagnostic log: one line per event in Android's log.
 */
public final class AppLog {
    private static final String TAG = "AppLog";
    /** A throttled key logged again within this interval is dropped. */
    static final long THROTTLE_MS = 3_000;
    private static final Map<String, Long> lastLogged = new ConcurrentHashMap<>();

    /** The last resource a page requested, and when (set and read by WebViewManage). */
    public static volatile String lastResource = "";
    public static volatile String lastResourceTime = "";

    private AppLog() {
    }

    public static void logMessage(String event, String detail) {
        Log.i(TAG, event + " " + detail);
    }

    public static void logThrottled(String key, String detail) {
        long now = System.currentTimeMillis();
        Long last = lastLogged.get(key);
        if (last != null && now - last < THROTTLE_MS) {
            return;
        }
        lastLogged.put(key, now);
        logMessage(key, detail);
    }

    /** A URL's host and path for a log line. */
    public static String describeUrl(String url) {
        if (url == null) {
            return "null";
        }
        try {
            URI uri = new URI(url);
            if (uri.getHost() != null) {
                return uri.getHost() + (uri.getRawPath() == null ? "" : uri.getRawPath());
            }
        } catch (Exception ignored) {
        }
        return url;
    }
}
