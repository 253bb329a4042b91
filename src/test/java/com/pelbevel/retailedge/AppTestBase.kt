package com.pelbevel.retailedge

import android.content.Intent
import android.webkit.WebView
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelbevel.retailedge.activity.WebActivity
import com.pelbevel.retailedge.data.AppDatabase
import com.pelbevel.retailedge.navigation.BottomNavPagerAdapter
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Device
import stubs.KeystoreStandIn
import stubs.PortalServer

/**
 * What every test starts from: the portal and Keystore stand-ins, an online device, and a fresh
 * WorkManager and database (Robolectric gives each test a new app, while singletons would stay).
 */
abstract class AppTestBase {
    protected val context: RetailEdge get() = RuntimeEnvironment.getApplication() as RetailEdge
    protected val portal: PortalServer get() = PortalServer.start()

    @Before
    fun setUpDevice() {
        PortalServer.start()
        KeystoreStandIn.install()
        Device.online(context, true)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, context.workManagerConfiguration)
    }

    @After
    fun resetDatabase() {
        AppDatabase::class.java.getDeclaredField("database").apply { isAccessible = true }.set(null, null)
    }

    /** Starts WebActivity as the launcher (or the given intent) does. */
    protected fun start(intent: Intent = Intent(context, WebActivity::class.java)): ActivityController<WebActivity> =
        Robolectric.buildActivity(WebActivity::class.java, intent).setup().also { Device.settle(200) }

    /** Starts WebActivity and logs in through the login page's bridge call, up to the landing. */
    protected fun loggedIn(user: String = "alice"): WebActivity {
        val activity = start().get()
        Device.bridge(activity.page) { it.login(user, "$user-pass") }
        Device.waitUntil("the landing") { activity.binding.viewPager.adapter is BottomNavPagerAdapter }
        Device.settle(200)
        return activity
    }

    protected val WebActivity.page: WebView get() = currentWebFragment.webView
    protected val WebView.loaded: String? get() = shadowOf(this).lastLoadedUrl
}
