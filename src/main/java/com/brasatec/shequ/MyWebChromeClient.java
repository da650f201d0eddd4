/*
 * WebChromeClient that replaces the WebView's JavaScript alert, confirm and prompt with app
 * dialogs, drives a loading spinner from page progress, and opens a system picker for file inputs.
 * Every dialog is non-cancelable, and confirm and prompt also install key listeners, so the page
 * script waits until a button resolves its JsResult. The optional WebViewManage receives each
 * progress value and can hide the spinner. The file chooser keeps the WebView's callback in a
 * static field, to be delivered later through getPendingFileCallback and clearPendingFileCallback
 * for the result with request code FILE_CHOOSER_REQ.
 */
package com.brasatec.shequ;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

public class MyWebChromeClient extends WebChromeClient {
    Context context;
    private final WebViewManage manage;
    /**
     * Static, so only one upload request can be pending across all instances. A new chooser
     * cancels the older one.
     */
    private static ValueCallback<Uri[]> pendingFileCallback;//当前等待的文件上传回调
    /**
     * Request code passed to startActivityForResult, so the returning result can be matched to the
     * pending upload.
     */
    public static final int FILE_CHOOSER_REQ = 23153;
    public static ValueCallback<android.net.Uri[]> getPendingFileCallback() { return pendingFileCallback; }
    public static void clearPendingFileCallback() { pendingFileCallback = null; }

    public MyWebChromeClient(Context context) {
        this.context = context;
        // With no manager, progress only drives the spinner and the overlay is never suppressed.
        this.manage = null;
    }

    public MyWebChromeClient(Context context, WebViewManage manage) {
        this.context = context;
        this.manage = manage;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
        // Built from the WebView's context, whereas confirm and prompt use the context given to
        // the constructor.
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle("")
                .setMessage(message)
                .setPositiveButton("", (dialog, which) -> {
                    result.confirm();
                    result.confirm();
                });
        builder.setOnCancelListener(dialog -> result.cancel());
        builder.setCancelable(false);
        builder.create().show();
        return true;
    }


    // 覆盖默认的 confirm 对话框
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("")
                .setMessage(message)
                .setPositiveButton("", (dialog, which) -> result.confirm())
                .setNegativeButton("", (dialog, which) -> result.cancel());
        //屏蔽所有按键
        builder.setOnKeyListener(new DialogKeyListener(1));
        //对话框取消时取消JS回调
        builder.setOnCancelListener(dialog -> result.cancel());
        builder.setCancelable(false);
        builder.create().show();
        return true;
    }

    // 覆盖默认的 prompt 对话框
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final android.webkit.JsPromptResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText textView = new EditText(context);
        textView.setText("");
        builder.setView(textView);
        builder.setTitle("")
                .setMessage(message)
                .setPositiveButton("", new DialogClickListener(1, result, textView))
                .setNegativeButton("", new PromptClickListener(0, result));
        builder.setOnKeyListener(new DialogKeyListener(0));
        builder.setOnCancelListener(dialog -> result.cancel());
        builder.setCancelable(false);
        builder.create().show();
        return true;
    }

    /**
     * The entered text becomes the return value of the page's prompt() call.
     */
    static void confirmJsPromptText(JsPromptResult result, EditText textView, DialogInterface dialog, int which) {
        result.confirm(textView.getText().toString());
    }

    /**
     * Cancelling makes the page's prompt() call return null.
     */
    static void cancelJsPromptClick(JsPromptResult result, DialogInterface dialog, int which) {
        result.cancel();
    }

    /** The prompt swallows every key, back included: only its buttons close it. */
    static boolean consumePromptKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }

    /** The confirm swallows every key too. */
    static boolean consumeConfirmKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        Log.d("DynamicActivity", "onProgressChanged newProgress:" + newProgress);
        if (manage != null) manage.noteProgress(newProgress);//记录加载进度
        try {
            // 启动加载界面
            if(newProgress>=100){
                EightdRoughtLoadView.stopLoading();//关闭转轮
            }else{
                if ((manage == null || !manage.isOverlaySuppressed())) {
                    EightdRoughtLoadView.showLoading(context, "" + newProgress);
                }
            }
        } catch (Exception ignore) {
        }
    }


    @Override
    public boolean onShowFileChooser(WebView webView,
                                     android.webkit.ValueCallback<android.net.Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // 取消上一次未完成的选择
        if (pendingFileCallback != null) {
            // Answering null releases the WebView's earlier request, so that file input is not
            // left waiting forever.
            try { pendingFileCallback.onReceiveValue(null); } catch (Throwable ignore) {}
            pendingFileCallback = null;
        }
        pendingFileCallback = filePathCallback;
        // 生成选择文件的Intent
        android.content.Intent intent;
        try {
            // createIntent follows the page's accept types. If it throws, the fallback picker
            // offers images only.
            intent = fileChooserParams.createIntent();
        } catch (Throwable t) {
            intent = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
            intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
        }
        // The callback was already stored, so it is cleared here to avoid leaving a stale entry
        // when no picker can start.
        if (!(context instanceof android.app.Activity)) {
            // 非Activity无法启动选择器
            pendingFileCallback = null;
            // Returning false tells the WebView that no chooser was shown.
            return false;
        }
        try {
            ((android.app.Activity) context).startActivityForResult(intent, FILE_CHOOSER_REQ);
            return true;
        } catch (Exception e) {
            Log.e("MyWebChromeClient", "onShowFileChooser error", e);
            pendingFileCallback = null;
            return false;
        }
    }

}
