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

    /**
     * Text of the snackbar now shown, or null when there is none.
     */
    private fun WebActivity.snack() = window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()
    /**
     * Waits for the condition, then calls Device.settle(100) before returning.
     */
    private fun WebActivity.await(what: String, condition: () -> Boolean) = Device.waitUntil(what) { condition() }.also { Device.settle(100) }
    /**
     * An SSO identity the portal does not yet know loads a link page whose URL carries the
     * provider type. Logging in there links the identity and lands on the portal host.
     */
    private fun WebActivity.linkWindowLogin(type: String) {
        await("link window") { page.loaded!!.contains("type=$type") }
        Device.bridge(page) { it.login("alice", "alice-pass") }
        await("landing") { page.loaded!!.startsWith(host) }
    }

    @Test
    fun loginStoresTheUserAndLands() {
        val activity = loggedIn()
        val prefs = context.retailEdgeSharedPrefs.all
        // Reads the preferences back by key, in the order token, culture, country, site, geo and
        // tags. The tags are a set built from site, culture and role.
        assertEquals(listOf(alice, "en-US", "US", "us-retail", "NA", setOf("site_us-retail", "culture_en-US", "role_associate")),
            listOf(R.string.preference_key_token, R.string.preference_key_culture_code, R.string.preference_key_country_code,
                R.string.preference_key_site, R.string.preference_key_geo, R.string.preference_key_tags).map { prefs[context.getString(it)] })
        assertEquals("$host/50/us-retail/home?projectId=50", activity.page.loaded)
        assertEquals(View.VISIBLE, activity.binding.bottomNavigation.visibility)
    }

    @Test
    fun wrongPasswordAndPortalDownShowSnackbars() {
        val activity = start().get()
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        Device.bridge(activity.page) { it.login("alice", "bob-pass") }
        activity.await("error") { activity.snack() == "Invalid username or password" }
        // With the portal down, even the correct password gives the offline snackbar. The page
        // stays on login, and no token is stored; userToken is then an empty string, not null.
        portal.stop()
        Device.bridge(activity.page) { it.login("alice", "alice-pass") }
        activity.await("offline") { activity.snack() == activity.getString(R.string.login_currently_offline) }
        assertEquals(login, activity.page.loaded)
        assertEquals("", context.userToken())
    }

    @Test
    fun logoutClearsTheUserAndShowsLogin() {
        val activity = loggedIn()
        Device.bridge(activity.page) { it.logout() }
        Device.settle(200)
        assertEquals(login, activity.page.loaded)
        assertEquals(View.GONE, activity.binding.bottomNavigation.visibility)
        // Logout clears every preference and removes the portal cookie.
        assertEquals(emptyMap<String, Any>(), context.retailEdgeSharedPrefs.all)
        assertNull(CookieManager.getInstance().getCookie(host))
    }

    @Test
    fun googleSignInLinksThenLogsIn() {
        val activity = start().get()
        fun google() {
            Device.bridge(activity.page) { it.loginGoogleSso() }
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, RESULT_OK, GoogleSignInStandIn.signInResult("g-1", "eve+shop@example.com"))
        }
        google()
        activity.linkWindowLogin("GM")
        // The first sign-in links g-1 to alice and keeps the email exactly as given, including the
        // plus sign.
        assertEquals(alice to "eve+shop@example.com", portal.linkedPaxUid("GM", "g-1") to portal.linkedEmail("GM", "g-1"))
        Device.bridge(activity.page) { it.logout() }
        Device.settle(200)
        // A second sign-in with the same account lands directly, without the link window.
        google()
        activity.await("landing") { activity.page.loaded!!.startsWith(host) }
        assertEquals(alice, context.userToken())
    }

    @Test
    fun appleSignInFromItsResultLinks() {
        val controller = start()
        val activity = controller.get()
        // The Apple result is delivered while the activity is stopped, and the login goes on after
        // restart.
        controller.pause().stop()
        // Saves the registry state to find the request code of the first registered launcher,
        // keyed activity_rq#0, so the result can be dispatched to it directly.
        val saved = Bundle().also { activity.activityResultRegistry.onSaveInstanceState(it) }
        val requestCode = saved.getIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS")!![
            saved.getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS")!!.indexOf("activity_rq#0")]
        activity.activityResultRegistry.dispatchResult(requestCode, RESULT_OK, AppleSignInStandIn.authorizationResult("a-1", "ann@example.com"))
        controller.restart().resume()
        // The link URL also carries the email in URL-encoded form, so @ appears as %40.
        activity.linkWindowLogin("AP&ssoEmail=ann%40example.com")
        assertEquals(alice, portal.linkedPaxUid("AP", "a-1"))
    }
}
