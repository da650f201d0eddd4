/*
 * Sends view clicks to static handlers by index. Indexes 0 to 3 cast target to
 * DownloadListActivity for its FAQ, resume-all, pause-all and back handlers, and any other index
 * treats target as a WebViewPageActivity.
 */
package com.brasatec.shequ;

import android.view.View;

import base.BaseActivity;

public final class ViewClickListener implements View.OnClickListener {
    public final int index;
    public final BaseActivity target;

    public ViewClickListener(BaseActivity target, int index) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
			case 0:
				DownloadListActivity.onFaqClicked((DownloadListActivity)target, view);
				break;
			case 1:
				DownloadListActivity.onResumeAllClicked((DownloadListActivity)target, view);
				break;
			case 2:
				DownloadListActivity.onPauseAllClicked((DownloadListActivity)target, view);
				break;
			case 3:
				DownloadListActivity.onBackClicked((DownloadListActivity)target, view);
				break;
			default:
				// The target must really be that activity type, otherwise the cast throws
				// ClassCastException when the view is clicked.
				WebViewPageActivity.onBackButtonClicked((WebViewPageActivity) target, view);
		}
    }
}
