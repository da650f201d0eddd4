/*
 * Polls DownloadManager for the download whose id is in the static UpdateManager.downloadId and
 * mirrors its progress into an optional bar and two optional text views. Each run does one query
 * and, unless the download finished, failed or stalled, reposts itself on manager.mainHandler 500
 * ms later; the chain stops only through those early returns. Success unregisters the manager's
 * receiver, dismisses the dialog and installs the APK. Failure or a stall of more than 10 seconds
 * hands off to failAndOfferRetry. lastBytes and lastChangeTime persist across runs and drive the
 * stall timer.
 */
package com.brasatec.shequ;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.database.Cursor;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下载进度轮询 Runnable。
 * 每 500ms 通过 DownloadManager.Query 读取下载进度并刷新对话框 UI
 * （进度条 / 百分比文字 / 大小文字）；下载完成时安装，失败、卡住或无 cursor 超时时走
 * failAndOfferRetry。
 */
public final class ProgressUpdater implements Runnable {
    private final UpdateManager manager;
    private final DownloadManager dm;
    private final ProgressBar progressBar;
    private final TextView tvPercent;
    private final TextView tvSize;
    private final Activity activity;
    private final AlertDialog dialog;
    private final String downloadUrl;
    private final boolean fromGlobalCard;

    /**
     * Starting at -1 makes a first reading of 0 or more count as a change, which restarts the
     * stall timer.
     */
    private long lastBytes = -1L;
    /**
     * Set at construction, so the no-cursor timeout counts from creation or from the last byte
     * change.
     */
    private long lastChangeTime = System.currentTimeMillis();

    public ProgressUpdater(UpdateManager manager, DownloadManager dm,
                           ProgressBar progressBar, TextView tvPercent, TextView tvSize,
                           Activity activity, AlertDialog dialog,
                           String downloadUrl, boolean fromGlobalCard) {
        this.manager = manager;
        this.dm = dm;
        this.progressBar = progressBar;
        this.tvPercent = tvPercent;
        this.tvSize = tvSize;
        this.activity = activity;
        this.dialog = dialog;
        this.downloadUrl = downloadUrl;
        this.fromGlobalCard = fromGlobalCard;
    }

    @Override
    public void run() {
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(UpdateManager.downloadId);
            Cursor cursor = null;
            try {
                cursor = dm.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    int downloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int total = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    if (total > 0) {
                        // Multiplying by 100L keeps the arithmetic in long so the product cannot
                        // overflow int; for example, 5,242,880 of 20,971,520 bytes gives 25.
                        int percent = (int) (downloaded * 100L / total);
                        if (progressBar != null) {
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(percent);
                        }
                        if (tvPercent != null) tvPercent.setText(percent + "%");
                        if (tvSize != null) tvSize.setText(manager.formatBytes(downloaded) + "/" + manager.formatBytes(total));
                    } else {
                        if (progressBar != null) progressBar.setIndeterminate(true);
                        if (tvPercent != null) tvPercent.setText("...");
                        if (tvSize != null) tvSize.setText("已下载 " + manager.formatBytes(downloaded));
                    }

                    // On success the size-based text set above is overwritten with the finished
                    // state before the dialog is dismissed.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        if (tvSize != null) tvSize.setText("下载完成");
                        if (tvPercent != null) tvPercent.setText("100%");
                        if (progressBar != null) {
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(100);
                        }
                        AppLog.logMessage("upd", "done id=" + UpdateManager.downloadId + " size=" + downloaded);
                        // The manager's running receiver is unregistered before installing here;
                        // RunningDownloadReceiver also installs on completion while it is still
                        // registered.
                        manager.unregisterRunningReceiver(activity);
                        try { dialog.dismiss(); } catch (Exception ignored) {}
                        manager.installApk(activity, UpdateManager.downloadId);
                        // Returning skips the repost at the end, which ends the polling chain.
                        return;
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        // The failure reason is read only in this branch and is used only for the
                        // log.
                        int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                        AppLog.logMessage("upd_fail", "dm_failed reason=" + reason + " dl=" + downloaded + " total=" + total);
                        manager.failAndOfferRetry(activity, downloadUrl, fromGlobalCard, dialog);
                        return;
                    } else {
                        // 检测进度卡住：连续10秒进度无变化则视为失败
                        long now = System.currentTimeMillis();
                        // Any change in downloaded bytes resets the timer; for example, bytes
                        // stuck since time T fail on the first poll more than 10,000 ms after T.
                        if (downloaded != lastBytes) {
                            lastBytes = downloaded;
                            lastChangeTime = now;
                        }
                        if (now - lastChangeTime > 10000) {
                            AppLog.logMessage("upd_fail", "stall dl=" + downloaded + " total=" + total + " status=" + status + " waited=" + (now - lastChangeTime) + "ms");
                            manager.failAndOfferRetry(activity, downloadUrl, fromGlobalCard, dialog);
                            return;
                        }
                    }
                } else {
                    // cursor 为空或无记录时也按同样的 10 秒超时判定失败
                    long now = System.currentTimeMillis();
                    if (now - lastChangeTime > 10000) {
                        AppLog.logMessage("upd_fail", "no_cursor");
                        manager.failAndOfferRetry(activity, downloadUrl, fromGlobalCard, dialog);
                        return;
                    }
                }
            } finally {
                // Closing in finally covers every early return and any exception that propagates
                // to the outer catch.
                if (cursor != null) cursor.close();
            }

            // 500ms 后再次轮询
            manager.mainHandler.postDelayed(this, 500);
        } catch (final Exception e) {
            // 进度查询异常：记录后继续按 500ms 轮询
            Log.e("UpdateManager", "查询下载进度异常", e);
            // An exception leaves lastChangeTime untouched and bypasses the stall check, so
            // polling continues for as long as the error repeats.
            manager.mainHandler.postDelayed(this, 500);
        }
    }
}
