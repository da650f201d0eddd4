/*
 * Runs as a timer task with two modes chosen by kind. Mode 0 writes every in-memory download of a
 * DownloadService to the database and refreshes notifications for the records that want them. Any
 * other kind posts StartupTask(2, this) to a DynamicActivity's UI thread. The companion's
 * runStartup forwards to DynamicActivity.runStartupStep.
 */
package com.brasatec.shequ

import android.content.ContextWrapper

import support.StartupTask

import java.util.TimerTask

/**
 * 定时任务：kind=0 时把 DownloadService 的下载记录写入数据库并更新通知；
 * 其它值时在 DynamicActivity 的 UI 线程上执行任务。
 */
class DownloadSaveTask(
    private val mContext: ContextWrapper,
    private val kind: Int = 0
) : TimerTask() {
    /**
     * Timer runs this on its own background thread, which is why activity work is posted with
     * runOnUiThread.
     */
    override fun run() {
        // 0 = DownloadService；其它 = DynamicActivity
        when (kind) {
            0 -> runDownloadSave(mContext as DownloadService)
            else -> {
                (mContext as DynamicActivity).runOnUiThread(StartupTask(2, this))
            }
        }
    }

    companion object {
        /**
         * DynamicActivity 的延后启动步骤（StartupTask 在 UI 线程上调用）。
         */
        @JvmStatic
        fun runStartup(task: DownloadSaveTask) {
            (task.mContext as DynamicActivity).runStartupStep()
        }

        /**
         * 写入全部下载记录，并更新需要通知的下载项。
         */
        private fun runDownloadSave(mContext: DownloadService) {
            // db stays null until DownloadService finishes loading on its init thread, so early
            // ticks skip the batch update.
            val d = mContext.db
            if (d != null) {
                // Every record is written in one vararg call. An empty list is skipped.
                if (mContext.downloads.size > 0) {
                    d.requestDao().update(*mContext.downloads.toTypedArray())
                }
            }
            for (request in mContext.downloads) {
                // Records flagged notNotification are persisted but their notification is not
                // refreshed.
                if (request.notNotification) continue
                request.update()
            }
            for (request in mContext.downloads) {
                mContext.db!!.requestDao().update(request)
            }
        }
    }
}
