/*
 * Handles download-complete broadcasts by comparing the broadcast's id with the static
 * UpdateManager.downloadId. Only a match dismisses the dialog, installs the APK and unregisters
 * this receiver. Failures of dismiss or unregister are swallowed, so a receiver already
 * unregistered elsewhere raises no error.
 */
package com.brasatec.shequ;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 下载完成广播接收器。
 * 收到本次下载的完成广播后关闭进度对话框、注销自身并发起安装；其它下载的广播被忽略。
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
        // Broadcasts for other downloads are ignored; the receiver stays registered for this one.
        if (finishedId == UpdateManager.downloadId) {
            try { dialog.dismiss(); } catch (Exception ignored) {}
            manager.installApk(context, finishedId);
            try { context.unregisterReceiver(this); } catch (Exception ignored) {}
        }
    }
}
