/*
 * Routes an incoming link to a destination and then finishes, without setting a layout of its own.
 * onCreate applies the first matching rule. Blank or non-VIEW input opens WebActivity fresh. A
 * link carrying confirmkey= is requested in the background before WebActivity opens. Listed portal
 * paths, PDFs and asset paths go to a Chrome custom tab or an external browser chooser. Anything
 * else is handed to WebActivity as a deep link. Both WebActivity launches clear the existing task.
 */
package com.pelbevel.retailedge.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.extension.validate
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DeepLinkActivity: AppCompatActivity() {


    private val openInAppBrowser = listOf(
        Uri.parse("https://portal.example/50/unsubscribe"),
        Uri.parse("https://portal.example/50/testimonials"),
        Uri.parse("https://portal.example/50/terms"),
        Uri.parse("https://portal.example/50/register"),
        Uri.parse("https://portal.example/50/promotions"),
        Uri.parse("https://portal.example/50/Manager"),
        Uri.parse("https://portal.example/50/faq"),
        Uri.parse("https://portal.example/50/landing"),
        Uri.parse("https://portal.example/50/contactus"),
        Uri.parse("https://portal.example/50/about"),
        Uri.parse("https://portal.example/50/passwordreset"),
        Uri.parse("https://portal.example/50/storeregister")
    )

    /**
     * Accepts assets as the second of exactly three segments, or as the third of exactly four. For
     * example /50/assets/logo.png matches, and /50/assets/a/b.png does not. The size check first
     * keeps index 2 in range.
     */
    private fun isAssetRedirect(uri: String): Boolean {
        val deepLink = Uri.parse(uri)
        if (deepLink.pathSegments.size < 3)
            return false

        return deepLink.pathSegments[1] == "assets" && deepLink.pathSegments.size == 3
                || deepLink.pathSegments[2] == "assets" && deepLink.pathSegments.size == 4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        intent?.validate()
        // Any action other than VIEW, or a VIEW with no data, yields an empty string, which routes
        // to the landing page.
        val deepLink = when (intent.action) {
            Intent.ACTION_VIEW -> {
                intent?.data?.toString() ?: ""
            }
            else -> ""
        }

        when {
            deepLink.isBlank() -> launchLanding()
            // This is tested case-insensitively and before the path list, so a listed path that
            // carries confirmkey= is still confirmed rather than opened in a tab.
            deepLink.contains("confirmkey=", ignoreCase = true) -> {
                register(deepLink)
            }
            openInAppBrowser.any { it.path == Uri.parse(deepLink).path } -> {
                launchCustomTab(deepLink)
            }
            // endsWith tests the whole string, so a PDF link with a query or fragment after the
            // extension falls through to the later checks.
            deepLink.endsWith(".pdf", ignoreCase = true) -> launchCustomTab(deepLink)
            isAssetRedirect(deepLink) -> {
                launchCustomTab(deepLink)
            }
            else -> launchFromWebActivity(deepLink)
        }

        super.onCreate(savedInstanceState)
        // The activity is closed right after routing, so it does not stay in the back stack behind
        // the launched screen.
        finish()
    }


    // Confirms the registration by requesting the link in the background
    private fun register(url: String) {
        GlobalScope.launch(Dispatchers.Default) {
            // Reading contentLength makes the connection send the request. The body is never read,
            // and the landing page opens without waiting for the result.
            URL(url).openConnection().also { it.contentLength; (it as? HttpURLConnection)?.disconnect() }
        }

        launchLanding()
    }

    private fun launchLanding() {
        val launcher = Intent(this, WebActivity::class.java)
        launcher.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(launcher)
    }

    private fun launchFromWebActivity(url: String) {
        val launcher = Intent(this, WebActivity::class.java)
        launcher.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        launcher.putExtra(WebActivity.EXTRA_DEEP_LINK, true)
        launcher.putExtra(WebActivity.EXTRA_URL, url)
        startActivity(launcher)
    }

    private fun launchCustomTab(url: String) {
        try {
            // Chrome is used only when it is installed and enabled. A disabled Chrome skips the
            // return and reaches the chooser below, just as a missing one does through the caught
            // exception.
            val applicationInfo = packageManager.getApplicationInfo("com.android.chrome", 0)
            if (applicationInfo.enabled) {
                val chromePackageName = "com.android.chrome"
                val intentBuilder = CustomTabsIntent.Builder()
                val customTabsIntent = intentBuilder
                    .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .build()
                customTabsIntent.intent.setPackage(chromePackageName)
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                customTabsIntent.launchUrl(this, Uri.parse(url))
                return
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // Chrome is not installed; fall back to a browser chooser
        }
        // Browsers are found by resolving a generic https link, and this app's own package is
        // filtered out below so the target cannot reopen this app.
        val emptyBrowserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://google.com"))
        val listApp = packageManager.queryIntentActivities(emptyBrowserIntent, 0)
        val uri = Uri.parse(url)
        val intentList = ArrayList<Intent>()
        for (resolveInfo in listApp) {
            if (resolveInfo.activityInfo.packageName != packageName) {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage(resolveInfo.activityInfo.packageName)
                intentList.add(intent)
            }
        }
        if (intentList.any()) {
            // The first intent becomes the chooser's main target and the rest are offered as
            // initial intents. With no candidates, or no resolvable chooser, nothing is launched.
            val chooserIntent = Intent.createChooser(intentList.removeAt(0), getString(R.string.panel_info_launch))
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray<Parcelable>())
            if (chooserIntent.resolveActivity(packageManager) != null) {
                startActivity(chooserIntent)
            }
        }
    }

}
