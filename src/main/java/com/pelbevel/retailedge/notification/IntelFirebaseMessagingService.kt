/*
 * Registers new push tokens in the background and turns incoming data messages into tappable
 * notifications. When a token arrives, it is handed to firebaseToken and a unique
 * RegistrationIntentWorker job is queued with the token as input. When a message arrives, the
 * service reads the "message", "url" and "image" data keys and downloads any image on the calling
 * thread. It then posts a notification only if "message" is present. Tapping the notification
 * opens DeepLinkActivity, with the url as VIEW data when one was sent. On API 26 and later, the
 * channel is created before each post.
 */
package com.pelbevel.retailedge.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.activity.DeepLinkActivity
import com.pelbevel.retailedge.extension.firebaseToken

import java.net.HttpURLConnection
import java.net.URL

class IntelFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        firebaseToken(token)

        val workerRequest =
            OneTimeWorkRequestBuilder<RegistrationIntentWorker>()
                .setInputData(workDataOf(RegistrationIntentWorker.EXTRA_TOKEN to token))
                .build()
        // REPLACE cancels any pending or running registration under the same name, so an older
        // token's job cannot finish after a newer one is queued.
        WorkManager.getInstance(this)
            .enqueueUniqueWork(
                RegistrationIntentWorker.WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                workerRequest
            )
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        val body = remoteMessage.data["message"]
        val url = remoteMessage.data["url"]
        val imageUrl = remoteMessage.data["image"]

        // A failed download gives null, and the notification still appears in big-text style
        // instead of being dropped.
        val bitmap = if (imageUrl != null) {
            getBitmapFromUrl(imageUrl)
        } else {
            null
        }

        // Without a "message" key nothing is shown, even though the image has already been
        // downloaded.
        if (body != null) {
            displayNotification(
                applicationContext,
                body,
                url,
                bitmap
            )
        }
    }

    private fun displayNotification(
        context: Context,
        message: String,
        url: String?,
        image: Bitmap?
    ) {
        // NotificationChannel exists only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context)
        }

        // intent to open DeepLink Activity when notification is tapped
        val selectNotificationIntent = Intent(this, DeepLinkActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK wipes the app's existing task, so DeepLinkActivity
            // starts as its root.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            if (url != null) {
                data = Uri.parse(url)
                action = Intent.ACTION_VIEW
            }
        }
        // Every notification uses request code 0, but data and action take part in intent
        // matching. Different urls therefore get separate PendingIntents, while notifications with
        // the same url, or with none, share one.
        val selectNotificationPendingIntent = PendingIntent.getActivity(
            context,
            0,
            selectNotificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = context.getString(R.string.notification_general_id)
        // Notification id: seconds since the epoch (Unix time).
        val notificationId = (System.currentTimeMillis() / 1000).toInt()

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_app_icon_nobg192px)
            .setStyle(
                image?.let {
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(it)
                } ?: run {
                    NotificationCompat.BigTextStyle()
                }
            )
            .setContentText(message)
            .setContentIntent(selectNotificationPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
            .build()

        // The tag is always the package name, so two messages in the same second share tag and id,
        // and the later one replaces the earlier one.
        NotificationManagerCompat.from(this).notify(context.packageName, notificationId, notification)
    }

    /**
     * Create notification channel explicitly if SDK version >= 26.
     */
    private fun createNotificationChannel(context: Context) {
        // This runs on every message, and re-creating an existing channel id only updates its
        // name, so the importance and lights set here take effect only the first time.
        val channel = NotificationChannel(
            context.getString(R.string.notification_general_id),
            context.getString(R.string.notification_general_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            enableLights(true)
        }

        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }


    // Method to get the Bitmap from URL using HttpURLConnection
    fun getBitmapFromUrl(imageUrl: String?): Bitmap? {
        // A null or malformed url, an HTTP error response or an I/O failure is caught and returns
        // null; decodeStream also returns null for data it cannot decode.
        return try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.getInputStream()
            input.use { BitmapFactory.decodeStream(it) }.also { connection.disconnect() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
