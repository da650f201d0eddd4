package com.brasatec.shequ;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.brasatec.shequ.jsObject.Core;

import util.AnimatorBase;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Manages WebView windows stack for navigation
public class WebViewManage {
    private static final String TAG = "WebViewManage";
    /**
     * Window stack: index 0 is the bottom and the last entry is the top. createWebView appends to
     * it, goBack removes from the end, and useWebViewByURL moves a match to the end.
     */
    private final ArrayList<WebViewWindow> webViewWindows;
    private final Context context;
    /**
     * Parent of every stacked WebView, each added with MATCH_PARENT. Later children draw above
     * earlier ones, which is why bringToFront is called whenever a lower window is revealed.
     */
    private final RelativeLayout layer;
    /**
     * Set by showErrorPage. Cleared when a non-error page starts or finishes and when goBack
     * closes a window. While true, shouldOverrideUrlLoading lets every navigation through
     * unhandled. It is shared by all windows, not kept per view.
     */
    private Boolean errorFlag = false;

    // Page-load progress/watchdog state (see scheduleWatchdog()).
    private int loadToken = 0;                       // Generation token for onPageStarted/onPageFinished/watchdog matching
    /**
     * Moved only when noteProgress sees a changed value, so repeated reports of the same
     * percentage still count as a stall. The watchdog measures stall time from here.
     */
    private volatile long lastProgressAt = 0L;       // Timestamp (ms) of last progress change
    /**
     * Starts at -1 and is reset to 0 by each non-error onPageStarted. A value of 100 or more makes
     * the watchdog stop without rescheduling.
     */
    private volatile int lastProgress = -1;          // Last reported progress value
    /**
     * Set by a main-frame HTTP error so that this load's onPageFinished skips all script
     * injection. Reset at each non-error onPageStarted.
     */
    private boolean httpErrorSeen = false;           // Whether current page load encountered an HTTP error
    /**
     * Set equal to lastProgressAt when a page starts; the 12000 ms slow-page limit counts from it.
     */
    private volatile long pageStartedAt = 0L;        // When the current page load started, to detect slow pages
    /**
     * Exposed through isOverlaySuppressed. Once set by the watchdog it stays true until the next
     * non-error onPageStarted.
     */
    private volatile boolean overlaySuppressed = false; // Set by watchdog to hide loading overlay for slow pages

    // Destroy all webviews and cleanup resources
    public void destroy() {
        webViewWindows.forEach(new WebViewWindowConsumer(1));
    }

    // Static utility methods for webview lifecycle management
    public static void destroyWindow(WebViewWindow win) {
        // Stops the view, clears its children and destroys it, but does not remove it from the
        // layer or from webViewWindows. Callers must do both themselves.
        WebView webView = win.getWebView();
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
    }

    /**
     * WebView.resumeTimers and pauseTimers act on every WebView in the process, not only this
     * window's.
     */
    public static void resumeWindowTimers(WebViewWindow window) {
        WebView webView = window.getWebView();
        webView.resumeTimers();
    }

    public static void pauseWindowTimers(WebViewWindow window) {
        WebView webView = window.getWebView();
        webView.pauseTimers();
    }

    // Constructor
    public WebViewManage(Context context, RelativeLayout layer) {
        this.webViewWindows = new ArrayList<>();
        this.context = context;
        this.layer = layer;
    }

    /**
     * No animation runs here: the view is only made visible, and any exception is logged rather
     * than thrown.
     */
    private void animateSlideIn(WebView webView) {
        try {
            webView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "slideIn error", e);
        }
    }

    /**
     * Hides the view, then runs endAction synchronously, even when hiding threw. This means the
     * destroy step passed by goBack always runs before goBack continues.
     */
    private void animateSlideOut(WebView webView, Runnable endAction) {
        try {
            webView.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e(TAG, "slideOut error", e);
        }
        if (null != endAction)
            endAction.run();
    }

    /**
     * Returns true when the URL was consumed here and the WebView must not load it. Schemes
     * starting with http or file (https included) return false, as do a null scheme and any
     * exception.
     */
    private boolean handleCustomScheme(Uri url) {
        try {
            String scheme = url.getScheme();
            if (null == scheme) {
                return false;
            }
            if (!scheme.startsWith("http") && !scheme.startsWith("file")) {
                // Lowercased so that matching against the blocked scheme names below ignores case.
                String lowerScheme = scheme.toLowerCase();
                // Kingsoft/WPS schemes are not handed to other apps
                if (lowerScheme.equals("kingsoft") || lowerScheme.equals("wpsdocs")
                        || lowerScheme.equals("kdocs") || lowerScheme.equals("wps")
                        || lowerScheme.equals("wpscloud") || lowerScheme.startsWith("kingsoft")
                        || lowerScheme.startsWith("wps")) {
                    // These schemes are swallowed: a toast is shown, nothing is launched, and
                    // returning true keeps the WebView from loading them.
                    AnimatorBase.showToast(context, "已在App内打开");
                    return true;
                }
                // Any other scheme goes to the system as ACTION_VIEW. If no activity can handle
                // it, startActivity throws and a toast is shown instead, but true is still
                // returned.
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW, url);
                    context.startActivity(it);
                } catch (Exception e) {
                    AnimatorBase.showToast(context, "应用找不到, 无法打开");
                }
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // Error page URL check
    private static boolean isErrorPageUrl(String url) {
        // Matches the URL that showErrorPage loads, including its query string, so the page start
        // and finish callbacks can tell the error page apart from real content.
        return url != null && url.startsWith("https://android_asset.com/error.html");
    }

    // Check if URL is KDocs/WPS related host
    private boolean isKdocsHost(String url) {
        // A host matches if it equals one of the bare domains or ends with one of them after a
        // dot, so any subdomain matches. A host that only ends with the same letters, with no dot
        // before them, does not. Null, unparsable or host-less URLs give false.
        if (url == null) return false;
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost();
            if (host == null) return false;
            String h = host.toLowerCase();
            return h.endsWith(".kdocs.cn") || h.endsWith(".wps.cn") || h.endsWith(".wps.com")
                    || h.endsWith(".kingsoft.com") || h.equals("kdocs.cn") || h.equals("wps.cn")
                    || h.equals("wps.com") || h.equals("kingsoft.com");
        } catch (Exception e) {
            return false;
        }
    }

    // Watchdog on progress, checked every second while the load is current:
    //   1. progress stalled for >=2500ms: stop the loader; below 55% show the
    //      timeout error page, otherwise hide the overlay;
    //   2. page takes too long (>=12s since onPageStarted) even though progress
    //      still advances: stop the loader and hide the overlay, the page is
    //      still allowed to keep loading.
    private void scheduleWatchdog(final WebView wv, final int myToken) {
        // Each run checks once after 1000 ms and reschedules itself only while progress is still
        // moving. A single load therefore has at most one pending check chain.
        wv.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A later onPageStarted, onPageFinished or showErrorPage has bumped loadToken,
                // which makes this chain stale.
                if (myToken != loadToken) {
                    return; // Navigation already moved on, ignore
                }
                if (lastProgress >= 100) {
                    return; // Loaded, nothing to do
                }
                long now = System.currentTimeMillis();
                // Example: progress last changed at 10000 ms, the page started at 9000 and now is
                // 12600. The stall is 2600 ms, which is at least 2500, so the stall branch runs
                // whatever the total time is.
                long stallMs = now - lastProgressAt;
                long totalMs = now - pageStartedAt;
                // The stall is checked before the total time, so a stalled page is handled even
                // before the 12 s limit.
                if (stallMs >= 2500) {
                    Log.w(TAG, "watchdog fired: progress stalled, release. lastProgress=" + lastProgress);
                    AppLog.logMessage("watchdog", "stall lastProgress=" + lastProgress
                            + " @" + AppLog.describeUrl(wv.getUrl())
                            + " lastRes=" + AppLog.lastResource + "@" + AppLog.lastResourceTime);
                    try {
                        EightdRoughtLoadView.stopLoading();
                    } catch (Exception ignored) {
                    }
                    // Stalled early: show error page instead of leaving blank loading.
                    if (lastProgress < 55) {
                        // Below 55% the load counts as failed: showErrorPage replaces it with type
                        // timeout and code -1009, and the return skips overlaySuppressed. At 55%
                        // or more the stall falls through, and only the loader is stopped and the
                        // overlay hidden.
                        try {
                            WebViewWindow hostWindow = getWindowByWebView(wv);
                            showErrorPage(wv, hostWindow, "timeout", -1009);
                            return;
                        } catch (Exception ignored) {
                            return;
                        }
                    }
                } else if (totalMs < 12000) {
                    // Page itself still loading normally, keep observing.
                    scheduleWatchdog(wv, myToken);
                    return;
                } else {
                    // Past 12000 ms with progress still moving, the loader is stopped but the load
                    // itself is not cancelled.
                    Log.w(TAG, "watchdog fired: page too slow " + totalMs + "ms, release overlay");
                    AppLog.logMessage("watchdog", "slow " + totalMs + "ms lastProgress="
                            + lastProgress + " @" + AppLog.describeUrl(wv.getUrl()));
                    try {
                        EightdRoughtLoadView.stopLoading();
                    } catch (Exception ignored) {
                    }
                }
                // Hide the overlay; the page keeps loading in the background.
                overlaySuppressed = true;
            }
        }, 1000);
    }

    // Records the latest load progress for the watchdog
    public void noteProgress(int progress) {
        // Only a changed value updates the timestamp; a report equal to the last one leaves the
        // stall timer running.
        if (progress != lastProgress) {
            lastProgress = progress;
            lastProgressAt = System.currentTimeMillis();
        }
    }

    public boolean isOverlaySuppressed() {
        return overlaySuppressed;
    }

    public WebViewWindow getTopView() {
        // ArrayList.get(-1) throws IndexOutOfBoundsException on an empty stack, so callers must
        // know at least one window exists.
        return webViewWindows.get(webViewWindows.size() - 1);
    }

    // Find WebViewWindow wrapper by its inner WebView instance
    public WebViewWindow getWindowByWebView(WebView webView) {
        // Compares by identity, so only the exact WebView instance matches. Views that are not, or
        // no longer, in the stack give null.
        if (webView == null) return null;
        for (WebViewWindow w : webViewWindows) {
            if (w.getWebView() == webView) {
                return w;
            }
        }
        return null;
    }

    // Show error page
    private void showErrorPage(WebView webView, WebViewWindow hostWindow, String type, int code) {
        // Runs at most once per window per load: errorPageShown is set here and cleared only by a
        // non-error onPageStarted. Without a host window the guard is skipped, so every call loads
        // the page.
        if (webView == null) return;
        try {
            if (hostWindow != null) {
                if (hostWindow.errorPageShown) return;
                hostWindow.errorPageShown = true;
            }
            // errorFlag lets the error page's own link navigations pass shouldOverrideUrlLoading
            // untouched.
            errorFlag = true;
            AppLog.logMessage("errpage", "type=" + type + " code=" + code
                    + " @" + AppLog.describeUrl(webView.getUrl()));
            try {
                EightdRoughtLoadView.stopLoading();
            } catch (Exception ignored) {
            }
            // Bumped before loadUrl so the failing load's watchdog exits. The error page's own
            // onPageStarted returns early and arms no new watchdog.
            loadToken++; // Invalidate the failing page's old watchdog/callbacks
            // The asset-origin branch of shouldInterceptRequest serves this URL from the bundled
            // assets. Type and code travel as query parameters, for example type=net&code=-2 for a
            // failed host lookup.
            String url = "https://android_asset.com/error.html?type=" + type + "&code=" + code;
            webView.loadUrl(url);
        } catch (Exception e) {
            Log.e(TAG, "showErrorPage error", e);
        }
    }

    // Add WebView to layer
    public void addView(WebView webView) {
        // Only adds the view to the layer; it does not push it onto webViewWindows, which
        // createWebView does.
        RelativeLayout.LayoutParams wrap = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layer.addView(webView, wrap);
    }

    // Back from error page
    public void backFromErrorPage() {
        try {
            goBack();
        } catch (Exception e) {
            Log.e(TAG, "backFromErrorPage error", e);
        }
    }

    // Navigation stack operations
    public boolean canGoBack() {
        // True when the top view has its own history or a lower window exists to return to, and
        // false for an empty stack. These are the two cases in which goBack acts.
        if (webViewWindows.size() <= 0) {
            return false;
        }
        WebViewWindow topWindow = webViewWindows.get(webViewWindows.size() - 1);
        WebView topWebView = topWindow.getWebView();
        if (topWebView.canGoBack() || webViewWindows.size() >= 2) {
            return true;
        }
        return false;
    }

    // Reload current page or go back if possible
    public void reloadOrBack() {
        // Unlike goBack, this never closes a window. It steps back in the top view's own history
        // or, when there is none, reloads the view.
        try {
            if (webViewWindows.size() <= 0) {
                return;
            }
            WebViewWindow topWindow = webViewWindows.get(webViewWindows.size() - 1);
            if (topWindow == null) {
                return;
            }
            WebView topWebView = topWindow.getWebView();
            if (topWebView == null) {
                return;
            }
            if (topWebView.canGoBack()) {
                topWebView.goBack();
            } else {
                topWebView.reload();
            }
        } catch (Exception e) {
            Log.e(TAG, "reloadOrBack error", e);
        }
    }

    // Script injection data
    public static String injectXuanfuScript = "";
    /**
     * Both strings are public static and shared by every manager. In this class only
     * injectXuanfuScript is read, in onPageFinished, and only when it is non-empty.
     */
    public static String injectAppScript = "";

    // Create new WebView instance with proper configuration
    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast"})
    public WebView createWebView() {
        Log.d(TAG, "createWebView (new stack window)");
        // Each call builds a new view and appends its window to the top of the stack, but does not
        // add the view to the layer. The caller must do that, as shouldOverrideUrlLoading does
        // with layer.addView.
        WebView webView = new WebView(context);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Stays transparent until onPageFinished, for a real page or the error page, sets it to
        // white.
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Create WebView wrapper
        WebViewWindow webViewWindow = new WebViewWindow(webView);

        // 滚动后自动贴边，且仅在小球可见时生效：
        // 滚动距离超过阈值时 post EdgeSnapRunnable，小球未显示时忽略滚动事件。
        try {
            // 6 dp rounded to whole pixels; for example, density 3.0 gives (int) 18.5 = 18 px.
            // Scroll changes smaller than this are ignored.
            final int scrollThresh = (int) (6 * context.getResources().getDisplayMetrics().density + 0.5f);
            // The ViewTreeObserver reports scroll changes for the whole attached hierarchy, so
            // each callback reads the position from this WebView itself.
            webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                int lastY = Integer.MIN_VALUE;
                @Override
                public void onScrollChanged() {
                    if (!webView.isAttachedToWindow()) { // its window was closed: drop the listener
                        layer.getViewTreeObserver().removeOnScrollChangedListener(this);
                        return;
                    }
                    int y = webView.getScrollY();
                    // The first event only records the starting position.
                    if (lastY == Integer.MIN_VALUE) { lastY = y; return; }
                    // lastY moves only on jumps of at least scrollThresh, so slow scrolling builds
                    // up until the distance from the last recorded point reaches the threshold.
                    if (Math.abs(y - lastY) < scrollThresh) return;
                    lastY = y;
                    View ball = FloatingBallHelper.layoutRef.get();
                    // Does nothing unless FloatingBallHelper holds a live layout and params and
                    // the ball is visible. EdgeSnapRunnable is then posted to the ball's queue
                    // rather than run inline.
                    if (ball == null || FloatingBallHelper.ballParams == null) return;
                    if (ball.getVisibility() != View.VISIBLE) return;
                    ball.post(new EdgeSnapRunnable());
                }
            });
        } catch (Throwable ignore) {}

        // WebView settings configuration
        WebSettings webSettings = webView.getSettings();

        // Fallback used when the package lookup fails.
        String ua = "0.0.0";
        try {
            ua = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] key = XorBase64Decoder.secretKey;
        // The marker is appended to the default agent, giving "<default agent>
        // twapp/<versionName>".
        ua = webSettings.getUserAgentString() + " twapp/" + ua;
        webSettings.setUserAgentString(ua);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Mixed content is blocked, so https pages cannot load http subresources; the asset URLs
        // used in this class are all https.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportMultipleWindows(false);

        // Disable remote WebView debugging.
        try {
            // A static setting that applies to every WebView in the app; it is set again on each
            // createWebView call.
            WebView.setWebContentsDebuggingEnabled(false);
        } catch (Throwable t) {
            Log.w(TAG, "disable webview debugging error", t);
        }

        webSettings.setLoadsImagesAutomatically(true);

        // Captured by the client below to open bundled files for intercepted requests.
        AssetManager assetManager = this.context.getAssets();

        // Core receives the context, this view and this manager; page scripts reach it as the
        // global object JSBridgePlugin.
        webView.addJavascriptInterface(new Core(this.context, webView, this), "JSBridgePlugin");
        webView.setWebChromeClient(new MyWebChromeClient(this.context, this));
        webView.setWebViewClient(new WebViewClient() {
            // HTTP errors: only the main frame shows the error page
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only respond to main frame errors (sub-frame 404 should not trigger navigation)
                if (request.isForMainFrame()) {
                    // Stays 0 when the status cannot be read. Only main-frame responses reach this
                    // branch.
                    int code = 0;
                    try {
                        code = errorResponse.getStatusCode();
                    } catch (Exception ignored) {
                    }
                    AppLog.logMessage("wvhttperr", "main HTTP " + code + " @" + AppLog.describeUrl(request.getUrl().toString()));
                    // Blocks script injection in this load's onPageFinished.
                    httpErrorSeen = true;
                    WebViewWindow hostWindow = getWindowByWebView(view);
                    String type = (code == 404) ? "404" : String.valueOf(code);
                    // Uses the same once-per-load guard as the watchdog and onReceivedError, so
                    // only the first failure of a load shows the page.
                    showErrorPage(view, hostWindow, type, code);
                } else {
                    AppLog.logThrottled("wvhttperr_sub", "sub HTTP @" + AppLog.describeUrl(request.getUrl().toString()));
                }
            }

            // Handle URL navigation events including custom schemes
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // While an error page is up, every navigation, custom schemes included, is left to
                // the WebView.
                if (errorFlag) {
                    // Let the error page handle; do not intercept navigation here
                    return false;
                }
                Uri url = request.getUrl();
                String urlString = url.toString();
                Log.d(TAG, "shouldOverrideUrlLoading " + urlString);
                AppLog.logThrottled("tap", "nav->" + AppLog.describeUrl(urlString));
                // Custom schemes are checked before the redirect test, so a redirect to a non-http
                // scheme is also caught.
                if(handleCustomScheme(url)) {
                    return true;
                }

                // Let WebView follow redirects itself
                if (request.isRedirect()) {
                    // Redirects continue in the same view instead of opening a new stacked window.
                    return false;
                }


                try {
                    // A navigation from a page on a matched host stays in this view and marks the
                    // window. Later links from that window then also stay in it, even after it has
                    // left those hosts.
                    if(isKdocsHost(view.getUrl())) {
                        WebViewWindow hostWindow = getWindowByWebView(view);
                        if(hostWindow != null) {
                            hostWindow.setFromKdocs(true);
                        }
                        Log.d(TAG, "in kdocs, keep all nav in current webview (no stack): " + urlString);
                        return false;
                    }
                    WebViewWindow hostWindow = getWindowByWebView(view);
                    if(hostWindow != null && Boolean.TRUE.equals(hostWindow.getFromKdocs())) {
                        Log.d(TAG, "from kdocs chain, keep all nav in current webview (no stack): " + urlString);
                        return false;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "kdocs fromkdocs no-stack check error", e);
                }

                // A GET request for the URL already shown reloads in place and still returns true.
                if (request.getUrl().toString().equals(view.getUrl())
                        && request.getMethod().equals("GET")) {
                    // Reload page for GET method
                    view.reload();
                } else {
                    // Check if webview with the same URL already exists
                    if (hasWebViewByURL(urlString)) {
                        // A window already open on this URL is reused: if it is the current view
                        // it is reloaded, otherwise useWebViewByURL brings it to the top.
                        if (view.getUrl().equals(urlString)) {
                            // If current webview has same URL, reload it
                            view.reload();
                            return true;
                        }
                        useWebViewByURL(urlString);
                    } else {
                        // Flush cookies to disk before creating a new WebView.
                        CookieManager.getInstance().flush();

                        // Create new webview window for new URL
                        WebView newWebView = createWebView();
                        // The current page URL is sent as referer. Headers passed to loadUrl apply
                        // to this first request only.
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("referer", view.getUrl());
                        newWebView.setVisibility(View.VISIBLE);
                        newWebView.loadUrl(urlString, extraHeaders);
                        // createWebView has already pushed the new window, so getWindowByWebView
                        // finds it. A new window opened directly on a matched host starts out
                        // marked.
                        try {
                            if (isKdocsHost(urlString)) {
                                WebViewWindow nw = getWindowByWebView(newWebView);
                                if (nw != null) {
                                    nw.setFromKdocs(true);
                                }
                                Log.d(TAG, "new kdocs window marked fromKdocs: " + urlString);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "mark new kdocs window error", e);
                        }
                        RelativeLayout.LayoutParams wrap = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        // Added after the older views, so it draws on top of them.
                        layer.addView(newWebView, wrap);

                        // Hide current webview(multi-stack)
                        WebViewWindow topWindow = webViewWindows.get(webViewWindows.size() - 2); // the new one is last
                        if (topWindow != null && topWindow.getWebView() != null && topWindow.getWebView() != newWebView) {
                            topWindow.getWebView().setVisibility(View.INVISIBLE);
                        }
                    }

                }
                // Return true to indicate that the URL should be overridden
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The legacy overload handles only custom schemes. Every other URL loads in the
                // same view, with no stacking.
                Log.d(TAG, "shouldOverrideUrlLoading(old) " + url);
                try {
                    Uri uri = Uri.parse(url);
                    if(handleCustomScheme(uri)) {
                        return true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "old shouldOverride error", e);
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished " + url);
                // For the error page, the loader is stopped and the view revealed, but errorFlag
                // and loadToken are left untouched. The flag therefore stays set until a real page
                // starts.
                if (isErrorPageUrl(url)) {
                    try {
                        EightdRoughtLoadView.stopLoading();
                    } catch (Exception ignored) {
                    }
                    // Error page is safe to reveal; set white bg + visible
                    view.setBackgroundColor(Color.WHITE);
                    // webViewWindow is the window created together with this client, so each view
                    // marks only its own window.
                    webViewWindow.setPageFinished(true);
                    view.setVisibility(View.VISIBLE);
                    super.onPageFinished(view, url);
                    return;
                }
                // A real page has finished: clear the error state and bump the token so its
                // watchdog stops.
                errorFlag = false;
                loadToken++; // Invalidate this load's pending watchdog
                AppLog.logMessage("nav_done", AppLog.describeUrl(url));
                view.setBackgroundColor(Color.WHITE);
                EightdRoughtLoadView.stopLoading();
                webViewWindow.setPageFinished(true);

                // Slide in new webview
                try {
                    // Both branches end with the view visible. An INVISIBLE view goes through
                    // animateSlideIn, which also only sets visibility.
                    if (view.getVisibility() == View.INVISIBLE) {
                        animateSlideIn(view);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "slide in page error", e);
                }
                // Skipped for any load that saw a main-frame HTTP error.
                if (!httpErrorSeen) {
                    // evaluateJavascript available in API 19+
                    view.evaluateJavascript("var d=document;var s=d.createElement('style');s.setAttribute('type', 'text/css');s.innerHTML = '.nex_forumbody{    overflow: hidden;}';d.head.appendChild(s);", null);
                    // Loads inject.js from the asset origin, which shouldInterceptRequest serves
                    // from the bundled assets.
                    view.evaluateJavascript("    var script = document.createElement(\"script\");\n" +
                            "    script.type = \"text/javascript\";\n" +
                            "    script.src = 'https://android_asset.com" + "/" + "inject.js';\n" +
                            "    document.body.appendChild(script);", null);

                    if (injectXuanfuScript != null && injectXuanfuScript.length() > 0) {
                        view.evaluateJavascript(injectXuanfuScript, null);
                    }
                }

                super.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Called on a WebView worker thread, not the UI thread.
                String url = request.getUrl().toString();
                // AppLog: remember the last requested resource and its time for diagnostics.
                AppLog.lastResource = AppLog.describeUrl(url);
                // A new formatter is made on each call, so no SimpleDateFormat instance is shared
                // between request threads.
                AppLog.lastResourceTime = new java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US)
                        .format(new java.util.Date());
                Log.d("shouldInterceptRequest", request.getUrl().toString());
                // Each path is relative both to the assets folder and to MainActivity.homeURL. A
                // request for homeURL plus one of these paths is answered from the bundled copy.
                String[] assetFiles = {"hzi/images/e.webp",
                    "hzi/images/icon_home_dynamic_press (1).png",
                    "hzi/images/icon_home_library_press.png",
                    "hzi/images/icon_home_mine_select (1).png",
                    "hzi/images/icon_home_rank_press (1).png",
                    "hzi/images/icon_mask_bar_establish44.webp",
                    "hzi/images/icon_yhxy_status_open.png",
                    "hzi/images/ic_discover_invite.png",
                    "hzi/images/ic_discover_qq.png",
                    "hzi/images/ic_home_icon_bt.png",
                    "hzi/images/ic_home_icon_game.png",
                    "hzi/images/ic_home_icon_h5.png",
                    "hzi/images/ic_home_icon_ol.png",
                    "hzi/images/ic_home_icon_open_service.png",
                    "hzi/images/ic_home_icon_subsci.png",
                    "hzi/images/ic_home_icon_test.png",
                    "hzi/images/leto_btn_new_game.png",
                    "hzi/images/leto_btn_play_around.png",
                    "hzi/images/leto_btn_recommended.png",
                    "hzi/js/jquery.min.js",
                    "hzi/js/md5.min.js",
                    "hzi/js/tailwind.min.css",
                    "hzi/js/app-chrome-inject.js",
                    "hzi/js/download.js",
                    "hzi/js/intersection-observer.js",
                    "hzi/js/lazyload.min.js",
                    "hzi/js/jquery.lazyload.js",
                    "hzi/js/hyperlist.js",
                    "hzi/js/jquery.barrager.js",
                    "hzi/js/barrager.css",
                    "hzi/images/gg.png",
                    "hzi/images/gg1.png",
                    "hzi/images/ic_home_icon_crack.png",
                    "hzi/images/ic_home_icon_gift.png",
                    "hzi/images/ic_home_icon_sonic.png",
                    "hzi/images/icon_home_main_top.png",
                    "hzi/images/icon_recommend_checked.png"
                };
                // The URL is trimmed the same way on each pass because tryLocalAsset needs an
                // exact match. For example, homeURL + "hzi/js/md5.min.js?v=2" becomes homeURL +
                // "hzi/js/md5.min.js" and is served locally.
                for (int i=0; i< assetFiles.length; i++) {
                    String assetFile = assetFiles[i];
                    // Compare without fragment (#...) and query (?...)
                    String pageUrl = url;
                    int cutIdx = pageUrl.indexOf('#');
                    if (cutIdx > 0) pageUrl = pageUrl.substring(0, cutIdx);
                    cutIdx = pageUrl.indexOf('?');
                    if (cutIdx > 0) pageUrl = pageUrl.substring(0, cutIdx);
                    WebResourceResponse response = tryLocalAsset(assetFile, pageUrl);
                    if (null != response) {
                        return response;
                    }
                }

                if (url.startsWith("https://android_asset.com/")) {
                    try {
                        // Strip fragment (#...) and query (?...) before filename extension
                        // mapping, otherwise URLs like ".html?type=404&code=404" break
                        // getContentTypeFor() (it only accepts exact file names).
                        String assetUrl = url.replace("https://android_asset.com/", "");
                        int hashIdx = assetUrl.indexOf('#');
                        if (hashIdx >= 0) assetUrl = assetUrl.substring(0, hashIdx);
                        int qIdx = assetUrl.indexOf('?');
                        if (qIdx >= 0) assetUrl = assetUrl.substring(0, qIdx);
                        // Pick the right MIME type for html vs non-html so the error page
                        // renders instead of being downloaded as binary.
                        String mime;
                        if (assetUrl.endsWith(".html")) {
                            mime = "text/html";
                        } else {
                            // getContentTypeFor gives null for names it does not know, and the
                            // response then carries a null MIME type.
                            mime = URLConnection.getFileNameMap().getContentTypeFor(assetUrl);
                        }
                        return new WebResourceResponse(mime, "UTF-8",
                                assetManager.open(assetUrl));
                    } catch (IOException e) {
                        // A missing asset falls through to the default handling, which lets the
                        // WebView request the URL from the network itself.
                        e.printStackTrace();
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }

            // Serve a bundled copy from the assets when the URL is that file under the home URL.
            private WebResourceResponse tryLocalAsset(String assetFile, String url) {
                // Exact string comparison against homeURL plus the path; the caller has already
                // removed the query and fragment.
                if (url.equals(MainActivity.homeURL + assetFile)) {
                    try {
                        String mimeType = URLConnection.getFileNameMap().getContentTypeFor(assetFile);
                        return new WebResourceResponse(mimeType, "UTF-8",
                                assetManager.open(assetFile));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted " + url);
                // Starting the error page does not reset the error state, show the loader or arm a
                // watchdog.
                if (isErrorPageUrl(url)) {
                    super.onPageStarted(view, url, favicon);
                    return;
                }
                errorFlag = false;
                httpErrorSeen = false;
                // Clears this window's once-per-load guard so that a new failure can show the
                // error page again.
                if (webViewWindow != null) webViewWindow.errorPageShown = false;
                AppLog.logMessage("nav_start", AppLog.describeUrl(url));
                try {
                    EightdRoughtLoadView.showLoading(context, "0");
                } catch (Exception e) {
                    Log.e(TAG, "onPageStarted showLoading error", e);
                }
                // Arm per-load gen counter and start watchdog
                final int myToken = ++loadToken;
                // Progress, stall time and start time restart together, so the first watchdog run
                // 1000 ms later sees a stall of about one second unless progress has moved.
                lastProgress = 0;
                lastProgressAt = System.currentTimeMillis();
                pageStartedAt = lastProgressAt;
                overlaySuppressed = false; // Reset so a new page starts with overlay enabled
                scheduleWatchdog(view, myToken);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    // Only treat MAIN FRAME errors as page-load failure (show error page).
                    // Sub-resource failures (img/js/css etc) must never hijack the page.
                    String mainUrl = view.getUrl();
                    // A failure counts as main-frame only when its URL equals the view's current
                    // URL. Any other URL is logged and ignored.
                    if (mainUrl != null && failingUrl != null && mainUrl.equals(failingUrl)) {
                        AppLog.logMessage("wverr", "main code=" + errorCode + " " + description + " @" + AppLog.describeUrl(failingUrl));
                        String type;
                        // Connection, host lookup, timeout and I/O codes give type net; every
                        // other code gives type http. For example, ERROR_HOST_LOOKUP yields
                        // type=net&code=-2.
                        if (errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_TIMEOUT || errorCode == ERROR_IO) {
                            type = "net";
                        } else {
                            type = "http";
                        }
                        WebViewWindow hostWindow = getWindowByWebView(view);
                        showErrorPage(view, hostWindow, type, errorCode);
                    } else {
                        Log.w(TAG, "onReceivedError ignored (sub-resource): " + failingUrl);
                        AppLog.logThrottled("wverr_sub", "code=" + errorCode + " @" + AppLog.describeUrl(failingUrl));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onReceivedError handle error", e);
                }
                // Runs after both main-frame and sub-resource errors, so any error stops the
                // loader.
                try { EightdRoughtLoadView.stopLoading(); } catch (Exception ignored) {}
            }
        });

        // Set download listener
        webView.setDownloadListener((DownloadListener) this.context);

        // Add to window list
        webViewWindows.add(webViewWindow);
        // The window is pushed before the caller loads a URL, so getWindowByWebView can find it
        // from the first callback.
        return webView;
    }

    // Go back
    public void goBack() {
        if (this.webViewWindows.size() <= 0) {
            return;
        }

        // Read before the loop. Every path through the loop either returns or ends in the
        // consumedKdocsBack return, so this value is used only when nothing was closed.
        WebViewWindow topWindow = this.webViewWindows.get(this.webViewWindows.size() - 1);
        if (webViewWindows.size() >= 2) {
            boolean consumedKdocsBack = false;
            // Pops top windows whose current URL is on a matched host while a lower window exists.
            // If such a view has history it goes back once and the method returns; otherwise it is
            // destroyed and removed, and the next window is checked.
            while (webViewWindows.size() >= 2
                    && isKdocsHost(webViewWindows.get(webViewWindows.size() - 1).getWebView().getUrl())) {
                consumedKdocsBack = true;
                WebViewWindow kdocsTop = webViewWindows.get(webViewWindows.size() - 1);
                WebView kdocsTopWebView = kdocsTop.getWebView();
                if (kdocsTopWebView.canGoBack()) {
                    kdocsTopWebView.goBack();
                    return;
                }
                WebViewWindow targetWindow = webViewWindows.get(webViewWindows.size() - 2);
                WebView targetWebView = targetWindow.getWebView();
                targetWebView.bringToFront();
                targetWebView.setVisibility(View.VISIBLE);
                // Close kdocs top window
                try {
                    kdocsTopWebView.stopLoading();
                    kdocsTopWebView.removeAllViews();
                    kdocsTopWebView.destroy();
                    // Removed from the layer as well as from the list, unlike destroyWindow.
                    layer.removeView(kdocsTopWebView);
                } catch (Exception e) {
                    Log.e(TAG, "destroy kdocs top error", e);
                }
                webViewWindows.remove(kdocsTop);
            }
            // If close happened, reload current top WebView to refresh
            if (consumedKdocsBack) {
                // After one or more windows were closed, the new top is shown, raised and reloaded
                // if it has a URL.
                WebViewWindow topWin = webViewWindows.get(webViewWindows.size() - 1);
                if (topWin != null && topWin.getWebView() != null) {
                    WebView wv = topWin.getWebView();
                    wv.setVisibility(View.VISIBLE);
                    wv.bringToFront();
                    wv.invalidate();
                    String url = wv.getUrl();
                    if (url != null && !url.isEmpty()) {
                        wv.reload();
                    }
                }
                return;
            }
        }

        // With a stacked window below, back always closes the top window
        if (this.webViewWindows.size() < 2 && topWindow.getWebView().canGoBack()) {
            topWindow.getWebView().goBack();
        } else {
            // Close webview
            if (this.webViewWindows.size() >= 2) {
                // The window below is raised and shown before the top is hidden and destroyed, so
                // the layer never shows an empty space.
                WebViewWindow secondTopWindow = this.webViewWindows.get(this.webViewWindows.size() - 2);
                WebView webView = this.webViewWindows.get(this.webViewWindows.size() - 1).getWebView();
                WebView secondTopWebView = secondTopWindow.getWebView();
                secondTopWebView.bringToFront();
                secondTopWebView.setVisibility(View.VISIBLE);
                // Close top view
                topWindow = this.webViewWindows.get(this.webViewWindows.size() - 1);
                animateSlideOut(webView, () -> {
                    try {
                        webView.stopLoading();
                        webView.removeAllViews();
                        webView.destroy();
                        layer.removeView(webView);
                    } catch (Exception e) {
                        Log.e(TAG, "destroy top error", e);
                    }
                });
            } else {
                // The single remaining window has no history, so it is destroyed and removed. The
                // stack is then empty: canGoBack returns false and getTopView throws.
                topWindow = this.webViewWindows.get(this.webViewWindows.size() - 1);
                if (topWindow.getWebView().canGoBack()) {
                    topWindow.getWebView().goBack();
                    return;
                }
                WebView webView = topWindow.getWebView();
                webView.stopLoading();
                webView.removeAllViews();
                webView.destroy();
                layer.removeView(webView);
            }
            // The destroy callback has already run synchronously by this point, so the window is
            // removed after its view is gone.
            this.webViewWindows.remove(topWindow);
            errorFlag = false; // An error page can only be in the closed window
        }
    }

    // Navigation stack helper methods
    public boolean hasWebViewByURL(String webURL) {
        // Scans every window and compares its current URL with equals.
        for (int i = 0; i < this.webViewWindows.size(); i++) {
            WebViewWindow webViewWindow = this.webViewWindows.get(i);
            if (webViewWindow.getWebView().getUrl().equals(webURL)) {
                return true;
            }
        }
        return false;
    }

    public void resumeTimers() {
        this.webViewWindows.forEach(new WebViewWindowConsumer(2));
    }

    public void pauseTimers() {
        this.webViewWindows.forEach(new WebViewWindowConsumer(0));
    }

    /**
     * Moves the first window whose current URL equals webURL to the end of the list and to the
     * front of the layer, then shows it. Windows that were above it remain in the layer, now below
     * it in both list order and z-order.
     */
    public void useWebViewByURL(String webURL) {
        for (int i = 0; i < this.webViewWindows.size(); i++) {
            WebViewWindow webViewWindow = this.webViewWindows.get(i);
            WebView webView = webViewWindow.getWebView();
            if (webView.getUrl().equals(webURL)) {
                this.webViewWindows.remove(webViewWindow);
                this.webViewWindows.add(webViewWindow);
                webView.bringToFront();
                webView.setVisibility(View.VISIBLE);
                // Pages whose URL contains hzi are shown as they are; all others are reloaded.
                if (!webView.getUrl().contains("hzi")) {
                    webView.reload();
                }
                break;
            }
        }

    }

    // Inner class to wrap WebView with additional metadata
    public class WebViewWindow {
        /**
         * Set once in the constructor.
         */
        WebView webview;
        /**
         * Once true, every later navigation from this window stays in it; no method here sets it
         * back to false.
         */
        Boolean fromKdocs = false;
        Boolean isPageFinished = false;

        // Per-WebView "error page shown" flag: showErrorPage runs at most once
        // per load of this WebView; reset in onPageStarted.
        boolean errorPageShown = false;

        public WebViewWindow(WebView webView) {
            this.webview = webView;
        }

        public Boolean getFromKdocs() {
            return fromKdocs;
        }

        public WebView getWebView() {
            return this.webview;
        }

        public void setFromKdocs(Boolean value) {
            this.fromKdocs = value;
        }

        public void setPageFinished(Boolean value) {
            this.isPageFinished = value;
        }
    }

}
