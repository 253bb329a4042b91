/*
 * Checks the bottom navigation for a logged-in user. It covers the URL each tab loads, reloading
 * on reselect, the offline landing and reload on reconnect, and the order in which back presses
 * undo state. site is the portal base for us-retail. The fourth tab has no portal link, so it
 * shows the bundled offline page.
 */
package com.pelbevel.retailedge.navigation

import android.net.ConnectivityManager
import android.view.View
import android.webkit.CookieManager
import androidx.core.view.children
import com.pelbevel.retailedge.AppTestBase
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.fragement.CodeScannerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Device
import stubs.PageWebView
import java.util.function.Function

@RunWith(RobolectricTestRunner::class)
class TabsTest : AppTestBase() {
    private val site = "http://localhost:47080/50/us-retail/"
    private val www = "file:///android_asset/www/"
    private val offline = "${www}offline.html"

    @Test
    fun tabsLoadTheirLinksAndReselectReloads() {
        val activity = loggedIn()
        val navigation = activity.binding.bottomNavigation
        // Pairs the five menu items in order with their paths. The null entry expects the offline
        // page, and each tab is also expected at its own index in the pager.
        navigation.menu.children.zip(sequenceOf("home", "learn", "community", null, "more")).forEachIndexed { index, (item, tab) ->
            navigation.selectedItemId = item.itemId
            Device.settle(20)
            assertEquals(index to (tab?.let { "$site$it?projectId=50" } ?: offline), activity.binding.viewPager.currentItem to activity.page.loaded)
        }
        // After navigating inside the tab, selecting More again loads the tab URL afresh. History
        // is cleared only once that load has finished.
        activity.page.loadUrl("${site}faq")
        navigation.selectedItemId = R.id.menu_more
        assertEquals("${site}more?projectId=50", activity.page.loaded)
        assertFalse(shadowOf(activity.page).wasClearHistoryCalled())
        shadowOf(activity.page).webViewClient.onPageFinished(activity.page, activity.page.url)
        assertTrue(shadowOf(activity.page).wasClearHistoryCalled())
    }

    @Test
    fun storedUserOfflineLandsOnOfflineWithCookieAndReloadsOnReconnect() {
        // Offline at start, a stored user lands on tab 3 with the offline page, and the PaxUID
        // cookie is set from the stored token.
        loggedIn().finish()
        Device.online(context, false)
        val activity = start().get()
        assertEquals(3 to offline, activity.binding.viewPager.currentItem to activity.page.loaded)
        assertEquals(View.VISIBLE, activity.binding.bottomNavigation.visibility)
        assertEquals("PaxUID=${portal.paxUid("alice")}", CookieManager.getInstance().getCookie("http://localhost:47080"))
        Device.online(context, true)
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        // On reconnect, a portal page stays as it is, while the no-internet page is replaced by
        // the offline page.
        for ((shown, after) in listOf("${site}faq" to "${site}faq", "${www}nointernet.html" to offline)) {
            activity.page.loadUrl(shown)
            // Calls every registered network callback, as Android would when a network appears.
            shadowOf(connectivityManager).networkCallbacks.forEach { it.onAvailable(connectivityManager.activeNetwork) }
            assertEquals(after, activity.page.loaded)
        }
    }

    @Test
    fun backOrder() {
        val activity = loggedIn()
        val tab = activity.page
        val webView = shadowOf(tab)
        fun back() = activity.onBackPressedDispatcher.onBackPressed().also { Device.settle(20) }
        val home = tab.url
        webView.pushEntryToHistory(home)
        webView.pushEntryToHistory("${site}faq")
        // The first back press only clears fullScreenLockingLocation and does not go back in the
        // page, so home stays loaded.
        activity.fullScreenLockingLocation = home
        back()
        assertEquals(home to null, tab.loaded to activity.fullScreenLockingLocation)

        val navigation = activity.binding.bottomNavigation
        val children = { activity.currentWebFragment.childFragmentManager.fragments }
        // The next back press closes an open scanner and brings the navigation back.
        Device.bridge(tab) { it.codeScanner("r", "e", "%R", "%E") }
        Device.settle(20)
        assertEquals(CodeScannerFragment::class.java to View.GONE, children().single().javaClass to navigation.visibility)
        back()
        assertEquals(0 to View.VISIBLE, children().size to navigation.visibility)
        // openFragment puts a second web fragment tagged m1 on top. Back removes it and returns to
        // the tab's first WebView.
        Device.bridge(tab) { it.openFragment("${site}learn") }
        Device.settle(20)
        assertEquals("m1", activity.currentWebFragment.tag)
        back()
        assertEquals(tab to 0, activity.page to children().size)

        // With preventBack set, each back press asks the page canLeave(). The first press gets no
        // "true" answer and stays put; once PageWebView answers true, the next press goes back,
        // which makes the single goBack call.
        Device.bridge(tab) { it.preventBack("canLeave()") }
        val page = PageWebView.of(tab)
        back()
        page.page = Function { "true" }
        back()
        assertEquals(2, page.scripts("canLeave()").size)
        assertEquals(1, webView.goBackInvocations)
    }
}
