/*
 * Runs the app's self-update in two phases. checkForUpdates, called off the UI thread, fetches
 * version.json from the update host and compares its versionCode with the built one. It then
 * either runs the callback to let the entry go or posts an update dialog to the main thread.
 * startDownload queues the APK on the system DownloadManager, shows a progress dialog, registers
 * RunningDownloadReceiver for the completion broadcast and posts a ProgressUpdater. installApk
 * opens the installer on the finished file, and installedId makes sure one download opens it once.
 * failAndOfferRetry closes the dialog and the receiver and offers another try.
 */
package com.brasatec.shequ;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Self-update: reads the update info from the update host, offers a newer version, downloads it
 * through the system DownloadManager and opens the package installer on it.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    /** Where the update host serves the update info. */
    static final String INFO_PATH = "/update/version.json";
    static final String APK_NAME = "shequ-update.apk";

    /** The running update download. */
    public static long downloadId = -1L;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most one at a time: each new download unregisters the previous receiver first.
     */
    private RunningDownloadReceiver runningReceiver;
    /** The download last handed to the installer: the poll and the broadcast both report the end. */
    private long installedId = -1L;
    /**
     * Set by the check and again by each download; the browser button opens whatever URL it holds
     * at the time of the click.
     */
    private String apkUrl;

    /** Runs off the UI thread; the callback lets the entry go when there is nothing to offer. */
    public void checkForUpdates(MainActivity activity, UpdateCallback callback) {
        try {
            URL host = new URL(MainActivity.getUpdateHost(activity));
            // Only the scheme, host and port of the update host are kept and the path is replaced
            // by INFO_PATH; a port of -1 leaves the default port.
            String infoUrl = new URL(host.getProtocol(), host.getHost(), host.getPort(), INFO_PATH).toString();
            OkHttpClient client = HttpClientFactory.createClientBuilder().build();
            JSONObject info;
            // The response is closed by try-with-resources; a status outside 2xx is thrown so the
            // catch lets the entry go.
            try (Response response = client.newCall(new okhttp3.Request.Builder().url(infoUrl).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                info = new JSONObject(response.body().string());
            }
            // A missing or non-numeric versionCode throws and ends in the fallback below.
            int versionCode = info.getInt("versionCode");
            AppLog.logMessage("upd_check", "remote=" + versionCode + " local=" + BuildConfig.VERSION_CODE);
            // An equal version counts as up to date; only a strictly higher remote versionCode
            // offers an update.
            if (versionCode <= BuildConfig.VERSION_CODE) {
                ((Runnable) callback).run();
                return;
            }
            apkUrl = info.getString("apkUrl");
            activity.updateUiShowing = true;
            // The dialog has to be built on the main thread, while this method runs on a
            // background thread.
            mainHandler.post(() -> showUpdateDialog(activity, callback, info.optString("versionName"),
                    info.optString("notes"), info.optBoolean("force")));
        } catch (Exception e) {
            // Any failure during the check runs the callback, so a broken update host does not
            // keep the entry waiting.
            AppLog.logMessage("upd_check_fail", e.getClass().getSimpleName() + ":" + e.getMessage());
            ((Runnable) callback).run();
        }
    }

    private void showUpdateDialog(MainActivity activity, UpdateCallback callback, String versionName,
                                  String notes, boolean force) {
        // The activity may have finished between the check and this posted call.
        if (activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + versionName)
                .setMessage(notes)
                .setCancelable(false)
                .setPositiveButton("立即更新", (dialog, which) -> startDownload(activity, apkUrl, false))
                .setNeutralButton("浏览器下载", new DialogClickListener(2, this, activity));
        // With force set there is no skip button and the dialog cannot be cancelled, so only the
        // two download choices remain.
        if (!force) {
            builder.setNegativeButton("跳过", new PromptClickListener(1, callback));
        }
        builder.show();
    }

    /**
     * Skipping counts as no update: the callback lets the entry go.
     */
    static void onUpdateSkipped(UpdateCallback callback, DialogInterface dialog, int which) {
        ((Runnable) callback).run();
    }

    static void onBrowserDownloadClicked(UpdateManager manager, Activity activity, DialogInterface dialog, int which) {
        try {
            // Errors such as no app being able to open the URL are logged and otherwise ignored.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(manager.apkUrl)));
        } catch (Exception e) {
            Log.e(TAG, "no browser", e);
        }
    }

    /** Downloads the APK with the system DownloadManager, with a progress dialog. */
    void startDownload(Activity activity, String url, boolean fromGlobalCard) {
        // Remembered so the browser fallback offers the same URL that is being downloaded.
        apkUrl = url;
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, APK_NAME);
        downloadId = dm.enqueue(request);
        AppLog.logMessage("upd", "enqueue id=" + downloadId + " " + AppLog.describeUrl(url));

        // The layout is inflated without a parent because the dialog supplies its own container.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_update_progress, null);
        ProgressBar bar = view.findViewById(R.id.update_progress);
        TextView tvPercent = view.findViewById(R.id.update_percent);
        TextView tvSize = view.findViewById(R.id.update_size);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("正在下载更新")
                .setView(view).setCancelable(false).create();
        dialog.show();

        // Drops the receiver of an earlier try, so a retry does not leave two receivers
        // registered.
        unregisterRunningReceiver(activity);
        runningReceiver = new RunningDownloadReceiver(this, dialog);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13, registerReceiver needs an explicit exported flag; the completion
        // broadcast comes from the system's download service, outside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(runningReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(runningReceiver, filter);
        }
        // Progress updates start on the main thread, where they can change the dialog's views.
        mainHandler.post(new ProgressUpdater(this, dm, bar, tvPercent, tvSize, activity, dialog, url, fromGlobalCard));
    }

    public String formatBytes(long bytes) {
        // Below 1 MiB the size is shown in KB with one decimal, otherwise in MB: 512000 gives
        // 500.0KB and 5242880 gives 5.0MB. Locale.US keeps the decimal point.
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1fMB", bytes / 1024f / 1024f);
    }

    /** Drops the completion receiver if it is still registered. */
    public void unregisterRunningReceiver(Activity activity) {
        // Nothing to do when no receiver was registered or it was already removed.
        if (runningReceiver == null) return;
        try {
            activity.unregisterReceiver(runningReceiver);
        } catch (Exception ignored) {
            // it had already unregistered itself
        }
        runningReceiver = null;
    }

    /** Opens the package installer on the finished download. */
    public void installApk(Context context, long id) {
        // A second report of the same id, whether from the poll or the broadcast, is ignored, so
        // the installer opens once.
        if (id == installedId) return;
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor != null && cursor.moveToFirst()) {
                // COLUMN_LOCAL_URI holds a file URI; its path below is the file's location on
                // disk.
                String local = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                if (local != null) {
                    // Set before the launch, so a later report of this id stops at the guard even
                    // if the launch below throws.
                    installedId = id;
                    SystemUtils.installAPK(context, new File(Uri.parse(local).getPath()));
                    return;
                }
            }
            // Reached when the download has no row or no local file yet.
            AppLog.logMessage("upd_fail", "install: no file for id=" + id);
        } catch (Exception e) {
            Log.e(TAG, "installApk", e);
        }
    }

    /** Closes the progress dialog and offers the download again, or the browser. */
    public void failAndOfferRetry(Activity activity, String url, boolean fromGlobalCard, AlertDialog dialog) {
        // Dismissing can throw once the window is gone; the cleanup below still runs.
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
        unregisterRunningReceiver(activity);
        // The cleanup above runs even for a finishing activity, which only skips the new dialog.
        if (activity.isFinishing()) return;
        // Retry starts a fresh download with the same URL and fromGlobalCard value.
        new AlertDialog.Builder(activity).setTitle("更新下载失败").setMessage("请检查网络后重试，或用浏览器下载")
                .setCancelable(false)
                .setPositiveButton("重试", (d, which) -> startDownload(activity, url, fromGlobalCard))
                .setNeutralButton("浏览器下载", new DialogClickListener(2, this, activity))
                .show();
    }
}
