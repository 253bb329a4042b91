/*
 * Declares Room access to REMNativePublicInfo rows: insert, delete, update, and fetching one row
 * by userId.
 */
package com.pelbevel.retailedge.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface REMNativePublicInfoDao {
    /**
     * With REPLACE, inserting an existing userId overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(remNativePublicInfo: REMNativePublicInfo)

    @Delete
    fun delete(remNativePublicInfo: REMNativePublicInfo)

    @Update
    fun update(remNativePublicInfo: REMNativePublicInfo)

    @Query("SELECT * FROM REMNativePublicInfo WHERE userId == :userId")
    fun get(userId: String): REMNativePublicInfo?
}
