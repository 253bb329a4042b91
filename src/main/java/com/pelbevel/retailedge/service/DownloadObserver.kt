/*
 * Keeps the app's stored download rows in step with the system DownloadManager each time a watched
 * content change fires. onChange reads every stored download id, then asks DownloadManager first
 * for those still pending, running or paused and saves their percentage, then for those that
 * succeeded or failed. A successful file is unpacked or copied into offline storage and some
 * module version settings are refreshed. Every finished entry is then dropped from both the
 * database and DownloadManager. Each progress change, and each end state (100 for success, -1
 * otherwise), goes out as a local broadcast keyed by the row's code.
 */
package com.pelbevel.retailedge.service

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pelbevel.retailedge.activity.WebActivity
import com.pelbevel.retailedge.companion.REM
import com.pelbevel.retailedge.companion.RXT
import com.pelbevel.retailedge.data.AppDatabase
import com.pelbevel.retailedge.enums.DownloadType
import com.pelbevel.retailedge.extension.getModulesDirectory
import com.pelbevel.retailedge.extension.getOfflineAsset
import com.pelbevel.retailedge.extension.getOfflineAssetsDirectory
import com.pelbevel.retailedge.extension.getOfflineModuleInfo
import com.pelbevel.retailedge.extension.isZipped
import com.pelbevel.retailedge.extension.unzip
import java.io.File

class DownloadObserver(
    private val activity: Activity,
    handler: Handler?
) :
    ContentObserver(handler) {

    companion object {
        private const val TAG: String = "DownloadObserver"
    }

    /**
     * Set true when the progress query returns any entry and false when it returns none; the
     * observer only writes it.
     */
    private var isWorking: Boolean = false
    
    override fun onChange(selfChange: Boolean, uri: Uri?) {
        val downloadManager =
            activity.baseContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val database = AppDatabase.getDatabase(activity.applicationContext)
        val downloadDao = database.downloadDao()
        val downloads = downloadDao.getAll()
        // Both queries below run only when this array is non-empty, so with no stored rows a
        // change does nothing.
        val ids = downloads.map { it.downloadId }.toLongArray()

        Log.v(TAG, "[ ON CHANGE] $uri")

        if (ids.any()) {
            val progressQuery = DownloadManager.Query()
            progressQuery.setFilterById(*ids)
            // The status flags are ORed, so the cursor matches an entry in any one of the three
            // states.
            progressQuery.setFilterByStatus(DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_PAUSED or DownloadManager.STATUS_PENDING)

            val progressCursor = downloadManager.query(progressQuery)
            Log.v(TAG, "[ COUNT ] ${progressCursor.count}")

            if (progressCursor.count != 0) {
                while (progressCursor.moveToNext()) {
                    val downloadId =
                        progressCursor.getLong(progressCursor.getColumnIndex(DownloadManager.COLUMN_ID))
                    val totalBytes =
                        progressCursor.getInt(progressCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val bytesDownloaded =
                        progressCursor.getInt(progressCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    // The 100L turns the multiply into Long arithmetic, so a large byte count does
                    // not overflow Int. For example, 512 of 2048 bytes gives 51200 / 2048 = 25. An
                    // unknown or zero total gives 0, and results of 0 to 100 fit in a Byte.
                    val progress = (if (totalBytes > 0) bytesDownloaded * 100L / totalBytes else 0L).toByte()
                    FirebaseCrashlytics.getInstance()
                        .log("I/DownloadObserver: { downloadId: $downloadId, totalBytes: $totalBytes, bytesDownloaded: $bytesDownloaded, progress: $progress }")
                    Log.v(TAG, "[ DOWNLOAD PROGRESS ] $downloadId $totalBytes")
                    updateDownload(downloadId, progress)
                    isWorking = true
                }
            } else {
                isWorking = false
            }
            progressCursor.close()

            // Finished downloads, successful or failed
            val finishedQuery = DownloadManager.Query()
            finishedQuery.setFilterById(*ids)
            finishedQuery.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL or DownloadManager.STATUS_FAILED)

            val finishedCursor = downloadManager.query(finishedQuery)

            while (finishedCursor.moveToNext()) {
                val downloadId =
                    finishedCursor.getLong(finishedCursor.getColumnIndex(DownloadManager.COLUMN_ID))
                val status =
                    finishedCursor.getInt(finishedCursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                val localUri =
                    finishedCursor.getString(finishedCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))

                // Only a successful entry with a local file is installed; a failed entry goes
                // straight to the removal below and is broadcast as -1.
                if (status == DownloadManager.STATUS_SUCCESSFUL && localUri != null) {
                    val download = downloadDao.getByDownloadId(downloadId)
                    // Module rows use their code as the type, and a missing row gives an empty
                    // string. Any value other than OfflineAsset therefore takes the module unzip
                    // branch.
                    val type = download?.let { if (it.type == DownloadType.Module.name) it.code else it.type } ?: ""
                    val code = download?.code ?: ""

                    try {
                        // A URI without a path throws here, and the catch below treats that like
                        // any other install error.
                        val path = Uri.parse(localUri).path!!
                        val file = File(path)

                        if (type == DownloadType.OfflineAsset.name) {
                            // A zipped offline asset is extracted into the shared assets
                            // directory; an unzipped one is copied over any existing file at the
                            // path for its code.
                            if (file.isZipped) {
                                file.unzip(File(activity.baseContext.getOfflineAssetsDirectory()))
                            } else {
                                file.copyTo(File(activity.baseContext.getOfflineAsset(code)), true)
                            }
                        } else {
                            file.unzip(File(activity.baseContext.getModulesDirectory()))
                        }

                        // The downloaded file is removed only after it has been extracted or
                        // copied without an exception.
                        file.delete()

                        FirebaseCrashlytics.getInstance()
                            .log("I/DownloadObserver: downloadSuccess: { localUri: $localUri, code: $code, downloadId: $downloadId, status: $status }")
                    } catch (ex: Exception) {
                        FirebaseCrashlytics.getInstance()
                            .log("E/DownloadObserver: downloadFailure: { localUri: $localUri, code: $code, downloadId: $downloadId, status: $status }")
                        FirebaseCrashlytics.getInstance().recordException(ex)
                        // Reported and removed as a failed download, so later changes do not process
                        // it again and the remaining finished downloads are still handled.
                        deleteDownload(downloadId, DownloadManager.STATUS_FAILED)
                        downloadManager.remove(downloadId)
                        continue
                    }

                    // After a successful install, RXT and REM re-read their offline module info to
                    // store the new version. A missing version is saved as -Float.MAX_VALUE for
                    // RXT, and as Int.MIN_VALUE with the name "0" for REM.
                    if (code == RXT.ACTIVITY_CODE) {
                        RXT.rxtLastUpdate(activity.baseContext, System.currentTimeMillis())
                        val offlineData = activity.baseContext.getOfflineModuleInfo(RXT.ACTIVITY_CODE)
                        val version = offlineData?.version ?: -Float.MAX_VALUE
                        RXT.rxtCurrentOfflineVersion(activity.baseContext, version)
                    } else if (code == REM.CODE) {
                        val offlineData = activity.baseContext.getOfflineModuleInfo(REM.CODE)
                        val version = offlineData?.version?.toInt() ?: Int.MIN_VALUE
                        val userFacingVersion = offlineData?.name ?: "0"
                        REM.userFacingVersion(activity.applicationContext, userFacingVersion)
                        REM.currentOfflineVersion(activity.applicationContext, version)
                        REM.lastUpdate(activity.applicationContext, System.currentTimeMillis())
                    }
                }

                // deleteDownload looks up the row to find its code, so it must run before any
                // other deletion of that row. Removing the entry from DownloadManager keeps later
                // changes from finding it again.
                deleteDownload(downloadId, status)
                downloadManager.remove(downloadId)
            }
            finishedCursor.close()
        }
    }

    /**
     * Saves the new percentage on the stored row and broadcasts it; an id with no row is ignored.
     */
    private fun updateDownload(downloadId: Long, progress: Byte) {
        val database = AppDatabase.getDatabase(activity.applicationContext)
        val downloadDao = database.downloadDao()
        val download = downloadDao.getByDownloadId(downloadId)

        if (download != null) {
            download.progress = progress
            downloadDao.update(download)

            sendProgressIntent(download.code, progress)
        }
    }

    private fun deleteDownload(downloadId: Long, status: Int) {
        val database = AppDatabase.getDatabase(activity.applicationContext)
        val downloadDao = database.downloadDao()
        val download = downloadDao.getByDownloadId(downloadId)

        if (download != null) {
            downloadDao.delete(download)

            // Any status other than successful, including failed, is reported as -1.
            val progress = (if (status == DownloadManager.STATUS_SUCCESSFUL) 100 else -1).toByte()
            sendProgressIntent(download.code, progress)
        }
    }

    private fun sendProgressIntent(code: String, progress: Byte) {
        // Receivers registered with LocalBroadcastManager for this action read the code and
        // progress extras.
        val intent = Intent("WEB_ACTIVITY_DOWNLOAD_PROGRESS")
        intent.putExtra(WebActivity.EXTRA_CODE, code)
        intent.putExtra(WebActivity.EXTRA_PROGRESS, progress)
        LocalBroadcastManager.getInstance(activity.baseContext).sendBroadcast(intent)
    }
}
