/*
 * Runs as a JobScheduler job that, once any network is available, drains two folders of queued
 * result files through the portal API on a background coroutine. schedule builds the job under an
 * id taken from JobIdManager. The system then calls onStartJob, which returns true at once and
 * reports the outcome later through jobFinished. The only state of a run is the someFailed flag,
 * shared across both folders.
 */
package com.pelbevel.retailedge.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.pelbevel.retailedge.api.RetailEdgeApi
import com.pelbevel.retailedge.extension.getRXTSyncDirectory
import com.pelbevel.retailedge.extension.getSyncDirectory
import com.pelbevel.retailedge.extension.log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call

/**
 * Uploads the results queued while offline: each file of the sync folder goes to quizResultsSync
 * and each file of the RXT sync folder to rxtResultsSync. A file the portal accepted is deleted;
 * the others stay for the next run, and the job asks to be rescheduled.
 */
class ActivitySyncJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // The uploads block on execute(), so they run on the IO dispatcher; the scope is not
        // stored anywhere, so nothing here cancels it.
        CoroutineScope(Dispatchers.IO).launch {
            val api = RetailEdgeApi.create()
            var someFailed = false
            // Pairs each folder with the API call that uploads its files. Both calls take the file
            // text and return a Call. When a folder is missing, listFiles returns null and that
            // folder is skipped.
            listOf<Pair<String, (String) -> Call<ResponseBody>>>(
                getSyncDirectory() to api::quizResultsSync,
                getRXTSyncDirectory() to api::rxtResultsSync
            ).forEach { (directory, upload) ->
                File(directory).listFiles()?.filter { it.isFile }?.forEach { file ->
                    val accepted = try {
                        // The whole file text is the request body, and execute() runs the call
                        // synchronously on this IO thread.
                        val response = upload(file.readText()).execute()
                        // Closing the body releases the response; only the HTTP status decides
                        // whether the file counts as accepted.
                        response.body()?.close()
                        response.isSuccessful
                    } catch (e: Exception) {
                        // Any exception, such as a network error, is logged and treated like a
                        // rejection, so the file stays on disk.
                        e.log()
                        false
                    }
                    // A single rejected file marks the whole run as failed, even when other files
                    // went through.
                    if (accepted) file.delete() else someFailed = true
                }
            }
            // Passing true asks the scheduler to run the job again under its back-off policy. With
            // no files at all, someFailed stays false and the job simply ends.
            jobFinished(params, someFailed)
        }
        // Returning true tells the system the work goes on in the coroutine until jobFinished is
        // called.
        return true
    }

    /**
     * If the system stops the job early, this asks for it to be rescheduled.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        fun schedule(context: Context) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // The id comes from JobIdManager for the activity-sync type and 0. Scheduling again
            // under the same id replaces any pending job instead of adding a second one.
            val jobInfo = JobInfo.Builder(
                JobIdManager.getJobId(JobIdManager.JOB_TYPE_ACTIVITY_SYNC, 0),
                ComponentName(context, ActivitySyncJobService::class.java)
            )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            jobScheduler.schedule(jobInfo)
        }
    }
}
