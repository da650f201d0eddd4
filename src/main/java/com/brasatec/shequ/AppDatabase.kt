/*
 * Declares the Room database named "download" by DownloadService, with one entity table for
 * Request records and schema version 3.
 */
package com.brasatec.shequ

import androidx.room.Database
import androidx.room.RoomDatabase

import com.brasatec.shequ.data.RequestDao
import com.brasatec.shequ.downloader.Request

@Database(entities = [Request::class], version = 3, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun requestDao(): RequestDao
}
