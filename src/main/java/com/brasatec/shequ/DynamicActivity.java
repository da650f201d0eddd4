/*
 * Hosts the community site. onCreate puts the cached injection scripts into WebViewManage's static
 * fields and starts fetching fresh copies. It then builds the first WebView in the layer, loads
 * the url extra and schedules a DownloadSaveTask after 300 ms. Web downloads become Request
 * objects queued on DownloadManger from a background thread, and the back key walks
 * WebViewManage's history before leaving the screen. The file chooser result goes to
 * MyWebChromeClient's pending callback. Pause, resume and destroy pass on to WebViewManage, and
 * destroy also cancels the timer and closes the loading overlay.
 */
package com.brasatec.shequ;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.brasatec.shequ.downloader.DownloadManger;
import com.brasatec.shequ.downloader.Request;

import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.Executors;

import base.BaseActivity;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The community screen: the entry site in WebViewManage's stack of WebViews.
 */
public class DynamicActivity extends BaseActivity implements DownloadListener {
    public final String TAG = "DynamicActivity";
    public WebViewManage manage;
    /**
     * Kept so onDestroy can cancel the delayed task if the screen closes before it runs.
     */
    private Timer startupTimer;

    /**
     * Preferences file that holds both scripts under app_inject and app_xuanfu, each with its
     * fetch version under a _v key.
     */
    static final String SCRIPTS_PREFS = "inject_scripts";
    static final String APP_INJECT_PATH = "/js/app-inject.js";
    static final String XUANFU_PATH = "/js/app-xuanfu.js";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic);
        String url = getIntent().getStringExtra("url");

        // 先用缓存的注入脚本，再拉取新版本供下次启动
        SharedPreferences prefs = getSharedPreferences(SCRIPTS_PREFS, MODE_PRIVATE);
        // With nothing cached yet, both fields start as empty strings.
        WebViewManage.injectAppScript = prefs.getString("app_inject", "");
        WebViewManage.injectXuanfuScript = prefs.getString("app_xuanfu", "");
        fetchScripts(url);

        RelativeLayout layer = findViewById(R.id.layer);
        manage = new WebViewManage(this, layer);
        WebView webView = manage.createWebView();
        manage.addView(webView);
        webView.loadUrl(url);

        DownloadManger.getInstance().init(this);

        startupTimer = new Timer();
        // Timer runs the task on its own background thread after 300 ms, not on the UI thread.
        startupTimer.schedule(new DownloadSaveTask(this, 1), 300);
    }

    /** The deferred start-up step, run on the UI thread by StartupTask. */
    final void runStartupStep() {
        // The delayed task can fire after the user has left; no floating ball is attached to a
        // finishing or destroyed activity.
        if (isFinishing() || isDestroyed()) return;
        FloatingBallHelper.attach(this, new DynamicActivityHolder(this));
    }

    private void fetchScripts(String entryUrl) {
        if (entryUrl == null) return;
        // Trailing slashes are stripped so the paths join cleanly: a base ending in /app/ becomes
        // /app, and the script is fetched from /app/js/app-inject.js.
        String base = entryUrl.replaceAll("/+$", "");
        // The current time as a query value makes each request URL distinct from earlier ones; the
        // same value is given to the callbacks, which receive it as the version to store.
        String version = String.valueOf(System.currentTimeMillis());
        OkHttpClient client = HttpClientFactory.createClientBuilder().build();
        // The last argument tells the two callbacks apart: 0 for the inject script, 1 for the
        // xuanfu script.
        client.newCall(new okhttp3.Request.Builder().url(base + APP_INJECT_PATH + "?v=" + version).build())
                .enqueue(new DownloadCallback2(this, version, 0));
        client.newCall(new okhttp3.Request.Builder().url(base + XUANFU_PATH + "?v=" + version).build())
                .enqueue(new DownloadCallback2(this, version, 1));
    }

    /**
     * apply writes in the background; the stored script is read back only in onCreate, on the next
     * launch.
     */
    public void saveCachedScript(String content, String version) {
        getSharedPreferences(SCRIPTS_PREFS, MODE_PRIVATE).edit()
                .putString("app_inject", content).putString("app_inject_v", version).apply();
    }

    public void saveCachedXuanfuScript(String content, String version) {
        getSharedPreferences(SCRIPTS_PREFS, MODE_PRIVATE).edit()
                .putString("app_xuanfu", content).putString("app_xuanfu_v", version).apply();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        Request request = new Request(url);
        request.setUserAgent(userAgent == null ? "" : userAgent);
        // The referer is the URL currently shown in the topmost WebView of the stack.
        request.setReferer(manage.getTopView().getWebView().getUrl());
        // The file name is derived from the URL, the Content-Disposition header and the MIME type.
        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
        request.build();
        // Enqueueing runs on a new single-thread executor, off the UI thread.
        Executors.newSingleThreadExecutor().execute(() ->
                DownloadManger.getInstance().enqueue(request, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "download failed " + url, e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Only closes the response to release it; this callback does not read the
                        // body.
                        response.close();
                    }
                }));
    }

    @Override
    public void onBackPressed() {
        // Goes back inside the WebView stack first; the activity closes only when there is no
        // history left.
        if (manage != null && manage.canGoBack()) {
            manage.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the file chooser started by MyWebChromeClient are handled here.
        if (requestCode != MyWebChromeClient.FILE_CHOOSER_REQ) return;
        ValueCallback<android.net.Uri[]> callback = MyWebChromeClient.getPendingFileCallback();
        if (callback != null) {
            // Only a successful pick with a URI is passed on; a cancel or an empty result sends
            // null, which ends the page's chooser request without a file.
            boolean picked = resultCode == RESULT_OK && data != null && data.getData() != null;
            callback.onReceiveValue(picked ? new android.net.Uri[] {data.getData()} : null);
        }
        // Cleared even when no callback was pending, so the next chooser starts fresh.
        MyWebChromeClient.clearPendingFileCallback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (manage != null) manage.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (manage != null) manage.resumeTimers();
    }

    @Override
    protected void onDestroy() {
        // Teardown runs before super.onDestroy, so the timer, the overlay and the WebViews are
        // released while the activity is still intact.
        if (startupTimer != null) startupTimer.cancel();
        EightdRoughtLoadView.stopLoading();
        if (manage != null) manage.destroy();
        super.onDestroy();
    }
}
