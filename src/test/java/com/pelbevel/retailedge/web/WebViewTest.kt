package com.pelbevel.retailedge.web

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Pair
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.pelbevel.retailedge.AppTestBase
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubs.Device
import stubs.DownloadServiceStandIn
import stubs.PageWebView

@RunWith(RobolectricTestRunner::class)
class WebViewTest : AppTestBase() {
    private val site = "http://localhost:47080/50/us-retail/"
    private val www = "file:///android_asset/www/"

    private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Accept" to "text/html")
    }

    private fun next() = shadowOf(context).nextStartedActivity

    @Test
    fun requestsLinksAndFailedLoads() {
        val a = loggedIn()
        val nav = a.binding.bottomNavigation
        val w = shadowOf(a.page)
        val c = w.webViewClient
        fun get(url: String) = c.shouldInterceptRequest(a.page, req(url))
        fun text(url: String) = get(url)!!.data.reader().readText()
        val uid = portal.paxUid("alice")

        get("http://localhost:47080/50/offline/download/store-basics")
        val headers = portal.downloadRequests().single().headers
        assertEquals(uid to "PaxUID=$uid", headers["PaxUID"] to headers["Cookie"])
        assertTrue(text("${site}moved").contains("location.href = '/50/us-retail/home?projectId=50'"))
        get("${site}nonav")
        assertEquals(View.GONE, nav.visibility)
        get("${site}noback")
        w.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, w.goBackInvocations)
        val page = get("${site}learn")!!
        assertEquals(listOf("text/html", 200, View.VISIBLE), listOf(page.mimeType, page.statusCode, nav.visibility))
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, w.goBackInvocations)
        assertEquals(context.assets.open("offline.js").reader().readText(), text("${site}cordova.js"))
        assertEquals("image/gif", get("irep-loader://loading")!!.mimeType)

        assertTrue(c.shouldOverrideUrlLoading(a.page, req("mailto:a@b.c")))
        assertEquals(Intent.ACTION_SENDTO, next().action)
        assertTrue(c.shouldOverrideUrlLoading(a.page, req("${site}images/a.png")))
        assertEquals("${site}images/a.png", next().dataString)
        assertFalse(c.shouldOverrideUrlLoading(a.page, req("${site}faq")))
        val error = object : WebResourceError() {
            override fun getErrorCode() = -6
            override fun getDescription() = "x"
        }
        c.onReceivedError(a.page, req("${site}a.css", false), error)
        assertEquals("${site}home?projectId=50", a.page.loaded)
        c.onReceivedError(a.page, req(a.page.url), error)
        assertEquals("${www}error.html", a.page.loaded)
    }

    @Test
    fun finishedPagesGetModulesAndTranslation() {
        val a = loggedIn()
        val page = PageWebView.of(a.page)
        val translated = listOf("${www}offline.html", "${site}home", "${www}login.html", "${site}home").mapIndexed { i, url ->
            if (i == 3) Device.online(context, false)
            shadowOf(a.page).webViewClient.onPageFinished(a.page, url)
            Device.waitUntil("the scripts") { page.scripts("text1=").size > i }
            page.scripts("localize(\"en-US\")").size
        }
        assertEquals(listOf(1, 1, 2, 3), translated)
        assertEquals(1, page.scripts("offline.setupOfflinePage(").size)
        assertEquals(4, page.scripts("mobileApp.modulesDownloaded.resolve([])").size)
    }

    @Test
    fun downloadFileChooserAndCustomView() {
        val a = loggedIn()
        // as on a device
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("Download").parentFile!!.toPath())
        shadowOf(a.page).downloadListener.onDownloadStart("${portal.url()}/50/images/flyer.png", "", "", "image/png", 0)
        val dm = context.getSystemService(DownloadManager::class.java)
        val id = dm.query(DownloadManager.Query()).run { moveToFirst(); getLong(0) }
        assertTrue(Pair("PaxUID", portal.paxUid("alice")) in shadowOf(shadowOf(dm).getRequest(id)).requestHeaders)
        DownloadServiceStandIn.completeAll(context)
        // Android hands a receiver the activity that registered it
        val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
        shadowOf(context).getReceiversForIntent(done).forEach { it.onReceive(a, done) }
        val open = next()
        assertEquals(listOf(Intent.ACTION_VIEW, "content://com.pelbevel.retailedge/external/Download/flyer.png", "image/png"),
            listOf(open.action, open.dataString, open.type))
        // a denied storage request (1) leaves the screen
        var back = false
        a.pageBackPrevention = { back = true }
        a.onRequestPermissionsResult(shadowOf(a).lastRequestedPermission.requestCode,
            arrayOf("android.permission.READ_EXTERNAL_STORAGE"), intArrayOf(-1))
        assertTrue(back)

        shadowOf(context).grantPermissions("android.permission.CAMERA")
        val chrome = shadowOf(a.page).webChromeClient
        chrome.onShowFileChooser(a.page, {}, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = 0
            override fun getAcceptTypes() = arrayOf("video/*")
            override fun isCaptureEnabled() = true
            override fun getTitle() = ""
            override fun getFilenameHint() = ""
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
        val chooser = next()
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE),
            chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).action })

        val video = View(a)
        var hidden = false
        val shown = { listOf(a.page.visibility, a.binding.bottomNavigation.visibility, video.parent?.parent, hidden) }
        chrome.onShowCustomView(video) { hidden = true }
        assertEquals(listOf(View.GONE, View.GONE, a.page.parent, false), shown())
        chrome.onHideCustomView()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, null, true), shown())
    }
}
