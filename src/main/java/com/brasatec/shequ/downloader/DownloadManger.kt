/*
 * Process-wide singleton that binds to DownloadService and forwards enqueue, pause, resume, delete
 * and listing calls to the service reached through DownloadBinder. init must run first to start
 * the bind. Each later call blocks in waitForBinder until onServiceConnected raises binderReady
 * under binderLock and wakes the waiters. The service owns the downloads list, the OkHttp client
 * and the Room database. This class changes Request objects in that list, persists them by looking
 * up the id and then updating or inserting, and starts or cancels their calls by id.
 */
package com.brasatec.shequ.downloader

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Environment
import android.os.IBinder
import android.util.Log
import com.brasatec.shequ.DownloadBinder
import com.brasatec.shequ.DownloadService
import com.brasatec.shequ.SystemUtils
import okhttp3.Callback

class DownloadManger {
    private val TAG = "DownloadManger"
    /**
     * Set by init and handed to every enqueued Request, which needs it to post notifications.
     */
    private var mContext: Context? =null
    private var myBinder: DownloadBinder? =null
    /**
     * Guarded by binderLock; true only between onServiceConnected and a later disconnect or
     * binding death.
     */
    private var binderReady = false
    private val binderLock = Object()

    companion object {
        private val instance:DownloadManger=DownloadManger()
        @JvmStatic
        fun getInstance():DownloadManger{
            return instance
        }


    }

    private val connection = object : ServiceConnection {
        override fun onBindingDied(name: ComponentName?) {
            super.onBindingDied(name)

            synchronized(binderLock){
                binderReady=false
            }
        }

        override fun onNullBinding(name: ComponentName?) {
            super.onNullBinding(name)

        }

        override fun onServiceConnected(
            name: ComponentName,
            service: IBinder
        ) {
            // Assigned before the flag is raised and waiters are woken, so a woken waiter finds
            // the binder set.
            myBinder = service as DownloadBinder
            synchronized (binderLock) {
                binderReady = true
                binderLock.notifyAll()
            }
        }

        // Clears only the flag and keeps the old binder, so waitForBinder fails until the service
        // reconnects.
        override fun onServiceDisconnected(name: ComponentName) {
            synchronized(binderLock){
                binderReady=false
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed, but the connection arrives asynchronously,
     * which is why every other method waits for the binder.
     */
    fun init(context: Context){
        this.mContext=context
        val intent=Intent(mContext,DownloadService::class.java)
        mContext!!.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }


    @SuppressLint("RestrictedApi")
    fun enqueue(request: Request, c: Callback) {
        request.setContext(mContext)

        // When the binder is not ready in time, the request gets its context but is neither saved
        // nor started.
        if (!waitForBinder()) {
            android.util.Log.e(TAG, "enqueue 失败: DownloadService 未绑定")
            return
        }

        val b = myBinder!!
        Log.d("TAG", "startDownload() executed")
        // A null or empty title falls back to the file name "app_download".
        val name = if (request.title != null && request.title!!.isNotEmpty()) {
            request.title
        } else {
            "app_download"
        }

        // If the external downloads directory is unavailable, path is empty and the candidate
        // becomes "/name". The candidate passes through SystemUtils.notExistsOrNewFilename, and
        // the result becomes the request path.
        val path = b.service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath ?: ""
        val filename = SystemUtils.notExistsOrNewFilename("$path/$name")

        request.path = filename
        request.running = true
        b.service.createNotification(request)
        // Rebuilds the OkHttp request so it carries the current headers, including a Range header
        // when totalBytesRead is above zero.
        request.build()
        // Database errors are only logged, and the download is still listed and started.
        try {
            if (b.service.db!!.requestDao().findById(request.id) != null) {
                b.service.db!!.requestDao().update(request)
            } else {
                b.service.db!!.requestDao().insertAll(request)
            }
        } catch (e: Exception) {
            android.util.Log.e("DownloadService", "startDownload db 异常", e)
        }
        b.service.downloads.add(request)
        b.service.startDownloadOkhttp(request)
    }

   fun getDownloads():ArrayList<Request>{
       // Returns a new empty list if the binder is not ready within the wait.
       if (!waitForBinder()) return ArrayList()
       val b=myBinder!!
       return b.service.downloads
    }

    /**
     * Cancels the OkHttp call tagged with this id, then marks the first matching request as
     * stopped. It also saves the request and updates its notification. Each of these steps
     * swallows its own exception so that a failure does not skip the rest. request.update() needs
     * the request's context to have been set.
     */
    fun pause(id: String){
        if (!waitForBinder()) return
        val b=myBinder!!
        val s=b.service
        s.cancelCall(id)
        for (request in s.downloads) {
            if(request.id.equals(id)){
                request.run { running=false }
                try {
                    request.run { description="已暂停" }
                } catch (_: Exception) { }
                try {
                    s.saveToDb(request)
                } catch (_: Exception) { }
                try {
                    request.notificationBuilder!!.setContentText("已暂停")
                    (s.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                        .notify(request.idNumber, request.notificationBuilder!!.build())
                } catch (_: Exception) { }
                request.update()
                break
            }
        }
    }

    /**
     * Resumes only if no queued or running OkHttp call has a tag equal to the id; Request.build
     * sets that tag to the id.
     */
    fun resume(id: String){
        if (!waitForBinder()) return
        val b=myBinder!!
        val s=b.service
        // 避免重复启动正在执行/排队中的同名任务
        for (c in s.client.dispatcher.queuedCalls()) {
            try { if (c.request().tag()?.toString() == id) return } catch (_: Exception) { }
        }
        for (c in s.client.dispatcher.runningCalls()) {
            try { if (c.request().tag()?.toString() == id) return } catch (_: Exception) { }
        }
        for (request in s.downloads) {
            if (request.id == id) {
                android.util.Log.d("TAG", "startDownload() executed")
                // 从数据库读取已下载进度，用于断点续传
                try {
                    val saved = s.db!!.requestDao().findById(request.id)
                    // Restoring the saved byte count makes build() add a Range header, for example
                    // a saved 5000 gives "bytes=5000-".
                    if (saved != null && saved.totalBytesRead >= 0) {
                        request.totalBytesRead = saved.totalBytesRead
                    }
                } catch (e: Exception) {
                    android.util.Log.e("DownloadService", "playDownload 读断点 db 异常", e)
                }
                request.run { running=true }
                s.createNotification(request)
                request.build()
                try {
                    // The row is looked up again and written back with running set to true.
                    if (s.db!!.requestDao().findById(request.id) != null) {
                        s.db!!.requestDao().update(request)
                    } else {
                        s.db!!.requestDao().insertAll(request)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("DownloadService", "playDownload db 异常", e)
                }
                s.startDownloadOkhttp(request)
                break
            }
        }
    }

    /**
     * Waits in 200 ms steps for at most 3000 ms, which is at most 15 waits. Elapsed time counts
     * whole steps, so an early wake-up still counts 200 ms. The calling thread is blocked for that
     * time. On interrupt it restores the interrupt flag and returns false.
     */
    private fun waitForBinder(): Boolean {
        val maxTime = 3000L   // 最多等待 3 秒
        val step = 200L       // 每次等 200ms
        var elapsed = 0L
        synchronized(binderLock) {
            while (!binderReady && elapsed < maxTime) {
                try {
                    binderLock.wait(step)
                    elapsed += step
                } catch (ignored: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
            return binderReady && myBinder != null
        }
    }



     /**
      * After the binder wait, passes the id to the service's deleteDownload.
      */
     fun deleteDownload(id:String){
        if (!waitForBinder()) return
        val b=myBinder!!
        b.service.deleteDownload(id)
    }
}
