package com.pelbevel.retailedge.model

/**
 * Additional module info
 */
data class OfflineModuleDetail(
    val activityCode: String,
    val name: String,
    val description: String?
)
