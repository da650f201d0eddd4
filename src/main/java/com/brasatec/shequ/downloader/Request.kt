/*
 * Room entity for one row of the downloads table that also carries the transient OkHttp request
 * and notification builder of that download. build() derives the okhttp3.Request from url,
 * userAgent, referer, id and totalBytesRead. It runs at construction and again whenever
 * DownloadManger changes those fields. update() pushes progress and description to the
 * notification posted under idNumber. Equality and hashing use url only.
 */
package com.brasatec.shequ.downloader

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "downloads")
data class Request(var url: String) {
    @ColumnInfo(name = "path")
    var path = ""
    @ColumnInfo(name = "userAgent")
    var userAgent = ""
    @ColumnInfo(name = "referer")
    var referer: String? = null
    @ColumnInfo(name = "title")
    var title: String? = null
    @ColumnInfo(name = "progress")
    var progress = 0
    @ColumnInfo(name = "total_bytes_read")
    var totalBytesRead: Long = 0
    @ColumnInfo(name = "total_content_length")
    var totalContentLength: Long = 0
    /**
     * update() requires this to be set first through setContext.
     */
    @Transient
    private var mContext: Context? = null

    fun setContext(mContext: Context?) {
        this.mContext = mContext
    }
   var notNotification = false
    @Ignore
    private val TAG = "Request"

    /**
     * The random UUID is both the primary key and the OkHttp tag that DownloadManger uses to find
     * calls.
     */
    @PrimaryKey(autoGenerate = false) var id: String = UUID.randomUUID().toString()

    @ColumnInfo(name = "running")
    var running: Boolean = false
    /**
     * Drawn from a counter in the companion object that starts at 0 in each process. It is the
     * notification id.
     */
    var idNumber=idx++

    @ColumnInfo(name = "description")
    var description: String? = null

    @ColumnInfo(name = "speed")
    var speed: Long = 0L
    /**
     * At construction, build uses the default empty userAgent and the new id; any later field
     * change needs another build call.
     */
    init {
        build()
    }

    fun update() {
        val nm =
            mContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Nothing is posted while no notification builder is attached.
        if (notificationBuilder != null) {
            // Progress of 100 or more removes the bar and sets notNotification; below that, 42
            // shows as 42 of 100.
            if (progress >= 100) {
                notificationBuilder!!.setProgress(0, 0, false)
                notNotification = true
            } else {
                notificationBuilder!!.setProgress(100, progress, false)
            }
            notificationBuilder!!.setContentText(description)
            nm.notify(idNumber, notificationBuilder!!.build())
        }
    }

    @Transient
    lateinit var request: okhttp3.Request

    fun build() {
        val requestBuilder = okhttp3.Request.Builder()
            .url(url)
            .removeHeader("User-Agent") // 确保User-Agent不重复
            .addHeader("User-Agent", userAgent)
            .tag(id)

        // 只添加非空referer
        if (!referer.isNullOrEmpty()) {
            requestBuilder.addHeader("Referer", referer!!)
        }

        // 设置断点续传位置
        if (totalBytesRead > 0) {
            requestBuilder.addHeader("Range", "bytes=${totalBytesRead}-")
        }

        request = requestBuilder.build()
    }


    /**
     * Two requests with the same url are equal even when their ids differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Request) return false

        if (this.url != other.url) return false
        return true
    }

    override fun hashCode(): Int {
        return url.hashCode()
    }

    override fun toString(): String {
        return "Request(url=$url)"
    }
    @Transient
    var notificationBuilder: Notification.Builder?=null

   companion object{
       private var idx = 0
   }
}
