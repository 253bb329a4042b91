/*
 * Robolectric tests of the push-notification path. A messaging service receives new tokens and
 * data messages. The registration worker runs as unique work in WorkManager. Results are read back
 * from the hub's registrations for the "retailedge" key and from the shadowed notification
 * manager. The `finished` helper polls until the worker's unique work has finished, then returns
 * its state, so it expects exactly one run under that name.
 */
package com.pelbevel.retailedge.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.os.bundleOf
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.microsoft.windowsazure.messaging.NotificationHub
import com.pelbevel.retailedge.AppTestBase
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.activity.DeepLinkActivity
import com.pelbevel.retailedge.extension.firebaseToken
import com.pelbevel.retailedge.extension.userToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.Device

@RunWith(RobolectricTestRunner::class)
class NotificationTest : AppTestBase() {
    /**
     * A getter, so each use sets up a fresh service instance through Robolectric rather than
     * sharing one.
     */
    private val service get() = Robolectric.setupService(IntelFirebaseMessagingService::class.java)
    private fun registered(token: String) = NotificationHub.registrations("retailedge")[token]
    private fun finished(): WorkInfo.State {
        // A lambda, so every call queries again: each WorkInfo list is a snapshot and does not
        // update on its own.
        val work = { WorkManager.getInstance(context).getWorkInfosForUniqueWork(RegistrationIntentWorker.WORK_NAME).get() }
        // The list must be non-empty because `all` is true on an empty list, and that would pass
        // before the work is even enqueued.
        Device.waitUntil("registration") { work().run { isNotEmpty() && all { it.state.isFinished } } }
        // `single()` throws if more than one run was enqueued under the name.
        return work().single().state
    }

    @Test
    fun newTokenAndLoginRegisterWithTheHub() {
        service.onNewToken("token-1")
        assertEquals("token-1", context.firebaseToken())
        // Before any login the token is registered with an empty tag list.
        Device.waitUntil("token") { registered("token-1") == emptyList<String>() }
        loggedIn("bob")
        // The list comparison also fixes the order of the site, culture and role tags derived for
        // the logged-in user.
        Device.waitUntil("tags") { registered("token-1") == listOf("site_ca-retail", "culture_en-US", "role_manager") }
    }

    @Test
    fun registrationFailsWithoutToken() {
        // A user token is set but no messaging token, so the worker has nothing to register.
        context.userToken(portal.paxUid("alice"))
        start()
        assertEquals(WorkInfo.State.FAILED, finished())
        // The failure must come back as a worker result, not an exception, which WorkManager's
        // wrapper would log with "threw".
        assertTrue(ShadowLog.getLogsForTag("WM-WorkerWrapper").none { it.msg.contains("threw") })
    }

    @Test
    fun dataMessagesShowNotificationsWithPictureAndLink() {
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        val url = "http://localhost:47080/50/us-retail/learn"
        val image = "http://localhost:47080/50/images/sale.png"
        // Checks the manifest routes the MESSAGING_EVENT action to this service in the app's own
        // package.
        assertEquals(IntelFirebaseMessagingService::class.java.name, context.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0).single().serviceInfo.name)
        // Without a "message" key nothing is posted, even with a url and image present.
        service.onMessageReceived(RemoteMessage(bundleOf("url" to url, "image" to image)))
        assertEquals(0, manager.allNotifications.size)

        service.onMessageReceived(RemoteMessage(bundleOf("message" to "Sale today", "url" to url, "image" to image)))
        val notification = manager.allNotifications.single()
        assertEquals("general", notification.channelId)
        assertEquals("general", manager.notificationChannels.single().id)
        assertEquals(R.drawable.ic_app_icon_nobg192px, notification.smallIcon.resId)
        assertEquals("Sale today", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        // The image at the url ends up as the big-picture bitmap; its width confirms the bitmap
        // was decoded.
        assertEquals(64, notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)!!.width)
        // The tap target is read from the PendingIntent through its shadow: DeepLinkActivity with
        // the message's url as data.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(DeepLinkActivity::class.java.name, tap.component!!.className)
        assertEquals(url, tap.dataString)
    }
}
