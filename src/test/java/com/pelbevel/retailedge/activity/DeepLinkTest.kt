/*
 * Drives DeepLinkActivity with VIEW intents and checks which activity it starts. No link or a
 * register confirmation leads to WebActivity without a deep-link extra. Some portal paths open a
 * browser tab, and any other link opens in WebActivity itself. Each case reads the next started
 * activity from the Robolectric shadow of the application.
 */
package com.pelbevel.retailedge.activity

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import com.pelbevel.retailedge.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Device

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest : AppTestBase() {
    /**
     * Three links the test expects to open in a browser rather than in the app: a terms page, a
     * PDF and an assets path.
     */
    private val tabs = listOf("terms", "a/b.pdf", "us/assets/x").map { "https://portal.example/50/$it" }

    /**
     * A null link sends a VIEW intent with no data. The method returns the first activity that
     * DeepLinkActivity started.
     */
    private fun open(link: String?): Intent {
        Robolectric.buildActivity(DeepLinkActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))).setup()
        return shadowOf(context).nextStartedActivity
    }

    @Test
    fun landingOrCustomTab() {
        // The register link with confirmkey lands just like a plain launch. Its key reaches the
        // portal separately, which the wait below checks.
        for (link in listOf(null, "${portal.url()}/50/register?confirmkey=k4")) {
            val landing = open(link)
            assertEquals(WebActivity::class.java.name, landing.component!!.className)
            assertFalse(landing.hasExtra(WebActivity.EXTRA_DEEP_LINK))
        }
        Device.waitUntil("the confirmation") { "k4" in portal.confirmations() }

        // Registers a browser for https VIEW intents and a system activity for the chooser.
        // Without Chrome installed, each tab link goes through a chooser whose inner intent
        // targets that browser.
        val packageManager = shadowOf(context.packageManager)
        for ((app, filter) in listOf("browser" to IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") },
                "android" to IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })) {
            val component = ComponentName(app, "$app.A")
            packageManager.addActivityIfNotPresent(component)
            packageManager.addIntentFilterForActivity(component, filter)
        }
        for (link in tabs) {
            val chooser = open(link).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("browser" to link, chooser.`package` to chooser.dataString)
        }
        // Once Chrome is installed, the same links go straight to it with no chooser.
        packageManager.installPackage(PackageInfo().apply {
            packageName = "com.android.chrome"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.chrome"; enabled = true }
        })
        for (link in tabs) {
            val tab = open(link)
            assertEquals("com.android.chrome" to link, tab.`package` to tab.dataString)
        }
    }

    @Test
    fun otherLinksOpenInWebActivityBackGoesToLogin() {
        val link = "${portal.url()}/50/us-retail/learn"
        // Feeds the intent that DeepLinkActivity started back into WebActivity, as the system
        // would.
        val activity = start(open(link)).get()
        assertEquals(link to View.GONE, activity.page.loaded to activity.binding.bottomNavigation.visibility)
        val webView = shadowOf(activity.page)
        // The first back press steps back once in the page history. With no entry left, the second
        // press loads the login page instead of closing the activity.
        webView.pushEntryToHistory(link)
        webView.pushEntryToHistory("$link#2")
        repeat(2) { activity.onBackPressedDispatcher.onBackPressed() }
        Device.settle(50)
        assertEquals(1, webView.goBackInvocations)
        assertEquals("file:///android_asset/www/login.html", activity.page.loaded)
    }
}
