/*
 * Sends a dialog button click to one of three static handlers, picked by index. It casts the two
 * stored objects to the types that handler takes: 0 goes to the download-list handler, 1 to the JS
 * prompt handler, and any other index to UpdateManager.
 */
package com.brasatec.shequ;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import com.brasatec.shequ.downloader.Request;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int index;
    public final Object first;
    public final Object second;

    public DialogClickListener(int index, Object first, Object second) {
        this.index = index;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    	switch (index) {
			// The casts throw ClassCastException when first and second were not built for this
			// index, so each constructor call must match its case.
			case 0: DownloadListActivity.onDeleteConfirmed((DownloadListActivity)first, (Request)second, dialog, which); break;
			case 1: MyWebChromeClient.confirmJsPromptText((JsPromptResult)first, (EditText)second, dialog, which); break;
			default: UpdateManager.onBrowserDownloadClicked((UpdateManager)first, (Activity)second, dialog, which); break;
		}
    }
}
