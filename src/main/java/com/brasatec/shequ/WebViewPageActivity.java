/*
 * Displays the HTML string from the intent's "html" extra in a WebView, under the text of the
 * "title" extra, and attaches a listener to the back control.
 */
package com.brasatec.shequ;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import base.BaseActivity;

/**
 * Shows a titled HTML snippet (extras "title" and "html"), such as the download list's FAQ.
 */
public class WebViewPageActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_page);
        ((TextView) findViewById(R.id.page_title)).setText(getIntent().getStringExtra("title"));
        WebView webView = findViewById(R.id.page_web);
        // A null base URL gives the snippet no page origin, so any relative links or resources in
        // it have nothing to resolve against.
        webView.loadDataWithBaseURL(null, getIntent().getStringExtra("html"), "text/html", "utf-8", null);
        findViewById(R.id.page_back).setOnClickListener(new ViewClickListener(this, 4));
    }

    /**
     * Finishing the activity returns to whichever screen started it.
     */
    static void onBackButtonClicked(WebViewPageActivity activity, View view) {
        activity.finish();
    }
}
