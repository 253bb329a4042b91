package com.pelbevel.retailedge

import android.view.View
import com.pelbevel.retailedge.activity.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestBase() {
    @Test
    fun firstStartShowsTheLoginPageWithoutNavigation() {
        val activity = start().get()

        assertEquals("file:///android_asset/www/login.html", activity.page.loaded)
        assertEquals(View.GONE, activity.binding.bottomNavigation.visibility)
    }

    @Test
    fun storedUserLandsOnHomeWithNavigation() {
        loggedIn("alice").finish()

        val activity: WebActivity = start().get()

        assertEquals("http://localhost:47080/50/us-retail/home?projectId=50", activity.page.loaded)
        assertEquals(View.VISIBLE, activity.binding.bottomNavigation.visibility)
    }
}
