/*
 * Registers the device token and a list of tags with a NotificationHub. Tags come from input data
 * or from the context's tags(). The token comes from input data, then firebaseToken(), then a live
 * request to FirebaseMessaging. A missing token or any exception during registration ends the work
 * with failure, so WorkManager does not retry it.
 */
package com.pelbevel.retailedge.notification

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.google.firebase.messaging.FirebaseMessaging
import com.microsoft.windowsazure.messaging.NotificationHub
import com.pelbevel.retailedge.BuildConfig
import com.pelbevel.retailedge.extension.firebaseToken
import com.pelbevel.retailedge.extension.tags

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class RegistrationIntentWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // An empty tag array is passed through, so registration then happens with no tags.
        val tags = inputData.getStringArray(EXTRA_TAGS)
            ?: applicationContext.tags().toTypedArray()

        // Each fallback runs only when the previous one is null, so Firebase is asked only when
        // neither input data nor firebaseToken() supplies a token.
        val token = inputData.getString(EXTRA_TOKEN)
            ?: applicationContext.firebaseToken()
            ?: getTokenFromMessagingCenter()

        return token
            ?.let {
                try {
                    val hub = NotificationHub(
                        BuildConfig.NOTIFICATION_HUB_NAME,
                        "Endpoint=sb://notifications-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<SHARED_ACCESS_KEY>",
                        applicationContext
                    )
                    hub.register(it, *tags)
                    Result.success()
                } catch (e: Exception) {
                    // failure() is final for this request; registration runs again only when new
                    // work is enqueued, as onNewToken does.
                    Result.failure()
                }
            } ?: Result.failure()
    }

    /**
     * Suspends until the token task completes; both failure and cancellation resume with null, so
     * the caller treats them as no token.
     */
    private suspend fun getTokenFromMessagingCenter(): String? = suspendCoroutine { cont ->
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (task.isComplete && task.isSuccessful) {
                    cont.resume(task.result)
                } else {
                    cont.resume(null)
                }
            }
    }

    companion object {
        const val EXTRA_TAGS = "EXTRA_TAGS"
        const val EXTRA_TOKEN = "EXTRA_TOKEN"
        const val WORK_NAME = "REGISTRATION_TAGS_WORKER"
    }
}
