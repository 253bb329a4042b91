/*
 * Runs one background sync as a WorkManager coroutine job, reporting the REMSyncer result as
 * success or failure.
 */
package com.pelbevel.retailedge.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class REMWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val sync = REMSyncer(applicationContext, null)
        // A false result fails the work without retry.
        return if (sync.doREMWork()) Result.success() else Result.failure()
    }

    companion object {
        const val WORK_NAME = "REM_BACKGROUND_SYNC"
    }
}
