/*
 * Robolectric tests that drive the logged-in activity's WebView through its shadow: the
 * WebViewClient's request interception, link routing, load errors and page-finished scripts, the
 * download listener with its completion receiver, and the WebChromeClient's custom view and file
 * chooser. Each test starts from loggedIn() and checks results only through started intents,
 * bottom-navigation visibility, the page's loaded URL and the scripts it ran. Downloads are
 * fetched by DownloadServiceStandIn, and the test hands its completion broadcast to the registered
 * receivers itself.
 */
package com.pelbevel.retailedge.web

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Pair
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.pelbevel.retailedge.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import stubs.Device
import stubs.DownloadServiceStandIn
import stubs.PageWebView

@RunWith(RobolectricTestRunner::class)
class WebViewTest : AppTestBase() {
    private val site = "http://localhost:47080/50/us-retail/"
    private val www = "file:///android_asset/www/"

    /**
     * Only the URL and the main-frame flag vary; the two onReceivedError checks differ in that
     * flag alone.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Accept" to "text/html")
    }

    /**
     * Each call takes the next intent started from the application context, or null once none is
     * left.
     */
    private fun next() = shadowOf(context).nextStartedActivity

    @Test
    fun requestsLinksAndFailedLoads() {
        val activity = loggedIn()
        val navigation = activity.binding.bottomNavigation
        val webView = shadowOf(activity.page)
        val client = webView.webViewClient
        // get answers null when the client lets the WebView load the URL itself; text then fails
        // on the !!.
        fun get(url: String) = client.shouldInterceptRequest(activity.page, request(url))
        fun text(url: String) = get(url)!!.data.reader().readText()
        val paxUid = portal.paxUid("alice")

        get("http://localhost:47080/50/offline/download/store-basics")
        val headers = portal.downloadRequests().single().headers
        assertEquals(paxUid to "PaxUID=$paxUid", headers["PaxUID"] to headers["Cookie"])
        // The redirect keeps the query after an added projectId=50 and escapes slashes for the
        // script string, e.g. moved?q=it's becomes "\/50\/us-retail\/home?projectId=50&q=it's".
        assertTrue(text("${site}moved?q=it's").contains("""location.href = "\/50\/us-retail\/home?projectId=50&q=it's""""))
        get("${site}nonav")
        assertEquals(View.GONE, navigation.visibility)
        get("${site}noback")
        // Even with history to go back to, back on the noback page must not call goBack.
        webView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, webView.goBackInvocations)
        // Loading learn shows navigation again and lifts the back block, so the next back press
        // calls goBack once.
        val page = get("${site}learn")!!
        assertEquals(listOf("text/html", 200, View.VISIBLE), listOf(page.mimeType, page.statusCode, navigation.visibility))
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertEquals(context.assets.open("offline.js").reader().readText(), text("${site}cordova.js"))
        assertEquals("image/gif", get("irep-loader://loading")!!.mimeType)

        assertTrue(client.shouldOverrideUrlLoading(activity.page, request("mailto:a@b.c")))
        assertEquals(Intent.ACTION_SENDTO, next().action)
        assertTrue(client.shouldOverrideUrlLoading(activity.page, request("${site}images/a.png")))
        assertEquals("${site}images/a.png", next().dataString)
        assertFalse(client.shouldOverrideUrlLoading(activity.page, request("${site}faq")))
        val error = object : WebResourceError() {
            override fun getErrorCode() = -6
            override fun getDescription() = "x"
        }
        client.onReceivedError(activity.page, request("${site}a.css", false), error)
        assertEquals("${site}home?projectId=50", activity.page.loaded)
        client.onReceivedError(activity.page, request(activity.page.url), error)
        assertEquals("${www}error.html", activity.page.loaded)
    }

    @Test
    fun finishedPagesGetModulesAndTranslation() {
        val activity = loggedIn()
        val page = PageWebView.of(activity.page)
        // The device goes offline only before the fourth page; each pass waits until one more
        // text1= script has run, so scripts are counted per page.
        val translated = listOf("${www}offline.html", "${site}home", "${www}login.html", "${site}home").mapIndexed { index, url ->
            if (index == 3) Device.online(context, false)
            shadowOf(activity.page).webViewClient.onPageFinished(activity.page, url)
            Device.waitUntil("the scripts") { page.scripts("text1=").size > index }
            page.scripts("localize(\"en-US\")").size
        }
        // localize runs for the two asset pages and for the site home only when offline, giving 1,
        // 1, 2, 3.
        assertEquals(listOf(1, 1, 2, 3), translated)
        assertEquals(1, page.scripts("offline.setupOfflinePage(").size)
        // Every finished page, online or offline, resolves the module promise, so four in all.
        assertEquals(4, page.scripts("mobileApp.modulesDownloaded.resolve([])").size)
    }

    @Test
    fun downloadAndCustomView() {
        val activity = loggedIn()
        // as on a device
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("Download").parentFile!!.toPath())
        // The URL is on the portal, so the download request gets the PaxUID header checked below.
        shadowOf(activity.page).downloadListener.onDownloadStart("${portal.url()}/50/images/flyer.png", "", "", "image/png", 0)
        val downloadManager = context.getSystemService(DownloadManager::class.java)
        // The first row of an unfiltered query is the only download so far.
        val id = downloadManager.query(DownloadManager.Query()).run { moveToFirst(); getLong(0) }
        assertTrue(Pair("PaxUID", portal.paxUid("alice")) in shadowOf(shadowOf(downloadManager).getRequest(id)).requestHeaders)
        DownloadServiceStandIn.completeAll(context)
        // Android hands a receiver the activity that registered it
        val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
        // Calling each receiver with the activity as context reaches the code that opens the file.
        shadowOf(context).getReceiversForIntent(done).forEach { it.onReceive(activity, done) }
        val open = next()
        // The opened URI goes through the app's content authority to the file in the public
        // Download folder.
        assertEquals(listOf(Intent.ACTION_VIEW, "content://com.pelbevel.retailedge/external/Download/flyer.png", "image/png"),
            listOf(open.action, open.dataString, open.type))
        // a denied storage request (1) leaves the screen
        var back = false
        // A refused READ_EXTERNAL_STORAGE request must call pageBackPrevention, which this test
        // swaps for a flag.
        activity.pageBackPrevention = { back = true }
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode,
            arrayOf("android.permission.READ_EXTERNAL_STORAGE"), intArrayOf(-1))
        assertTrue(back)
        // Android 12 and older register the completion receiver without the export flag
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is lowered only while the download starts, so the receiver is registered by the
        // older path; finally restores it for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S)
        try {
            shadowOf(activity.page).downloadListener.onDownloadStart("${portal.url()}/50/images/flyer.png", "", "", "image/png", 0)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        DownloadServiceStandIn.completeAll(context)
        // The second download is taken to have the next id after the first.
        val again = Intent(done).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1)
        shadowOf(context).getReceiversForIntent(again).forEach { it.onReceive(activity, again) }
        assertEquals(Intent.ACTION_VIEW, next()?.action)

        val video = View(activity)
        var hidden = false
        // The video's grandparent is compared with the page's parent, since the custom view is
        // added to a container under that parent.
        val shown = { listOf(activity.page.visibility, activity.binding.bottomNavigation.visibility, video.parent?.parent, hidden) }
        val chrome = shadowOf(activity.page).webChromeClient
        // Showing the custom view hides the page and the navigation; hiding it shows both,
        // detaches the video and calls the callback given here.
        chrome.onShowCustomView(video) { hidden = true }
        assertEquals(listOf(View.GONE, View.GONE, activity.page.parent, false), shown())
        chrome.onHideCustomView()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, null, true), shown())
    }

    @Test
    fun pickedFileReachesThePageAndCancelGivesNull() {
        val activity = loggedIn()
        // With camera permission granted, the chooser offers capture intents as initial intents.
        shadowOf(context).grantPermissions("android.permission.CAMERA")
        val chrome = shadowOf(activity.page).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        // Each call shows the chooser, takes the intent started for a result and answers it with
        // the given code and data; answers gets one entry per call.
        fun choose(resultCode: Int, picked: Intent?): Intent {
            chrome.onShowFileChooser(activity.page, { answers.add(it?.toList()) }, object : WebChromeClient.FileChooserParams() {
                override fun getMode() = 0
                override fun getAcceptTypes() = arrayOf("video/*")
                override fun isCaptureEnabled() = true
                override fun getTitle() = ""
                override fun getFilenameHint() = ""
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            })
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(chooser, resultCode, picked)
            return chooser
        }

        val picked = Uri.parse("content://media/external/images/7")
        val chooser = choose(RESULT_OK, Intent().setData(picked))
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE),
            chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).action })
        assertEquals(listOf(picked), answers.single())
        choose(RESULT_CANCELED, null)
        // A cancel gives the page null, not an empty list, so it can pick a file again.
        assertNull(answers.last())
        assertEquals(2, answers.size)
    }
}
