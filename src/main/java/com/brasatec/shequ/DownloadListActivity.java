/*
 * Screen listing the download manager's requests. Per-item actions (pause, resume, confirmed
 * delete, copy link, install, APK icon) are called from DownloadListAdapter, and there are bulk
 * pause and resume buttons. Each action goes through the DownloadManger singleton and then calls
 * refreshData. refreshData copies the manager's list into `data`, the same list the adapter was
 * given, and updates the count label and empty view. Buttons and the delete dialog use
 * ViewClickListener and DialogClickListener objects built with a numeric code, which reach the
 * activity through the static forwarders.
 */
package com.brasatec.shequ;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import base.BaseActivity;

import com.brasatec.shequ.downloader.DownloadManger;
import com.brasatec.shequ.downloader.Request;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import util.AnimatorBase;

public class DownloadListActivity extends BaseActivity {
    private static final String TAG = "DownloadList";
    /**
     * Bound to the main looper, so the delayed refresh posted in onCreate runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    private TextView emptyView, countView;
    private ListView listView;
    private DownloadListAdapter adapter;
    /**
     * The adapter holds this exact list. refreshData refills it in place, so it must not be
     * reassigned.
     */
    private final List<Request> data = new ArrayList<>();

    /**
     * Kept as a field so onDestroy can remove the same instance that onCreate posted.
     */
    private final Runnable refreshRunnable = this::refreshData;

    private void pauseAll() {
        ArrayList<Request> downloads = DownloadManger.getInstance().getDownloads();
        String msg;
        if (downloads != null) {
            int paused = 0;
            // Entries that are null or have no id are skipped. Only running requests are paused
            // and counted, so 3 running out of 5 yields a toast with 3.
            for (Request r : downloads) {
                if (r == null || r.getId() == null) continue;
                if (r.getRunning()) {
                    DownloadManger.getInstance().pause(r.getId());
                    paused++;
                }
            }
            // The list is refreshed before the toast, so the rows show the new states.
            refreshData();
            msg = paused > 0 ? "已暂停 " + paused + " 个任务" : "没有正在下载的任务";
        } else {
            msg = "没有下载任务";
        }
        AnimatorBase.showToast(this, msg);
    }

    private void resumeAll() {
        ArrayList<Request> downloads = DownloadManger.getInstance().getDownloads();
        String msg;
        if (downloads != null) {
            int resumed = 0;
            for (Request r : downloads) {
                if (r == null || r.getId() == null) continue;
                // A request is resumed only if its progress is below 100 and it is not running.
                // Finished and active downloads are left alone.
                if (r.getProgress() < 100 && !r.getRunning()) {
                    DownloadManger.getInstance().resume(r.getId());
                    resumed++;
                }
            }
            refreshData();
            msg = resumed > 0 ? "已开始 " + resumed + " 个任务" : "没有可继续的任务";
        } else {
            msg = "没有下载任务";
        }
        AnimatorBase.showToast(this, msg);
    }

    final void confirmDelete(Request request) {
        // The positive button's listener carries the request, so deletion happens only on
        // confirmation. The negative button just dismisses.
        new AlertDialog.Builder(this).setTitle("删除下载").setMessage("是否删除该安装包")
                .setPositiveButton("确定", new DialogClickListener(0, this, request))
                .setNegativeButton("取消", null).show();
    }

    final void copyDownloadLink(Request request) {
        if (request == null) {
            AnimatorBase.showToast(this, "复制失败");
            return;
        }
        // Clipboard failures are logged and shown as a failure toast instead of propagating.
        try {
            String url = request.getUrl();
            if (url != null && !url.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("下载链接", url));
                    AnimatorBase.showToast(this, "复制下载链接成功");
                } else {
                    AnimatorBase.showToast(this, "复制失败");
                }
            } else {
                AnimatorBase.showToast(this, "下载链接为空");
            }
        } catch (Exception e) {
            Log.e(TAG, "copyDownloadLink 失败", e);
            AnimatorBase.showToast(this, "复制失败");
        }
    }

    private void deleteItem(Request request) {
        if (request == null || request.getId() == null) return;
        DownloadManger.getInstance().deleteDownload(request.getId());
        refreshData();
    }

    private String formatBytes(long bytes) {
        // Below 1024 bytes, shows B. Below 1 MiB, shows whole KB by integer division, so 1536
        // gives "1 KB". Otherwise shows MB with one decimal, so 1572864 gives "1.5 MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1048576) return bytes / 1024 + " KB";
        return new DecimalFormat("0.0").format(bytes / 1024.0 / 1024.0) + " MB";
    }

    final String formatSize(long bytesNow, long bytesTotal) {
        // A total of zero or less is unknown and prints "?": 2048 and 0 give "2 KB / ?".
        String totalStr = bytesTotal > 0 ? formatBytes(bytesTotal) : "?";
        return formatBytes(bytesNow) + " / " + totalStr;
    }

    final String formatSpeed(long bytesPerSecond) {
        // Zero or negative speeds display as "0 KB/s" rather than bytes.
        if (bytesPerSecond <= 0) return "0 KB/s";
        if (bytesPerSecond < 1024) return bytesPerSecond + " B/s";
        if (bytesPerSecond < 1048576) return bytesPerSecond / 1024 + " KB/s";
        return new DecimalFormat("0.0").format(bytesPerSecond / 1024.0 / 1024.0) + " MB/s";
    }

    final void installApk(Request request) {
        String msg;
        // A missing path or missing file ends in the shared toast below. When the file exists, the
        // install is attempted and the method returns, reporting only exceptions.
        if (request == null || request.getPath() == null || request.getPath().isEmpty()) {
            msg = "文件路径为空";
        } else {
            File apk = new File(request.getPath());
            if (!apk.exists()) {
                msg = "文件不存在";
            } else {
                try {
                    SystemUtils.installAPK(this, apk);
                } catch (Exception e) {
                    Log.e(TAG, "installApk 失败", e);
                    AnimatorBase.showToast(this, "安装失败: " + e.getMessage());
                }
                return;
            }
        }
        AnimatorBase.showToast(this, msg);
    }


    private void onDeleteConfirmed(Request r, DialogInterface dialog, int which) {
        deleteItem(r);
    }

    private void onFaqClicked(View v) {
        try {
            Intent intent = new Intent(this, WebViewPageActivity.class);
            // WebViewPageActivity receives the help text as an inline HTML extra plus a title
            // extra. A failure to start it is logged and shown as a toast.
            intent.putExtra("html", "<div style=\"font-size: 13px;margin-top: 1px;color: #FF0000;\">如有误报（病毒）禁止安装！<br/>请重下社区（重下不报毒）或断网安装<br/>或把社区APP加入白名单！<br/></div>"
                    + "<div style=\"font-size:12px;margin-top: 10px;line-height: 15px;color: #888888;\">【注意】部分游戏安装包不兼容（正在逐步兼容）！是因为安卓版本太高或厂商自带系统等原因，可以先用虚拟机进行游戏</div>"
                    + "<div style=\"font-size:12px;margin-top: 10px;line-height: 15px;color: #888888;\">小概率出现：安装提示安装失败或者安装包解析错误<br/>换个下载方式试试！</div>");
            intent.putExtra("title", "安装常见问题");
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "打开常见问题失败", e);
            AnimatorBase.showToast(this, "无法打开");
        }
    }

    private void onResumeAllClicked(View v) {
        resumeAll();
    }

    private void onPauseAllClicked(View v) {
        pauseAll();
    }

    private void onBackClicked(View v) {
        finish();
    }

    // Targets of DialogClickListener and ViewClickListener.
    static void onDeleteConfirmed(DownloadListActivity activity, Request r, DialogInterface dialog, int which) {
        activity.onDeleteConfirmed(r, dialog, which);
    }

    static void onFaqClicked(DownloadListActivity activity, View v) {
        activity.onFaqClicked(v);
    }

    static void onResumeAllClicked(DownloadListActivity activity, View v) {
        activity.onResumeAllClicked(v);
    }

    static void onPauseAllClicked(DownloadListActivity activity, View v) {
        activity.onPauseAllClicked(v);
    }

    static void onBackClicked(DownloadListActivity activity, View v) {
        activity.onBackClicked(v);
    }

    /**
     * Every failure path falls back to dl_gameicon: no path, no file, no parsable package, no
     * icon, or an exception.
     */
    final void loadApkIcon(ImageView iconView, Request request) {
        if (iconView == null) return;
        try {
            if (request == null || request.getPath() == null || request.getPath().isEmpty()) {
                iconView.setImageResource(R.drawable.dl_gameicon);
                return;
            }
            File apk = new File(request.getPath());
            if (!apk.exists()) {
                iconView.setImageResource(R.drawable.dl_gameicon);
                return;
            }
            PackageManager pm = getPackageManager();
            PackageInfo pkgInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                    PackageManager.GET_ACTIVITIES);
            if (pkgInfo != null && pkgInfo.applicationInfo != null) {
                // Pointing both source directories at the archive lets loadIcon read the icon from
                // the uninstalled APK file.
                pkgInfo.applicationInfo.sourceDir = apk.getAbsolutePath();
                pkgInfo.applicationInfo.publicSourceDir = apk.getAbsolutePath();
                Drawable icon = pkgInfo.applicationInfo.loadIcon(pm);
                if (icon != null) {
                    iconView.setImageDrawable(icon);
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "loadApkIcon 失败", e);
        }
        iconView.setImageResource(R.drawable.dl_gameicon);
    }

    final void pauseItem(Request request) {
        if (request == null || request.getId() == null) return;
        DownloadManger.getInstance().pause(request.getId());
        refreshData();
    }

    public final void refreshData() {
        ArrayList<Request> list = DownloadManger.getInstance().getDownloads();
        data.clear();
        if (list != null) data.addAll(list);
        // The adapter is notified only after the shared list has been fully refilled.
        adapter.notifyDataSetChanged();

        if (countView != null) {
            for (Request r : data) {
                r.getProgress();
            }
            countView.setText("下载(" + data.size() + ")");
        }

        // Exactly one of the empty view and the list is visible, and only when both views were
        // found in the layout.
        if (emptyView != null && listView != null) {
            if (data.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    final void resumeItem(Request request) {
        if (request == null || request.getId() == null) return;
        DownloadManger.getInstance().resume(request.getId());
        refreshData();
    }

    private void setupTitleBar() {
        TextView title = findViewById(R.id.dl_title);
        if (title != null) title.setText("下载管理");
        TextView back = findViewById(R.id.dl_back);
        if (back != null) back.setOnClickListener(new ViewClickListener(this, 3));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_list);
        setupTitleBar();

        emptyView = findViewById(R.id.dl_empty);
        countView = findViewById(R.id.dl_count);
        listView = findViewById(R.id.download_list);

        // The adapter must exist before refreshData runs, because refreshData calls it
        // unconditionally.
        adapter = new DownloadListAdapter(this, this, data);
        listView.setAdapter(adapter);

        TextView tip = findViewById(R.id.dl_tip);
        if (tip != null) tip.setOnClickListener(new ViewClickListener(this, 0));

        // The download manager is initialised with this activity before any button can act on it.
        DownloadManger.getInstance().init(this);
        TextView btnStartAll = findViewById(R.id.dl_btn_start_all);
        if (btnStartAll != null) btnStartAll.setOnClickListener(new ViewClickListener(this, 1));

        TextView btnPauseAll = findViewById(R.id.dl_btn_pause_all);
        if (btnPauseAll != null) btnPauseAll.setOnClickListener(new ViewClickListener(this, 2));

        // A refresh is posted 200 ms after creation, on top of the immediate refresh that onResume
        // performs.
        handler.postDelayed(refreshRunnable, 200);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending refresh keeps it from touching views after the activity is
        // destroyed.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt whenever the screen returns to the foreground, picking up changes
        // made elsewhere.
        refreshData();
    }
}
