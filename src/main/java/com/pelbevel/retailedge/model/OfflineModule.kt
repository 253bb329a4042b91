/*
 * Immutable data record for one offline module's code, progress, image, name and description.
 */
package com.pelbevel.retailedge.model

data class OfflineModule(
    val code: String,
    val progress: Byte,
    val image: String,
    val name: String,
    val description: String
)
