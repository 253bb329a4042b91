/*
 * Room entity holding one lastPushDateUtc per userId, its primary key.
 */
package com.pelbevel.retailedge.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class REMNativePublicInfo(
    @PrimaryKey var userId: String,
    val lastPushDateUtc: Long,
)
