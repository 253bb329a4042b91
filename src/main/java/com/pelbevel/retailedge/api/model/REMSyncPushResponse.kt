/*
 * Holds a nullable timestamp; the getter multiplies it by 1000, so 5 gives 5000 and null stays
 * null.
 */
package com.pelbevel.retailedge.api.model

data class REMSyncPushResponse(val lastModifiedDateUtc: Long?) {
    val lastModifiedDateUtcMs: Long?
        get() = lastModifiedDateUtc?.let { it * 1000 }
}
