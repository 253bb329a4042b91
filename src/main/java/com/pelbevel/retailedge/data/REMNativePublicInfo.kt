package com.pelbevel.retailedge.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Stored in the table rem_npi, and userId is its key.
 */
@Entity(tableName = "rem_npi", indices = [Index(value = ["userId"], unique = true)])
data class REMNativePublicInfo(
    @PrimaryKey var userId: String,
    val lastPushDateUtc: Long,
)
