package com.brasatec.shequ;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.brasatec.shequ.jsObject.Core;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    /**
     * URL is the server root that the first window loads; PAGE2 is a page on the same host, used
     * as the link that opens a second window.
     */
    static final String URL = "http://127.0.0.1", PAGE2 = URL + "/page2.html";
    /**
     * Failed loads are sent to this address with "type" and "code" query parameters, and the
     * client serves src/main/assets/error.html when it is requested.
     */
    static final String ERROR = "https://android_asset.com/error.html";
    ActivityController<DynamicActivity> screen;
    DynamicActivity activity;
    WebView first;

    @Before
    public void setUp() throws Exception {
        StandIn.server();
        StandIn.bindDownloadService();
        // The scripts are static, so they keep their values from one activity to the next;
        // blanking them makes each test start without scripts left by an earlier one.
        WebViewManage.injectAppScript = WebViewManage.injectXuanfuScript = "";
        screen = open(URL);
        activity = screen.get();
        first = top(activity);
    }

    /**
     * setup() runs create, start and resume, so the activity has already loaded the "url" extra in
     * its first WebView when this returns.
     */
    static ActivityController<DynamicActivity> open(String url) {
        return Robolectric.buildActivity(DynamicActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DynamicActivity.class).putExtra("url", url)).setup();
    }

    static WebView top(DynamicActivity a) {
        return a.manage.getTopView().getWebView();
    }

    static WebViewClient client(WebView v) {
        return shadowOf(v).getWebViewClient();
    }

    static WebChromeClient chrome(WebView v) {
        return shadowOf(v).getWebChromeClient();
    }

    /**
     * Builds a main-frame GET that carries a user gesture, which is how a tapped link arrives;
     * `redirect` only sets isRedirect.
     */
    static WebResourceRequest request(String url, boolean redirect) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A link tapped in the top WebView, as the WebView reports it. */
    boolean tap(String url) {
        // The top view is looked up on every call, so a tap after the stack has changed goes to
        // the new top window; true means the app took the link instead of the WebView loading it.
        WebView v = top(activity);
        return client(v).shouldOverrideUrlLoading(v, request(url, false));
    }

    int windows() {
        // One child per stacked window, so 1 means only the first window is open.
        return ((ViewGroup) activity.findViewById(R.id.layer)).getChildCount();
    }

    static void idle() {
        // Runs the tasks queued on the paused main looper, such as a dialog's dismissal after a
        // button click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void communityScreen() throws Exception {
        assertEquals(URL, shadowOf(first).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, first.getSettings().getMixedContentMode());
        // Handling PAGE2 stacks a second window on top and makes the first INVISIBLE, not GONE, so
        // the first keeps its layout.
        assertTrue(tap(PAGE2));
        WebView second = top(activity);
        assertEquals(PAGE2, shadowOf(second).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, first.getVisibility());

        // ERROR_HOST_LOOKUP is -2, which shows up as code=-2 next to type=net in the error
        // address.
        client(second).onReceivedError(second, WebViewClient.ERROR_HOST_LOOKUP, "", PAGE2);
        assertEquals(ERROR + "?type=net&code=-2", second.getUrl());
        // The interceptor has to answer the error address itself, and its body is compared with
        // the asset file byte for byte.
        String page = new String(client(second).shouldInterceptRequest(second, request(second.getUrl(), false))
                .getData().readAllBytes(), "UTF-8");
        assertEquals(Files.readString(new File("src/main/assets/error.html").toPath()), page);

        // Back closes the top window, destroys its WebView and shows the first one again.
        activity.onBackPressed();
        assertSame(first, top(activity));
        assertEquals(View.VISIBLE, first.getVisibility());
        assertTrue(shadowOf(second).wasDestroyCalled());
        assertTrue("a link stacks again after an error page was closed", tap(PAGE2));
        assertEquals(2, windows());
        // The first back closes the stacked window; the second, with only one window left,
        // finishes the activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Tearing the activity down destroys the WebView that was still open.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(first).wasDestroyCalled());
    }

    @Test
    public void linkRules() {
        // A link with an app scheme is started as an activity with the link as its data, while the
        // second scheme starts nothing, shows the toast and opens no window.
        assertTrue(tap("weixin://dl/chat"));
        assertEquals(Uri.parse("weixin://dl/chat"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(tap("wpsdocs://open?id=1"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("已在App内打开", ShadowToast.getTextOfLatestToast());
        assertEquals(1, windows());

        // Tapping the root address from the second window brings the first window back on top and
        // reloads it once, yet both layers stay in R.id.layer.
        tap(PAGE2);
        tap(URL);
        assertSame(first, top(activity));
        assertEquals(1, shadowOf(first).getReloadInvocations());
        assertEquals(2, windows());

        // The document link opens a third window; a link to another site from there returns false,
        // so the WebView loads it in place.
        tap("https://www.kdocs.cn/l/doc");
        assertFalse(tap("https://example.com/login"));
        // Closing the document window goes back to the first window, which is reloaded again,
        // bringing its count to 2.
        activity.onBackPressed();
        assertSame(first, top(activity));
        assertEquals(2, shadowOf(first).getReloadInvocations());
        tap("https://kdocs.cn/l/doc");
        top(activity).loadUrl("https://example.com/login"); // the kdocs page went on to another site
        // Once the document window's page is on another host, its links load in place as well, so
        // the window count stays at 3.
        assertFalse(tap(PAGE2));
        assertEquals(3, windows());
    }

    @Test
    public void watchdog() throws Exception {
        // A second activity gives a WebView that is driven on its own: first is reported at 30%
        // progress and `stalled` at 60%.
        DynamicActivity other = open(URL).get();
        WebView stalled = top(other);
        client(first).onPageStarted(first, URL, null);
        chrome(first).onProgressChanged(first, 30);
        client(stalled).onPageStarted(stalled, URL, null);
        chrome(stalled).onProgressChanged(stalled, 60);
        // The progress events leave a dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(2600); // the watchdog measures stalls on the real clock
        // After the real wait, idling one looper second lets the watchdog's posted work run. Only
        // first is sent to the timeout page, the dialog closes, and further progress on `stalled`
        // does not show it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ERROR + "?type=timeout&code=-1009", first.getUrl());
        assertEquals(URL, stalled.getUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        chrome(stalled).onProgressChanged(stalled, 70);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void overlayPropertyMovesADrawableInItsPositionMode() {
        ColorDrawable drawable = new ColorDrawable();
        drawable.setBounds(0, 0, 10, 10);
        AnimatedRectOrAngleProperty position =
                new AnimatedRectOrAngleProperty(new EightdRoughtCircleProgress(activity), "position", 2);
        // In this mode a PointF moves the bounds' top-left and keeps their size: (0,0,10,10)
        // becomes (5,7,15,17), and get reads the top-left back as (5,7).
        position.set(drawable, new PointF(5, 7));
        assertEquals(new Rect(5, 7, 15, 17), drawable.getBounds());
        assertEquals(new PointF(5, 7), position.get(drawable));
    }

    /**
     * Types `text` into the dialog's custom view when one is given, presses the button, idles so
     * the dismissal runs, and checks the dialog closed; the dialog is returned so the caller can
     * check its title.
     */
    AlertDialog click(int which, String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        Button button = dialog.getButton(which);
        button.performClick();
        idle();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void jsDialogs() {
        // The receiver does nothing; each outcome is read back from the JsResult objects and their
        // shadows.
        JsResult.ResultReceiver receiver = r -> { };
        JsResult alert = new JsResult(receiver), confirm = new JsResult(receiver);
        JsPromptResult prompt = new JsPromptResult(receiver), dismissed = new JsPromptResult(receiver);
        WebChromeClient chrome = chrome(first);
        chrome.onJsAlert(first, URL, "a", alert);
        click(BUTTON_POSITIVE, null);
        chrome.onJsConfirm(first, URL, "b", confirm);
        click(BUTTON_NEGATIVE, null);
        chrome.onJsPrompt(first, URL, "c", "", prompt);
        click(BUTTON_POSITIVE, "张三");
        // Pressing negative cancels the prompt even after "x" was typed, while the earlier
        // positive press confirmed "张三".
        chrome.onJsPrompt(first, URL, "d", "", dismissed);
        click(BUTTON_NEGATIVE, "x");
        assertTrue(alert.getResult());
        assertEquals("张三", prompt.getStringResult());
        assertTrue(shadowOf(confirm).wasCancelled() && shadowOf(dismissed).wasCancelled());
        assertFalse(shadowOf(alert).wasCancelled() || shadowOf(prompt).wasCancelled());

        ((Core) shadowOf(first).getJavascriptInterface("JSBridgePlugin")).showMessage("通知", "内容");
        // Idling lets the dialog from showMessage appear before click looks up the latest alert
        // dialog.
        idle();
        assertEquals("通知", shadowOf(click(BUTTON_POSITIVE, null)).getTitle());
    }

    @Test
    public void fileChooserHandsThePickedFileBack() {
        // The one-slot array lets the lambda keep the value handed back by the chooser.
        Uri[][] got = new Uri[1][];
        assertTrue(chrome(first).onShowFileChooser(first, value -> got[0] = value, null));
        // The chooser is started for a result; answering RESULT_OK with one picked Uri must reach
        // the callback as a one-element array and clear the pending callback.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, got[0]);
        assertNull(MyWebChromeClient.getPendingFileCallback());
    }

    @Test
    public void scriptsCachedForNextStart() throws Exception {
        // Both version keys appear in "inject_scripts" once the scripts fetched from the server
        // have been stored.
        StandIn.await(() -> activity.getSharedPreferences("inject_scripts", 0).contains("app_inject_v")
                && activity.getSharedPreferences("inject_scripts", 0).contains("app_xuanfu_v"));
        WebViewManage.injectAppScript = WebViewManage.injectXuanfuScript = "";
        // The local server does not answer on port 1, so this start can only take its scripts from
        // the stored copies.
        DynamicActivity offline = open("http://127.0.0.1:1").get();
        String js = Files.readString(new File(StandIn.DATA, "www/js/app-xuanfu.js").toPath());
        assertEquals(Files.readString(new File(StandIn.DATA, "www/js/app-inject.js").toPath()),
                WebViewManage.injectAppScript);
        WebView v = top(offline);
        // A finished page has the cached floating-ball script evaluated in it.
        client(v).onPageFinished(v, "http://127.0.0.1:1/");
        assertEquals(js, shadowOf(v).getLastEvaluatedJavascript());
    }
}
