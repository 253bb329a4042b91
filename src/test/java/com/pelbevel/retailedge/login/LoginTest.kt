package com.pelbevel.retailedge.login

import android.app.Activity.RESULT_OK
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import com.pelbevel.retailedge.AppTestBase
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.activity.WebActivity
import com.pelbevel.retailedge.extension.retailEdgeSharedPrefs
import com.pelbevel.retailedge.extension.userToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AppleSignInStandIn
import stubs.Device
import stubs.GoogleSignInStandIn

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTestBase() {
    private val host = "http://localhost:47080"
    private val login = "file:///android_asset/www/login.html"
    private val alice get() = portal.paxUid("alice")

    private fun WebActivity.snack() = window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()
    private fun WebActivity.await(what: String, cond: () -> Boolean) = Device.waitUntil(what) { cond() }.also { Device.settle(100) }
    private fun WebActivity.linkWindowLogin(type: String) {
        await("link window") { page.loaded!!.contains("type=$type") }
        Device.bridge(page) { it.login("alice", "alice-pass") }
        await("landing") { page.loaded!!.startsWith(host) }
    }

    @Test
    fun loginStoresTheUserAndLands() {
        val a = loggedIn()
        val prefs = context.retailEdgeSharedPrefs.all
        assertEquals(listOf(alice, "en-US", "US", "us-retail", "NA", setOf("site_us-retail", "culture_en-US", "role_associate")),
            listOf(R.string.preference_key_token, R.string.preference_key_culture_code, R.string.preference_key_country_code,
                R.string.preference_key_site, R.string.preference_key_geo, R.string.preference_key_tags).map { prefs[context.getString(it)] })
        assertEquals("$host/50/us-retail/home?projectId=50", a.page.loaded)
        assertEquals(View.VISIBLE, a.binding.bottomNavigation.visibility)
    }

    @Test
    fun wrongPasswordAndPortalDownShowSnackbars() {
        val a = start().get()
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        Device.bridge(a.page) { it.login("alice", "bob-pass") }
        a.await("error") { a.snack() == "Invalid username or password" }
        portal.stop()
        Device.bridge(a.page) { it.login("alice", "alice-pass") }
        a.await("offline") { a.snack() == a.getString(R.string.login_currently_offline) }
        assertEquals(login, a.page.loaded)
        assertEquals("", context.userToken())
    }

    @Test
    fun storedUserOfflineLandsOnOfflineWithCookie() {
        loggedIn().finish()
        Device.online(context, false)
        val a = start().get()
        assertEquals("file:///android_asset/www/offline.html", a.page.loaded)
        assertEquals(View.VISIBLE, a.binding.bottomNavigation.visibility)
        assertEquals("PaxUID=$alice", CookieManager.getInstance().getCookie(host))
    }

    @Test
    fun logoutClearsTheUserAndShowsLogin() {
        val a = loggedIn()
        Device.bridge(a.page) { it.logout() }
        Device.settle(200)
        assertEquals(login, a.page.loaded)
        assertEquals(View.GONE, a.binding.bottomNavigation.visibility)
        assertEquals(emptyMap<String, Any>(), context.retailEdgeSharedPrefs.all)
        assertNull(CookieManager.getInstance().getCookie(host))
    }

    @Test
    fun googleSignInLinksThenLogsIn() {
        val a = start().get()
        fun google() {
            Device.bridge(a.page) { it.loginGoogleSso() }
            val started = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(started.intent, RESULT_OK, GoogleSignInStandIn.signInResult("g-1", "eve@example.com"))
        }
        google()
        a.linkWindowLogin("GM")
        assertEquals(alice, portal.linkedPaxUid("GM", "g-1"))
        Device.bridge(a.page) { it.logout() }
        Device.settle(200)
        google()
        a.await("landing") { a.page.loaded!!.startsWith(host) }
        assertEquals(alice, context.userToken())
    }

    @Test
    fun appleSignInFromItsResultLinks() {
        val c = start()
        val a = c.get()
        Device.bridge(a.page) { it.loginAppleSso() }
        c.pause().stop()
        val saved = Bundle().also { a.activityResultRegistry.onSaveInstanceState(it) }
        val rc = saved.getIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS")!![
            saved.getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS")!!.indexOf("activity_rq#0")]
        a.activityResultRegistry.dispatchResult(rc, RESULT_OK, AppleSignInStandIn.authorizationResult("a-1", "ann@example.com"))
        c.restart().resume()
        a.linkWindowLogin("AP&ssoEmail=ann@example.com")
        assertEquals(alice, portal.linkedPaxUid("AP", "a-1"))
    }
}
