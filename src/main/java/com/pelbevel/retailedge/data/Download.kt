/*
 * Room row for one tracked download.
 */
package com.pelbevel.retailedge.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Unique indexes reject a second row sharing downloadId or code; a null id gets a generated key.
 */
@Entity(
    tableName = "download",
    indices = [
        Index(value = ["downloadId"], unique = true),
        Index(value = ["code"], unique = true)
    ]
)
data class Download(
    @PrimaryKey(autoGenerate = true) var id: Long?,
    val downloadId: Long,
    val code: String,
    var progress: Byte,
    val type: String)
