/*
 * Pushes locally stored sync files to the server one at a time under a shared mutex. doREMWork
 * scans the directory holding the sync file, takes the lock and hands the first file with more
 * than two characters to processFile. processFile reads that file through REM.encryptedFile, sends
 * it with the file name as user token, and deletes it on success. When the response carries a
 * last-modified time, dispatchLastPushDate stores it via REM and forwards it to each web
 * fragment's JavaScript bridge.
 */
package com.pelbevel.retailedge.service

import android.content.Context
import android.util.Log
import com.pelbevel.retailedge.activity.WebActivity
import com.pelbevel.retailedge.api.RetailEdgeApi
import com.pelbevel.retailedge.companion.REM
import com.pelbevel.retailedge.data.REMNativePublicInfo
import com.pelbevel.retailedge.extension.getREMSyncFile
import com.pelbevel.retailedge.extension.log
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class REMSyncer(
    private val appContext: Context,
    private val webActivity: WeakReference<WebActivity>?
) {

    /**
     * Write and read timeouts are raised to 120 because each push carries a whole file's contents.
     */
    private val api = RetailEdgeApi.create(
        writeTimeout = 120,
        readTimeout = 120
    )

    private suspend fun dispatchLastPushDate(userToken: String, requestStartTime: Long) {
        val publicInfo = REMNativePublicInfo(userToken, requestStartTime)
        // Persisting the info runs on the IO dispatcher, while the script call below runs on Main
        // because WebView must be touched from the UI thread.
        withContext(Dispatchers.IO) {
            REM.setNativePublicInfo(appContext, publicInfo)
        }
        withContext(Dispatchers.Main) {
            // If the activity was collected or never given, only the stored info is updated and no
            // page is notified.
            webActivity?.get()?.forEachWebFragment { webFragment ->
                webFragment.webView.evaluateJavascript(
                    """
                    if (typeof(nativeBridgeReceiver) !== 'undefined' && nativeBridgeReceiver.receiveLastPushDate) { 
                        nativeBridgeReceiver.receiveLastPushDate($requestStartTime); 
                    }""",
                    null
                )
            }
        }
    }

    suspend fun doREMWork(): Boolean {
        Log.i(TAG, "running")
        // When the mutex is held under this class's owner token, another run is pushing, so this
        // waits 15 seconds and retries with no upper bound on attempts.
        if (REM.syncMutex.isLocked && REM.syncMutex.holdsLock(TAG)) {
            delay(TimeUnit.SECONDS.toMillis(15))
            return doREMWork()
        }

        val remSyncDir = appContext.getREMSyncFile().parentFile
        remSyncDir?.listFiles()?.forEach { possibleSyncFile ->
            if (possibleSyncFile.exists() && possibleSyncFile.isFile) {
                // Files whose text is two characters or shorter are skipped and left on disk.
                if (possibleSyncFile.readText().length > 2) {
                    // Another sync holds the lock; wait and start over.
                    if (!REM.syncMutex.tryLock(TAG)) {
                        delay(TimeUnit.SECONDS.toMillis(15))
                        return doREMWork()
                    }
                    // Only the first qualifying file is pushed per call, and its result is
                    // returned. Remaining files wait for a later run. The lock is released on
                    // every path, also when opening, notifying or reading throws.
                    return try {
                        processFile(possibleSyncFile)
                    } finally {
                        REM.syncMutex.unlock()
                    }
                }
            }
        }
        // Reached when no file qualified, which counts as success.
        return true
    }

    private suspend fun processFile(syncFile: File): Boolean {
        REM.encryptedFile(appContext, syncFile)
            .openFileInput()
            .use { inputStream ->
                val userToken = syncFile.nameWithoutExtension
                // Network or parsing exceptions are captured here so they yield false instead of
                // propagating, and use still closes the stream.
                val pushResponseResult = runCatching {
                    api.remSyncPush(
                        userToken = userToken,
                        vacData = inputStream.reader().readText(),
                        appVersion = REM.userFacingVersion(appContext)
                    )
                }
                val success = if (pushResponseResult.isSuccess) {
                    val pushResponse = pushResponseResult.getOrThrow()
                    if (pushResponse.isSuccessful) {
                        val lastPushDate = pushResponse.body()?.lastModifiedDateUtcMs
                        Log.v(TAG, "lastPushDateUtc (ms): $lastPushDate")
                        if (lastPushDate != null) {
                            dispatchLastPushDate(userToken, lastPushDate)
                        }
                        // The file is removed only after a successful response, so failed pushes
                        // stay for a later run.
                        syncFile.delete()
                        true
                    } else {
                        Exception(pushResponse.errorBody()?.string()).log()
                        false
                    }
                } else {
                    pushResponseResult.exceptionOrNull()?.log()
                    false
                }
                return success
            }
    }

    companion object {
        private const val TAG = "REMSyncer"
    }
}
