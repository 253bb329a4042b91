/*
 * Robolectric tests of AndroidWebInterface as the page calls it through Device.bridge. They cover
 * navigation, fullscreen, child fragments and the bottom bar, intents to other apps, callback
 * dispatches and cache clearing. Each local call helper settles 20 ms so UI changes land before
 * the asserts. The last loops check that bridge calls throw SecurityException when the page is on
 * an origin the app does not accept, and work on the site, the bundled www assets and the modules
 * directory.
 */
package com.pelbevel.retailedge.web

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.view.View
import com.pelbevel.retailedge.AppTestBase
import com.pelbevel.retailedge.extension.getModulesDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Device
import stubs.PageWebView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BridgeTest : AppTestBase() {
    private val host = "http://localhost:47080"
    private val site = "$host/50/us-retail/"

    /**
     * Robolectric removes the intent it returns, so each call yields the following started
     * activity.
     */
    private fun next() = shadowOf(context).nextStartedActivity

    @Test
    fun viewsFullscreenFragmentsNav() {
        val activity = loggedIn()
        val navigation = activity.binding.bottomNavigation
        fun call(bridgeCall: (AndroidWebInterface) -> Unit) = Device.bridge(activity.page) { bridgeCall(it) }.also { Device.settle(20) }
        // Order matters: a path resolves against the host, and a query-only url resolves against
        // the page just loaded, so "?q=1" gives /50/x?q=1.
        for ((url, loaded) in listOf("/50/x" to "$host/50/x", "?q=1" to "$host/50/x?q=1", "${site}faq" to "${site}faq")) {
            call { it.pushView(url) }
            assertEquals(loaded, activity.page.loaded)
        }
        // A mailto url is handed off as an ACTION_SENDTO intent instead of being loaded.
        call { it.pushView("mailto:a@b.c") }
        assertEquals(Intent.ACTION_SENDTO, next().action)

        call { it.openFullscreen("/50/m/Landscape", "Landscape") }
        assertEquals(listOf("$host/50/m/Landscape", View.GONE, SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
            listOf(activity.page.loaded, navigation.visibility, activity.requestedOrientation))
        // The location saved when fullscreen began; closing returns there even though the page
        // moved on to m2 meanwhile.
        val lock = activity.fullScreenLockingLocation
        activity.page.loadUrl("${site}m2")
        call { it.preventBack("x()") }
        call { it.closeFullscreen() }
        assertEquals(lock to View.VISIBLE, activity.page.loaded to navigation.visibility)
        // Closing fullscreen clears both the lock and the back prevention set just before.
        assertNull(activity.fullScreenLockingLocation ?: activity.pageBackPrevention)
        call { it.hideNav() }
        assertEquals(View.GONE, navigation.visibility)
        call { it.showNav() }
        assertEquals(View.VISIBLE, navigation.visibility)

        val tab = activity.currentWebFragment
        call { it.openFragment("${site}faq") }
        // The opened fragment is tagged "m1" and loads the url; closing it returns to the same tab
        // with no child fragments.
        assertEquals("m1" to "${site}faq", activity.currentWebFragment.tag to activity.page.loaded)
        call { it.closeFragment() }
        assertEquals(tab to 0, activity.currentWebFragment to tab.childFragmentManager.fragments.size)
        // goOffline steps back once when the web view can go back.
        shadowOf(activity.page).setCanGoBack(true)
        call { it.goOffline() }
        assertEquals(1, shadowOf(activity.page).goBackInvocations)
    }

    @Test
    fun intentsDispatchesCachesAndTrust() {
        val activity = loggedIn()
        fun <T> call(bridgeCall: (AndroidWebInterface) -> T) = Device.bridge(activity.page) { bridgeCall(it) }.also { Device.settle(20) }
        call { it.openExternal("${site}faq") }
        assertEquals("${site}faq", next().dataString)
        for (subject in listOf(null, "S")) {
            call { if (subject == null) it.share("T", "text") else it.share("T", "text", subject) }
            // The share is wrapped in a chooser whose EXTRA_INTENT holds the send intent; without
            // a subject, EXTRA_SUBJECT is null.
            val send = next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("text" to subject, send.getStringExtra(Intent.EXTRA_TEXT) to send.getStringExtra(Intent.EXTRA_SUBJECT))
        }
        val maps = ComponentName("maps", "maps.M")
        // Registers an activity for geo urls so the map intent can resolve.
        shadowOf(context.packageManager).apply { addActivityIfNotPresent(maps) }.addIntentFilterForActivity(maps,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
        call { it.showMapWithLabel(1.5f, 2.5f, "Shop") }
        // The label is appended after the coordinates in the geo query.
        assertEquals("geo:1.5,2.5?q=1.5,2.5(Shop)", next().dataString)

        // %P is replaced by the user data JSON and then by the quoted connection type.
        call { it.dispatchUserData("cb(%P)", "%P") }
        call { it.dispatchConnectivity("cb(%P)", "%P") }
        assertEquals(listOf("""cb({"paxUid":"${portal.paxUid("alice")}","cultureCode":"en-US","countryCode":"US","geoCode":"NA"})""", "cb('Wifi')"),
            PageWebView.of(activity.page).scripts("cb("))
        assertEquals(301446, call { it.appVersionCode() })
        val files = listOf(File(activity.cacheDir, "c"), File(activity.externalCacheDir, "e")).onEach { it.writeText("x") }
        call { it.clearCache() }
        call { it.clearExternalCache() }
        assertFalse(files.any { it.exists() })

        // The second url begins with the same characters as the host, so the origin check has to
        // compare more than a text prefix.
        for (url in listOf("https://x.example/", "${host}1/")) {
            activity.page.loadUrl(url)
            assertThrows(SecurityException::class.java) { call { it.hideNav() } }
        }
        // Accepted origins: the site, the app's bundled www assets and module files under the
        // modules directory.
        for (url in listOf(site, "file:///android_asset/www/x", "file://${context.getModulesDirectory()}/m/i.html")) {
            activity.page.loadUrl(url)
            call { it.hideNav() }
        }
    }
}
