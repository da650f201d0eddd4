package com.brasatec.shequ.jsObject;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.brasatec.shequ.FloatingBallHelper;
import com.brasatec.shequ.PromptClickListener;
import com.brasatec.shequ.VisibilityRunnable;
import com.brasatec.shequ.WebViewManage;

/**
 * The JS bridge, registered on every WebView as JSBridgePlugin. Each call runs on the UI thread.
 */
public final class Core {
    private final Context context;
    private final WebView webView;
    private final WebViewManage manage;

    public Core(Context context, WebView webView, WebViewManage manage) {
        this.context = context;
        this.webView = webView;
        this.manage = manage;
    }

    /** The error page's back button. */
    @JavascriptInterface
    public void backFromErrorPage() {
        webView.post(manage::backFromErrorPage);
    }

    /** The error page's retry button. */
    @JavascriptInterface
    public void reloadOrBack() {
        webView.post(manage::reloadOrBack);
    }

    /** The page's unread message count: the badge beside the floating ball shows while it is above zero. */
    @JavascriptInterface
    public void setUnreadCount(int count) {
        webView.post(() -> {
            TextView badge = FloatingBallHelper.badgeRef.get();
            if (badge != null) {
                badge.post(new VisibilityRunnable(badge, count));
            }
            FloatingBallHelper.refreshBall();
        });
    }

    /** A message dialog with one button that closes it. */
    @JavascriptInterface
    public void showMessage(String title, String message) {
        webView.post(() -> new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("确定", new PromptClickListener(2, this)).show());
    }

    public static void runDialogDismiss(Core core, DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
