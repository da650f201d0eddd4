/*
 * Room data-access interface for the downloads table of Request rows. DownloadManger looks a row
 * up by id, then updates it if found or inserts it otherwise, so each task keeps a single row.
 */
package com.brasatec.shequ.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.brasatec.shequ.downloader.Request

@Dao
interface RequestDao {
    @Query("SELECT * FROM downloads")
    fun getAll(): List<Request>

    @Query("SELECT * FROM downloads WHERE id IN (:ids)")
    fun loadAllByIds(ids: IntArray): List<Request>

    @Query("SELECT * FROM downloads WHERE id LIKE :id LIMIT 1")
    fun findById(id: String): Request?

    @Insert
    fun insertAll(vararg requests: Request)

    @Update
    fun update(vararg requests: Request)

    @Delete
    fun delete(request: Request)
}
