/*
 * Builds job ids that keep different job types apart by putting the type above bit 24 and an
 * object id in the low 24 bits.
 */
package com.pelbevel.retailedge.service

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention

object JobIdManager {

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(JOB_TYPE_ACTIVITY_SYNC, JOB_TYPE_DOWNLOAD_MONITOR)
    annotation class JobType

    const val JOB_TYPE_ACTIVITY_SYNC = 1
    const val JOB_TYPE_DOWNLOAD_MONITOR = 2
    private const val JOB_TYPE_SHIFTS = 24

    fun getJobId(@JobType jobType: Int, objectId: Int): Int {
        // objectId must lie in 0 until 16777216, or it would spill into the type bits.
        require(!(objectId < 0 || objectId >= 1 shl JOB_TYPE_SHIFTS)) {
            String.format(
                "objectId %s must be between %s and %s",
                objectId,
                0,
                1 shl JOB_TYPE_SHIFTS
            )
        }
        // For example, type 2 and object 5 give 2 × 16777216 + 5 = 33554437.
        return (jobType shl JOB_TYPE_SHIFTS) + objectId
    }
}
