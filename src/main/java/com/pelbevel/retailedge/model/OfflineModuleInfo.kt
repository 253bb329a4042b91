/*
 * Immutable record pairing an offline module name with a Float version.
 */
package com.pelbevel.retailedge.model

data class OfflineModuleInfo(
    val version: Float,
    val name: String
)
