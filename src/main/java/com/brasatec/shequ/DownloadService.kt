/*
 * Runs the bound service that owns the download HTTP client, the Room database and the in-memory
 * list of Request records. onCreate starts a one-second DownloadSaveTask timer and opens the
 * database on a background thread. Until that finishes db is null, and the save methods do
 * nothing. startDownloadOkhttp enqueues a DownloadCallback2 that writes progress back through
 * saveToDb and saveToDbProgress. Pausing or deleting cancels calls whose request tag matches the
 * record id. createNotification stores the builder on the Request and puts the service in the
 * foreground under the record's idNumber.
 */
package com.brasatec.shequ

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.room.Room

import com.brasatec.shequ.downloader.Request
import com.brasatec.shequ.downloader.WebViewCookieHandler

import notification.NotificationChannelHelper
import support.NotificationEnabledChecker

import java.io.File
import java.util.Timer

import okhttp3.OkHttpClient

class DownloadService : Service() {
    private var serviceLooper: Looper? = null
    private var serviceHandler: ServiceWorkerHandler? = null
    private var timer: Timer? = null
    /**
     * Clients reach this service through the binder returned from onBind.
     */
    private val mBinder = DownloadBinder(this)
    /**
     * Incremented per notification so each PendingIntent gets its own request code, and
     * FLAG_CANCEL_CURRENT on one download does not replace another's intent.
     */
    private var idx: Int = 0
    var mContext = this
    /**
     * Replaced wholesale by runInitData once the database loads. It is read and changed from the
     * timer thread, OkHttp callback threads and the delete thread.
     */
    var downloads = ArrayList<Request>()

    /**
     * okhttp客户端对象
     */
    var client: OkHttpClient

    /**
     * 数据库
     */
    var db: AppDatabase? = null

    /**
     * All downloads share this client and its cookie jar.
     */
    init {
        client = HttpClientFactory.createClientBuilder()
            .cookieJar(WebViewCookieHandler())
            .build()
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    private fun isNotificationEnabled(context: Context): Boolean {
        // Any exception counts as disabled, which makes createNotification open the notification
        // settings screen.
        return try {
            NotificationEnabledChecker(context).areNotificationsEnabled()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show()
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onCreate() {
        timer = Timer().apply {
            // The first run is immediate, usually before initData has opened the database.
            scheduleAtFixedRate(DownloadSaveTask(this@DownloadService), 0, 1000)//每秒触发一次
        }
        initData(this)
    }

    override fun onDestroy() {
        timer?.cancel()
        Toast.makeText(this, "service done", Toast.LENGTH_SHORT).show()
    }

    fun onServiceDone(param: String) {
        Log.d("DownloadService", "service execute param = " + param)
    }

    /**
     * Both queued and running calls are scanned, so a download is stopped at either stage. A match
     * needs the request tag's toString() to equal the record id. Per-call exceptions are swallowed
     * so one bad call does not stop the scan.
     */
    fun cancelCall(id: String) {
        for (call in client.dispatcher.queuedCalls()) {
            try {
                val tag = call.request().tag()
                if (tag != null && tag.toString() == id) {
                    call.cancel()
                }
            } catch (e: Exception) {
            }
        }
        for (call in client.dispatcher.runningCalls()) {
            try {
                val tag = call.request().tag()
                if (tag != null && tag.toString() == id) {
                    call.cancel()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 删除下载记录：取消对应请求，数据库删除在后台线程执行，等它结束再返回（列表随后刷新）
     */
    fun deleteDownload(id: String) {
        cancelCall(id)
        // An unknown id still has its calls cancelled but changes nothing else.
        val request = downloads.firstOrNull { it.id == id } ?: return
        val d = db
        if (d == null) {
            Log.e("DownloadService", "deleteDownload: db 尚未初始化, 暂无法删除持久化记录 id=" + id)
            AppLog.logMessage("dl_delete_dblocked", "db not ready id=${id.substring(0, id.length.coerceAtMost(40))}")
            return
        }
        // Room rejects database access on the main thread by default, so the delete runs on a new
        // thread. join() makes the caller wait until the list and file are updated.
        Thread { deleteDownloadRecord(d, request, this) }.apply { start() }.join()
    }

    fun initData(context: Context) {
        // Runs off the main thread for the same Room restriction. Callers must tolerate db being
        // null meanwhile.
        Thread { runInitData(this, context) }.start()
    }

    fun createNotification(request: Request) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(this, DownloadListActivity::class.java)
        intent.putExtra("path", request.path)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                idx++,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        var notification: Notification? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.prepare()
            val channel: NotificationChannel =
                NotificationChannelHelper.createChannel()
            channel.also {
                NotificationChannelHelper.configureLights(it)
                NotificationChannelHelper.configureVibration(it)
                // A pattern of {0} vibrates for zero milliseconds.
                it.setVibrationPattern(longArrayOf(0))
                NotificationChannelHelper.configureSound(it)
            }
            manager.createNotificationChannel(channel)
            val mBuilder: Notification.Builder =
                NotificationChannelHelper.createBuilder(this)
                .setSmallIcon(R.drawable.ic_launcher_background) //设置图标
                .setContentTitle(request.title) //设置标题
                .setContentText(request.description) //消息内容
                .setContentIntent(pendingIntent) //设置点击跳转
                .setProgress(0, 0, false) //进度条
            // DownloadCallback2 later clears this builder's progress bar on completion or HTTP
            // error.
            request.notificationBuilder = mBuilder
            // The settings screen opens on every notification created while notifications are
            // disabled.
            if (!isNotificationEnabled(this)) {
                gotoSet()
            }
            notification = mBuilder.build() //创建通知


        } else {
            val mBuilder: Notification.Builder =
                Notification.Builder(this).setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.ic_launcher_background) //设置图标
                    .setContentTitle(request.title) //设置标题
                    .setContentText(request.description) //消息内容
                    .setContentIntent(pendingIntent) //设置点击跳转
                    .setProgress(0, 0, false) //进度条
            request.notificationBuilder = mBuilder
            if (!isNotificationEnabled(this)) {
                gotoSet()
            }
            notification = mBuilder.build() //创建通知
        }
        // The same idNumber is what deleteDownloadRecord cancels.
        startForeground(request.idNumber, notification)
    }

    private fun gotoSet() {
        var intent = Intent()
        // Android O and later read the package from the standard extra, while older releases read
        // app_package and app_uid.
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
        } else {
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", applicationInfo.uid)
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * 保存记录
     */
    fun saveToDb(request: Request) {
        val d = db ?: return
        try {
            // Inserts or updates depending on whether a row with this id already exists.
            if (d.requestDao().findById(request.id) != null) {
                d.requestDao().update(request)
            } else {
                d.requestDao().insertAll(request)
            }
        } catch (e: Exception) {
            Log.e("DownloadService", "saveToDb 异常", e)
        }
    }

    fun startDownloadOkhttp(request: Request) {
        for (tuple in request.request.headers) {
            Log.d("DownloadService", "name:" + tuple.first + "value:" + tuple.second)
        }
        // Enqueued asynchronously. The callback's default kind selects the file-download path.
        client.newCall(request.request).enqueue(
            DownloadCallback2(
                this,
                request
            )
        )
    }


    /**
     * Skips the existence lookup because it is called up to twice a second during a transfer.
     */
    fun saveToDbProgress(request: Request) {
        val d = db ?: return
        try {
            d.requestDao().update(request)
        } catch (e: Exception) {
            Log.e("DownloadService", "saveToDbProgress 异常", e)
        }
    }

    companion object {
        /**
         * 后台线程执行：删除数据库记录，成功后取消通知、移出内存列表并删除已下载的文件。
         */
        private fun deleteDownloadRecord(db: AppDatabase, request: Request, service: DownloadService) {
            try {
                // Notification, memory and file cleanup run only after this delete succeeds.
                db.requestDao().delete(request)
                AppLog.logMessage("dl_delete_ok", "db deleted id=${request.id.substring(0, request.id.length.coerceAtMost(40))}")
                // 取消通知
                try {
                    val manager = (service.getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager
                    manager.cancel(request.idNumber)
                } catch (_: Exception) {
                }
                // Every entry with the same id is removed, including duplicates.
                service.downloads.removeAll { it.id == request.id }
                // 删除已下载的文件（best-effort）
                try {
                    val p = request.path
                    if (p != null && p.isNotEmpty()) {
                        val f = File(p)
                        if (f.exists()) {
                            f.delete()
                        }
                    }
                } catch (e: Exception) {
                    Log.e("DownloadService", "deleteDownload 删除文件异常", e)
                }
            } catch (e: Exception) {
                // On failure the record stays in the list, so the UI still shows it.
                AppLog.logMessage("dl_delete_err", "db fail ${e.javaClass.simpleName}: ${e.message}")
                // db 删除异常时不从内存移除
                Log.e("DownloadService", "deleteDownload db 异常(未从内存移除)", e)
            }
        }

        /**
         * 后台线程执行：打开数据库并加载下载记录。
         */
        private fun runInitData(service: DownloadService, context: Context) {
            // fallbackToDestructiveMigration drops and recreates the tables when the stored
            // version differs from 3, losing saved records.
            service.db = Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java, "download"
            ).fallbackToDestructiveMigration() // schema 变化时直接重建
                .build()
            service.downloads = service.db!!.requestDao().getAll() as ArrayList<Request>
            for (request in service.downloads) {
                // Each loaded record gets the caller's context before use.
                request.setContext(context)
            }
        }
    }
}
