package com.pelbevel.retailedge.navigation

import android.net.ConnectivityManager
import android.view.View
import androidx.core.view.children
import com.pelbevel.retailedge.AppTestBase
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.fragement.CodeScannerFragment
import org.junit.Assert.*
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
        val a = loggedIn()
        val nav = a.binding.bottomNavigation
        nav.menu.children.zip(sequenceOf("home", "learn", "community", null, "more")).forEachIndexed { i, (item, tab) ->
            nav.selectedItemId = item.itemId
            Device.settle(20)
            assertEquals(i to (tab?.let { "$site$it?projectId=50" } ?: offline), a.binding.viewPager.currentItem to a.page.loaded)
        }
        a.page.loadUrl("${site}faq")
        nav.selectedItemId = R.id.menu_more
        assertEquals("${site}more?projectId=50", a.page.loaded)
        assertFalse(shadowOf(a.page).wasClearHistoryCalled())
        shadowOf(a.page).webViewClient.onPageFinished(a.page, a.page.url)
        assertTrue(shadowOf(a.page).wasClearHistoryCalled())
    }

    @Test
    fun offlineLandingReloadsOnReconnect() {
        loggedIn().finish()
        Device.online(context, false)
        val a = start().get()
        assertEquals(3 to offline, a.binding.viewPager.currentItem to a.page.loaded)
        Device.online(context, true)
        val cm = context.getSystemService(ConnectivityManager::class.java)
        for ((shown, after) in listOf("${site}faq" to "${site}faq", "${www}nointernet.html" to offline)) {
            a.page.loadUrl(shown)
            shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork) }
            assertEquals(after, a.page.loaded)
        }
    }

    @Test
    fun backOrder() {
        val a = loggedIn()
        val tab = a.page
        val w = shadowOf(tab)
        fun back() = a.onBackPressedDispatcher.onBackPressed().also { Device.settle(20) }
        val home = tab.url
        w.pushEntryToHistory(home)
        w.pushEntryToHistory("${site}faq")
        a.fullScreenLockingLocation = home
        back()
        assertEquals(home to null, tab.loaded to a.fullScreenLockingLocation)

        val nav = a.binding.bottomNavigation
        val children = { a.currentWebFragment.childFragmentManager.fragments }
        Device.bridge(tab) { it.codeScanner("r", "e", "%R", "%E") }
        Device.settle(20)
        assertEquals(CodeScannerFragment::class.java to View.GONE, children().single().javaClass to nav.visibility)
        back()
        assertEquals(0 to View.VISIBLE, children().size to nav.visibility)
        Device.bridge(tab) { it.openFragment("${site}learn") }
        Device.settle(20)
        assertEquals("m1", a.currentWebFragment.tag)
        back()
        assertEquals(tab to 0, a.page to children().size)

        Device.bridge(tab) { it.preventBack("canLeave()") }
        val page = PageWebView.of(tab)
        back()
        page.page = Function { "true" }
        back()
        assertEquals(2, page.scripts("canLeave()").size)
        assertEquals(1, w.goBackInvocations)
    }
}
