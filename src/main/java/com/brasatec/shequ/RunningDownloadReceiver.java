package com.brasatec.shequ;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 下载完成广播接收器。
 * 收到本次下载的完成广播后关闭进度对话框并发起安装；每次收到广播后都注销自身。
 */
public final class RunningDownloadReceiver extends BroadcastReceiver {
    private final UpdateManager manager;
    private final AlertDialog dialog;

    public RunningDownloadReceiver(UpdateManager manager, AlertDialog dialog) {
        this.manager = manager;
        this.dialog = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long finishedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        // Broadcasts for other downloads are ignored, but they still reach the unregister below.
        // Only the first broadcast received is ever handled.
        if (finishedId == UpdateManager.downloadId) {
            try { dialog.dismiss(); } catch (Exception ignored) {}
            manager.installApk(context, finishedId);
        }
        // unregisterReceiver throws IllegalArgumentException if the receiver is already
        // unregistered, so the exception is swallowed.
        try { context.unregisterReceiver(this); } catch (Exception ignored) {}
    }
}
