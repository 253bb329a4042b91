/*
 * Room data access for download rows: lookups by id, code or downloadId, single-row writes and a
 * full wipe.
 */
package com.pelbevel.retailedge.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface DownloadDao {
    @Query("SELECT * FROM download")
    fun getAll(): List<Download>

    /**
     * Lookups return null when no row matches; code and downloadId are unique, so each finds at
     * most one.
     */
    @Query("SELECT * FROM download WHERE id = (:id)")
    fun get(id: Long): Download?

    @Query("SELECT * FROM download WHERE code = (:code)")
    fun getByCode(code: String): Download?

    @Query("SELECT * FROM download WHERE downloadId = (:downloadId)")
    fun getByDownloadId(downloadId: Long): Download?

    @Insert
    fun insert(download: Download)

    @Update
    fun update(download: Download)

    @Delete
    fun delete(download: Download)

    @Query("DELETE FROM download")
    fun deleteAll()
}
