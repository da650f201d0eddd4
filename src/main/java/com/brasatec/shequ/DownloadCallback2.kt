/*
 * Handles OkHttp responses in one of two modes chosen by kind. Kinds 0 and 1 read a script body
 * into WebViewManage and cache it in DynamicActivity under the version string passed as payload.
 * Any other kind streams the body into the Request's file: it resumes at totalBytesRead when the
 * server answers 206, updates progress and speed while copying, and saves the record through
 * DownloadService. Success marks the record complete and launches the APK install. Failures and
 * cancellations clear running and save the record.
 */
package com.brasatec.shequ

import android.content.ContextWrapper
import android.util.Log

import com.brasatec.shequ.downloader.Request

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The payload must match kind: a String version for 0 and 1, a Request otherwise. The owner must
 * be a DynamicActivity or a DownloadService to match, or the casts below throw ClassCastException.
 */
class DownloadCallback2(private val owner: ContextWrapper, private val payload: Any, kind: Int = 2) :
        Callback {
    /**
     * 鉴别：0 = DynamicActivity 拉取 app-inject.js 的回调；1 = DynamicActivity 拉取 app-xuanfu.js 的回调；
     * 其它 = DownloadService 路径的断点下载回调。
     */
    private val kind: Int = kind

    override fun onFailure(call: Call, e: IOException) {
        when (kind) {
            // For script fetches a failure is only logged, so any previously cached script stays
            // in use.
            0 -> Log.e((owner as DynamicActivity).TAG, "拉取 app-inject.js 失败", e)
            1 -> Log.e((owner as DynamicActivity).TAG, "拉取 app-xuanfu.js 失败", e)
            else -> {
                val request = payload as Request
                // Running is cleared whether or not the call was cancelled, so the saved record
                // never stays marked active after a failure.
                if (!call.isCanceled()) request.description = "下载失败"
                request.running = false
                e.printStackTrace()
                // Exceptions are swallowed because this runs on OkHttp's callback thread, where
                // nothing would catch them.
                try {
                    (owner as DownloadService).saveToDb(request)
                } catch (ignored: Exception) {
                }
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        when (kind) {
            0 -> if (response.isSuccessful) {
                // string() reads the whole body and closes it, which is why only the unsuccessful
                // branch calls close().
                val content = response.body!!.string()
                // The fetched script replaces the in-memory copy first, then is written to the
                // activity's cache tagged with the payload version.
                WebViewManage.injectAppScript = content
                val activity = owner as DynamicActivity
                val version = payload as String
                activity.saveCachedScript(content, version)
                Log.d(activity.TAG, "getAppInjectRes 版本v=" + version + " 大小=" + content.length)
            } else {
                response.close()
            }
            1 -> if (response.isSuccessful) {
                val content = response.body!!.string()
                WebViewManage.injectXuanfuScript = content
                val activity = owner as DynamicActivity
                val version = payload as String
                activity.saveCachedXuanfuScript(content, version)
                try {
                    // Wrapped so that a logging failure cannot skip the debug log below.
                    AppLog.logThrottled("xuanfu_js", "v=" + version + " len=" + content.length)
                } catch (ignored: Exception) {}
                Log.d(activity.TAG, "getXuanfuRes 版本v=" + version + " 大小=" + content.length)
            } else {
                response.close()
            }
            else -> {
                val request = payload as Request
                val service = owner as DownloadService
                var input: InputStream? = null
                var raf: RandomAccessFile? = null
                try {
                    // 2 * 10 * 1024 = 20480 bytes are copied per read.
                    val buffer = ByteArray(2 * 10 * 1024)
                    var len: Int
                    // Codes 200 through 300 inclusive are accepted. For example, a 404 or a 416
                    // marks the record failed, clears the notification progress bar and returns
                    // before any file is opened.
                    if (response.code < 200 || response.code > 300) {
                        Log.d(
                            "DownloadService",
                            "code " + response.code + "errorMsg" +
                                    response.body.toString() + "url:" + call.request()
                                .url
                        )
                        request.description = "下载失败"
                        // Requires createNotification to have set notificationBuilder for this
                        // request beforehand.
                        request.notificationBuilder!!.setProgress(0, 0, false)
                        request.running = false
                        service.saveToDb(request)
                        response.close()
                        return
                    }
                    input = response.body?.byteStream()
                    val savePath = request.path
                    // Mode "rw" creates the file if it is missing and keeps existing bytes, so a
                    // resumed download can append after them.
                    raf = RandomAccessFile(savePath, "rw")

                    // The total is taken only from the first response. On a resumed 206 the body
                    // length is only the remainder, so an already-known total is kept.
                    // contentLength() returns -1 when the length is unknown, which leaves progress
                    // unset.
                    if (request.totalContentLength <= 0) {
                        request.totalContentLength = response.body!!.contentLength()
                    }

                    // A resume happens only when the server honoured the range (206) and bytes
                    // were already counted. A plain 200 resends the whole file, so the counter is
                    // reset and writing starts at offset 0.
                    if (response.code == 206 && request.totalBytesRead > 0) {
                        raf.seek(request.totalBytesRead)
                    } else {
                        request.totalBytesRead = 0
                        raf.seek(0)
                    }

                    var startTime = System.currentTimeMillis()
                    val startBytes = request.totalBytesRead
                    var lastSaveMs: Long = 0
                    // read() returns -1 at end of stream. An interrupted stream throws IOException
                    // instead and lands in the catch below.
                    while ((input!!.read(buffer).also { len = it }) != -1) {
                        raf!!.write(buffer, 0, len)
                        request.totalBytesRead = request.totalBytesRead + len
                        if (request.totalContentLength > 0) {
                            // Example: 5,242,880 of 10,485,760 bytes gives (100.0 * 0.5).toInt() =
                            // 50.
                            request.progress =
                                (100.0 * request.totalBytesRead / request.totalContentLength).toInt()
                        }
                        val endTime = System.currentTimeMillis()
                        val elapsed: Long = endTime - startTime
                        // Speed counts only bytes from this session (since startBytes), in whole
                        // elapsed seconds. For example, 3,000,000 bytes in 2,500 ms gives
                        // 3,000,000 / 2 = 1,500,000 bytes per second. Nothing is computed during
                        // the first second.
                        if (elapsed / 1000 > 0) {
                            request.speed = (request.totalBytesRead - startBytes) / (elapsed / 1000)
                        }
                        val now = System.currentTimeMillis()
                        // Database writes are limited to one per 500 ms. Because lastSaveMs starts
                        // at 0, the first chunk is saved at once.
                        if (now - lastSaveMs >= 500L) {
                            service.saveToDbProgress(request)
                            lastSaveMs = now
                        }
                    }
                    // Reached only after a clean end of stream. The final state is saved before
                    // installing the file from the same path.
                    request.description = "下载完成 点击安装"
                    request.progress = 100
                    request.running = false
                    request.notificationBuilder!!.setProgress(0, 0, false)
                    service.saveToDb(request)
                    val apkFile = File(request.path)
                    SystemUtils.installAPK(service.mContext, apkFile)
                } catch (e: IOException) {
                    e.printStackTrace()
                    // A pause or delete cancels the call; any other break is a failed download.
                    if (!call.isCanceled()) request.description = "下载失败"
                    // Only the description depends on cancellation. The running flag is always
                    // cleared and the record saved.
                    request.running = false
                    try {
                        service.saveToDb(request)
                    } catch (ignored: Exception) {
                    }
                } finally {
                    // The finally block also runs after the early return for a bad status code,
                    // when both streams are still null.
                    try {
                        input?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    try {
                        raf?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
