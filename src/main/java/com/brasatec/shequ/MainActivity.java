/*
 * Splash screen that lets the user into the community web page only once two separate conditions
 * hold: the update check allows entry, and an entry address has been found. When the network guard
 * passes, it starts background work that shows a cached home image, checks for updates, and reads
 * entry candidates from DNS TXT records, sending each one a HEAD request. enterCommunity, which
 * logs a probe success, stores the chosen URL and arms a 12-second fallback that lets the user in
 * if the update check has not answered. maybeEnter starts DynamicActivity once both flags are
 * true. A failure to find a candidate ends in a non-cancelable network error dialog.
 */
package com.brasatec.shequ;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.xbill.DNS.Record;

import base.BaseActivity;
import base.MainActivityHolder;
import guard.NetGuard;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    public static String homeURL;//传递主页
    private AlertDialog netErrorDialog;//网络错误对话框
    /**
     * Limits each candidate probe. armEntryFallback also uses it as its delay after entry becomes
     * ready.
     */
    private static final long PROBE_CALL_TIMEOUT_MS  = 12_000;//每条入口探测超时
    /**
     * Delay of the ForceEnterTask posted in loadWebview, counted from when probing starts rather
     * than from boot.
     */
    private static final long PROBE_TOTAL_TIMEOUT_MS = 15_000;//探测兜底总超时
    /**
     * One of the two flags maybeEnter requires. runEntryFallback forces it to true when the update
     * check is late and no update dialog is up.
     */
    public volatile boolean updateAllowsEntry = false;//update是否允许进社区
    private volatile boolean entryReady = false;//入口地址是否已探测可用
    private volatile String entryUrl = null;//最终入口URL
    /**
     * Set before the hop to the UI thread, so a second maybeEnter call returns early. It is
     * cleared again if starting DynamicActivity throws, or on retry.
     */
    private volatile boolean entered = false;//是否已跳转到DynamicActivity
    /**
     * Keeps the fallback timer to at most one per attempt. onNetErrorRetry clears it so a retry
     * can arm a new one.
     */
    private volatile boolean entryFallbackArmed = false;//是否已安排放行兜底定时器
    public ImageView dynamicImageView;
    /**
     * Static and set in onCreate, so the "enter" log can report total time since boot.
     */
    static private long sBootAt = 0L;//冷启动起始时间戳
    /**
     * While true, runEntryFallback will not force entry, so an open update dialog keeps control.
     */
    volatile boolean updateUiShowing = false;//更新弹框是否正在显示
    private boolean jumpStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sBootAt = System.currentTimeMillis();
        String blockReason = NetGuard.blockReason(this);
        AppLog.logMessage("netguard", blockReason == null ? "pass" : "block:" + blockReason);
        // Returning here happens before the ImageView is created and before any background task
        // starts, so dynamicImageView stays null on this path.
        if (blockReason != null) {
            runOnUiThread(new MainActivityTask(this, 2));
            return;//网络受限时不继续启动
        }
        dynamicImageView = new ImageView(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,//图像全屏
                RelativeLayout.LayoutParams.MATCH_PARENT//图像全屏
        );

        // 获取根布局并动态添加ImageView
        RelativeLayout rootView = findViewById(R.id.root_view);
        rootView.addView(dynamicImageView, params);

        Log.d("DEBUG", "main onCreate");

        // Each task gets its own new cached pool, so the three run concurrently with no order
        // among them. Entry can therefore happen before the home image loads.
        Executors.newCachedThreadPool().execute(new MainActivityTask(this, 4));//加载背景图像
        Executors.newCachedThreadPool().execute(new MainActivityTask(this, 3));//检查更新
        Executors.newCachedThreadPool().execute(new MainActivityTask(this, 1));//解析入口并探测
    }

    private void getShowImage() {
        AppLog.logMessage("home_start", "begin");
        File file = new File(getExternalCacheDir(), "home.jpeg");
        // The cached image is shown at once, before the network lookup, so the screen is not blank
        // while DNS and HTTP run.
        if (file.exists()) {
            // 先显示缓存的首页图
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            runOnUiThread(() -> setDynamicImage(bitmap));
        }
        String txtDomain = DohQuery.getTXTDomain(this, DomainNames.get(""));
        AppLog.logMessage("home_txt", "" + (txtDomain == null ? "null" : txtDomain));
        OkHttpClient client = HttpClientFactory.createClientBuilder().build();
        // The request goes out only when the TXT value is a URL OkHttp can parse. Otherwise the
        // image step is skipped without affecting entry.
        if (txtDomain != null && HttpUrl.parse(txtDomain) != null) {
            Request request = new Request.Builder().url(txtDomain).build();
            long startAt = System.currentTimeMillis();
            client.newCall(request).enqueue(new HomeImageCallback(this, startAt));
            return;
        }
        Log.d(TAG, "首页图为空，使用缓存/跳过，不阻断进社区");
        AppLog.logMessage("home_txt_empty", "skip");
    }

    public static String getUpdateHost(Context context) {
        try {
            String txtDomain = DohQuery.getTXTDomain(context, DomainNames.get(""));
            // A null lookup becomes "", so callers see the same empty result for a missing record
            // as for the exception path below.
            String host = (txtDomain == null ? "" : txtDomain).trim();
            Log.d("VERSION", "getUpdateHost: " + host);
            AppLog.logMessage("", "" + host);
            return host;
        } catch (Exception e) {
            Log.e(TAG, "getUpdateHost 查询 up." + DomainNames.get("") + "", e);
            return "";
        }
    }

    private void loadWebview() {
        long startAt = System.currentTimeMillis();
        AppLog.logMessage("entry_start", "begin");
        Record[] records = DohQuery.getTXTsDomain(this, DomainNames.get(""));
        StringBuilder reason;
        if (records != null && records.length != 0) {
            StringBuilder joined = new StringBuilder();
            for (Record record : records) {
                if (joined.length() > 0) {
                    joined.append(',');
                }
                joined.append(record.rdataToString());
            }
            AppLog.logMessage("entry_txt",
                    "" + records.length + " " + (System.currentTimeMillis() - startAt) + "" + joined);
            ArrayList<String> candidates = new ArrayList<>();
            for (Record record : records) {
                String value = record.rdataToString().trim();
                // TXT 记录值可能带引号
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                String url = toEntryUrl(value);
                // Duplicates are removed after normalization, so records that differ only in port
                // or path produce a single probe.
                if (url != null && !candidates.contains(url)) {
                    candidates.add(url);
                }
            }
            if (!candidates.isEmpty()) {
                // done is shared by every probe callback and ForceEnterTask. remaining starts at
                // the candidate count, so callbacks can tell when the last probe has finished.
                AtomicBoolean done = new AtomicBoolean(false);
                AtomicInteger remaining = new AtomicInteger(candidates.size());
                // Posted before any probe is sent, so it fires 15 seconds later whatever the
                // probes do.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new ForceEnterTask(this, done, startAt, candidates), PROBE_TOTAL_TIMEOUT_MS);
                // callTimeout limits each whole HEAD call, including connect and response, to 12
                // seconds.
                OkHttpClient client = HttpClientFactory.createClientBuilder()
                        .callTimeout(PROBE_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS).build();
                // 并发探测所有入口
                for (String candidate : candidates) {
                    long probeAt = System.currentTimeMillis();
                    client.newCall(new Request.Builder().url(candidate).head().build())
                            .enqueue(new ProbeCallback(this, candidate, probeAt, remaining, done, candidates));
                }
                // No dialog is shown on this path; what happens next is left to the probe
                // callbacks and ForceEnterTask.
                return;
            }
            reason = new StringBuilder("no_candidate ");
        } else {
            reason = new StringBuilder("apphost_txt_empty ");
        }
        // The code is the reason plus elapsed milliseconds, for example "no_candidate 340" when
        // every record failed to parse after 340 ms.
        showNetErrorDialog(reason.append(System.currentTimeMillis() - startAt).append("").toString());
    }

    private void showNetErrorDialog() { showNetErrorDialog("unknown"); }
    /** 显示网络错误弹窗 */
    private void showNetErrorDialog(String code) {
        AppLog.logMessage("net_err", code);
        runOnUiThread(() -> {
            try {
                // A finishing activity cannot show a dialog. The second check stops several
                // failure reports from stacking dialogs.
                if (isFinishing()) {
                    return;
                }
                if (netErrorDialog != null && netErrorDialog.isShowing()) {
                    return;
                }
                // Non-cancelable, so only the two buttons can close it.
                netErrorDialog = new AlertDialog.Builder(this).setTitle("")
                        .setMessage("无法连接到服务器\n请更换网络后重试")
                        .setPositiveButton("", new MainActivityClickListener(this, 0))
                        .setNegativeButton("", new MainActivityClickListener(this, 1))
                        .setCancelable(false).create();
                netErrorDialog.show();
            } catch (Exception e) {
                Log.e(TAG, "showNetErrorDialog error", e);
            }
        });
    }

    private void armEntryFallback() {//入口确定后安排兜底放行
        if (entryFallbackArmed) return;
        entryFallbackArmed = true;
        // Posted to the main looper. The 12-second delay counts from enterCommunity's first call
        // in this attempt, not from boot.
        new Handler(Looper.getMainLooper()).postDelayed(new MainActivityTask(this, 0), PROBE_CALL_TIMEOUT_MS);
    }

    static void runEntryFallback(MainActivity activity) {
        if (activity.updateUiShowing) {
            Log.d(TAG, "更新框已弹出, 不做兜底放行");
            return;
        }
        // Forcing the flag and calling maybeEnter still enters only when entryReady is true. It is
        // true here, because only enterCommunity arms this timer.
        if (!activity.entered && !activity.updateAllowsEntry) {
            Log.e(TAG, "更新检查未及时出结果, 兜底放行进社区");
            AppLog.logMessage("", "entry_fallback");
            activity.updateAllowsEntry = true;
            activity.maybeEnter();
        }
    }

    /**
     * updateAllowsEntry is not reset, so a permission the update check gave earlier carries into
     * the retry.
     */
    static void onNetErrorRetry(MainActivity activity, DialogInterface dialog, int which) {
        // 重置入口状态后重试
        activity.entered = false;
        activity.entryReady = false;
        activity.entryFallbackArmed = false;
        Executors.newCachedThreadPool().execute(new MainActivityTask(activity, 5));
    }

    static void onNetErrorExit(MainActivity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

    static void invokeLoadWebview(MainActivity activity) {
        activity.loadWebview();
    }

    static void showNetErrorDialogOnUi(MainActivity activity) {
        activity.showNetErrorDialog();
    }

    static void invokeCheckUpdate(MainActivity activity) {
        activity.checkUpdate();
    }

    static void invokeGetShowImage(MainActivity activity) {
        activity.getShowImage();
    }

    static void invokeInitTbs(MainActivity activity) {
        activity.initTbs();
    }

    private void checkUpdate() { new UpdateManager().checkForUpdates(this, new MainActivityHolder(20, this)); }

    /**
     * Calling this again after entry only replaces the stored URL, because maybeEnter returns
     * early once entered is set.
     */
    final void enterCommunity(String entryUrl, String source) {
        Log.d("DEBUG", "" + source + "):" + entryUrl);
        AppLog.logMessage("probe_ok", source + " -> " + AppLog.describeUrl(entryUrl));
        this.entryUrl = entryUrl;
        entryReady = true;
        armEntryFallback();
        maybeEnter();
    }

    private void initTbs() {
        runOnUiThread(new MainActivityTask(this, 1));
    }

    private void setDynamicImage(Bitmap bitmap) {
        dynamicImageView.setImageBitmap(bitmap);
    }

    /** 更新检查放行且入口可用时跳转社区页 */
    public final void maybeEnter() {
        if (entered) {
            return;
        }
        // Both sides call this: the update side once it allows entry, the entry side once a URL is
        // ready. Whichever finishes last triggers the jump.
        if (updateAllowsEntry && entryReady) {
            entered = true;
            String url = this.entryUrl;
            AppLog.logMessage("enter", url + " total=" + (System.currentTimeMillis() - sBootAt) + "");
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(getApplicationContext(), DynamicActivity.class);
                    intent.putExtra("url", url);
                    // The URL is also stored in the static homeURL, besides being sent as the
                    // "url" extra.
                    homeURL = url;
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    // Clearing the flag lets a later maybeEnter call try the jump again.
                    entered = false;
                }
            });
        }
    }

    /** 只保留协议和主机部分 */
    private String toEntryUrl(String value) {
        // Null or empty input gives null, which loadWebview skips as a candidate.
        if (value != null && !value.isEmpty()) {
            try {
                URL url = new URL(value);
                return new URL(url.getProtocol(), url.getHost(), "").toString();
            } catch (Exception e) {
                Log.e(TAG, "入口地址解析失败: ".concat(value), e);
                AppLog.logMessage("entry_bad", value);
                return null;
            }
        }
        return null;
    }

    // 控件 UI事务处理
    @Override
    //打开选项菜单
    public boolean onCreateOptionsMenu(Menu menu) {
        // 加载菜单；存在动作栏时添加菜单项
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    //监控动作栏项处置
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
