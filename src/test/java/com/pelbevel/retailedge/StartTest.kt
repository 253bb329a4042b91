/*
 * Checks what WebActivity shows at launch, with and without a stored user, starting from the
 * device and portal set up by AppTestBase.
 */
package com.pelbevel.retailedge

import android.net.Uri
import android.view.View
import com.pelbevel.retailedge.activity.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestBase() {
    @Test
    fun firstStartShowsTheLoginPageWithoutNavigation() {
        val controller = start()
        val activity = controller.get()

        // With no user stored, the activity loads the bundled login page and hides the bottom
        // navigation.
        assertEquals("file:///android_asset/www/login.html", activity.page.loaded)
        assertEquals(View.GONE, activity.binding.bottomNavigation.visibility)
        // While alive, the activity keeps exactly one observer on the downloads URI, and
        // destroying it removes that observer.
        val downloads = Uri.parse("content://downloads/my_downloads")
        assertEquals(1, shadowOf(context.contentResolver).getContentObservers(downloads).size)
        controller.pause().stop().destroy()
        assertEquals(0, shadowOf(context.contentResolver).getContentObservers(downloads).size)
    }

    @Test
    fun storedUserLandsOnHomeWithNavigation() {
        // Logging in and finishing leaves the user stored, so the next start skips the login page.
        loggedIn("alice").finish()

        val activity: WebActivity = start().get()

        // The landing URL is built from the portal host, project 50 and the stored site us-retail.
        assertEquals("http://localhost:47080/50/us-retail/home?projectId=50", activity.page.loaded)
        assertEquals(View.VISIBLE, activity.binding.bottomNavigation.visibility)
    }
}
