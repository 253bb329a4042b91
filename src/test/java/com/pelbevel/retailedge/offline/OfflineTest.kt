/*
 * Robolectric tests of offline modules. Modules are installed by copying folders from
 * stubs/portal/modules into the app's modules directory. The page's bridge downloads, prompts
 * panels for, launches and deletes modules. Download rows are read through the Room DAO.
 * DownloadServiceStandIn.completeAll finishes queued downloads so unpacking and bookkeeping run.
 * Because the app does this work asynchronously, helpers poll with Device.waitUntil or pause with
 * Device.settle. Results are checked in files, in REM and RXT stored values, in toasts and in
 * scripts the pages received.
 */
package com.pelbevel.retailedge.offline

import android.app.DownloadManager
import android.content.pm.ActivityInfo
import android.os.Environment
import android.view.View
import com.pelbevel.retailedge.AppTestBase
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.activity.WebActivity
import com.pelbevel.retailedge.companion.REM
import com.pelbevel.retailedge.companion.RXT
import com.pelbevel.retailedge.data.AppDatabase
import com.pelbevel.retailedge.data.Download
import com.pelbevel.retailedge.data.DownloadDao
import com.pelbevel.retailedge.extension.getModulesDirectory
import com.pelbevel.retailedge.extension.getOfflineAsset
import com.pelbevel.retailedge.extension.getOfflineAssetsDirectory
import com.pelbevel.retailedge.fragement.PanelInfoDialogFragment
import com.pelbevel.retailedge.fragement.WebFragment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Device
import stubs.DownloadServiceStandIn
import stubs.PageWebView

@RunWith(RobolectricTestRunner::class)
class OfflineTest : AppTestBase() {
    /**
     * One day in milliseconds, used to backdate REM's last update.
     */
    private val day = 86_400_000L
    /**
     * A getter, so each read takes the current clock.
     */
    private val now get() = System.currentTimeMillis()
    private val rxt = RXT.ACTIVITY_CODE
    private val modulesDirectory get() = File(context.getModulesDirectory())
    private fun <T> db(query: (DownloadDao) -> T): T {
        var result: T? = null
        // The query runs on a new thread that is joined, since Room rejects queries on the main
        // thread by default. The unchecked cast passes a null result through when T is nullable.
        thread { result = query(AppDatabase.getDatabase(context).downloadDao()) }.join()
        return result as T
    }
    private val downloadManager get() = shadowOf(context.getSystemService(DownloadManager::class.java))
    private val outdated = "This version is outdated. Please update it."

    private fun install(vararg codes: String) =
        codes.forEach { File("stubs/portal/modules/$it").copyRecursively(File(modulesDirectory, it)) }

    private val WebActivity.webs get() = supportFragmentManager.fragments.filterIsInstance<WebFragment>()
    /**
     * True if the fragment's web view recorded any script matched by the given text.
     */
    private fun WebFragment.said(script: String) = PageWebView.of(webView).scripts(script).isNotEmpty()
    private val WebActivity.panel get() = supportFragmentManager.fragments.filterIsInstance<PanelInfoDialogFragment>().lastOrNull()

    /**
     * Asks the page to show the info panel for a code, waits 100 ms, and returns the newest
     * panel's view. `!!` fails if no panel opened.
     */
    private fun WebActivity.prompt(code: String): View {
        Device.bridge(page) { it.promptInfo(code) }
        Device.settle(100)
        return panel!!.requireView()
    }

    private fun waitRow(code: String): Download {
        // Polls until the DAO has a row for the code. The polled value is discarded, so the row is
        // read once more below.
        Device.waitUntil("row") { db { it.getByCode(code) } != null }
        return db { it.getByCode(code)!! }
    }

    private fun WebActivity.list(text: String): String {
        // Fires onPageFinished for offline.html by hand, so the activity injects its list script.
        // The helper then returns the first script containing the text.
        shadowOf(page).webViewClient.onPageFinished(page, "file:///android_asset/www/offline.html")
        Device.waitUntil("list") { PageWebView.of(page).scripts(text).isNotEmpty() }
        return PageWebView.of(page).scripts(text)[0]
    }

    private fun complete() {
        // Completes every pending download, then allows 300 ms for unpacking and for the page
        // updates.
        DownloadServiceStandIn.completeAll(context)
        Device.settle(300)
    }

    @Test
    fun offlinePageListsModulesWithStatusAndDropsBrokenOnes() {
        val activity = loggedIn()
        install("store-basics", "product-care", "remremrem", rxt)
        // "broken" has a details file holding invalid JSON, and "bare" has no content; both must
        // be left out of the list, and "bare" must be removed from disk.
        File(modulesDirectory, "broken/offline/details").mkdirs()
        File(modulesDirectory, "broken/offline/details/en-US.js").writeText("{")
        File(modulesDirectory, "bare").mkdir()
        // With the 30 days left that a fresh download records (see the download test), 25 elapsed
        // days give the "Expires in 5 days" asserted below.
        REM.lastUpdate(context, now - 25 * day)

        val offlinePage = activity.list("setupOfflinePage")
        // Takes the text after `"name" : ` up to the end of that line, so each key must sit on its
        // own line of the script.
        fun key(name: String) = offlinePage.substringAfter("\"$name\" : ").substringBefore("\n")
        assertTrue(key("trainings").contains("{\"code\":\"product-care\",\"progress\":0,"))
        assertTrue(key("trainings").contains("{\"code\":\"store-basics\",\"progress\":0,\"image\":\"file://$modulesDirectory/store-basics/offline/store-basics_Thumb.jpg\""))
        // The rxt module carries the outdated message while remremrem only shows its expiry.
        assertTrue(key("rxtModule").startsWith("{\"code\":\"$rxt\"") && key("rxtModule").contains(outdated))
        assertTrue(key("remremrem").startsWith("{\"code\":\"remremrem\"") && key("remremrem").contains("Expires in 5 days"))
        assertFalse(offlinePage.contains("broken") || offlinePage.contains("bare"))
        assertFalse(File(modulesDirectory, "bare").exists())
    }

    @Test
    fun panelShowsButtonsByStatusAndTheyReachOnClick() {
        val activity = loggedIn()
        install("store-basics", "remremrem", rxt)
        REM.lastUpdate(context, now - 25 * day)
        fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

        val remPanel = activity.prompt("remremrem")
        // Visibility of update, launch, dev-build download and close, in that order, for
        // remremrem.
        assertEquals(listOf(true, true, false, true), listOf(R.id.update, R.id.launch, R.id.download_dev_build, R.id.close).map { remPanel.shown(it) })
        // Clicking update stores a DAO row whose downloadId matches a DownloadManager request to
        // the portal's /50/offline/download path.
        remPanel.findViewById<View>(R.id.update).performClick()
        val row = waitRow("remremrem")
        assertEquals("${portal.url()}/50/offline/download/remremrem", shadowOf(downloadManager.getRequest(row.downloadId)).uri.toString())
        Device.settle(100)
        assertNull(activity.panel)
        // A second download of the same code replaces the row: the row takes the newly returned id
        // and the table still holds one row.
        val id = Device.bridge(activity.page) { it.download("remremrem") }
        Device.waitUntil("new row") { db { it.getByCode("remremrem") }!!.downloadId == id }
        assertEquals(1, db { it.getAll() }.size)

        val rxtPanel = activity.prompt(rxt)
        assertTrue(rxtPanel.shown(R.id.update) && !rxtPanel.shown(R.id.launch))
        rxtPanel.findViewById<View>(R.id.close).performClick()
        Device.settle(100)
        assertNull(activity.panel)

        val storeBasicsPanel = activity.prompt("store-basics")
        // Equal to asserting update hidden and launch shown: store-basics is current.
        assertFalse(storeBasicsPanel.shown(R.id.update) || !storeBasicsPanel.shown(R.id.launch))
        // Delete removes the folder and tells every web fragment through mobileApp.deleteTraining.
        storeBasicsPanel.findViewById<View>(R.id.delete).performClick()
        Device.settle(200)
        assertFalse(File(modulesDirectory, "store-basics").exists())
        assertTrue(activity.webs.all { it.said("mobileApp.deleteTraining('store-basics');") })
    }

    @Test
    fun downloadUnpacksRecordsVersionsAndRebuildsOfflineTab() {
        val activity = loggedIn()
        // Fragments are captured before downloading, so progress is checked only on tabs open
        // then, and the rebuilt offline tab can be told apart afterwards.
        val before = activity.webs
        Device.bridge(activity.page) { it.download("remremrem") }
        Device.bridge(activity.page) { it.download(rxt) }
        val row = waitRow("remremrem")
        val request = shadowOf(downloadManager.getRequest(row.downloadId))
        // A copy with the same downloadId but another code goes in through runCatching, so a
        // refused insert doesn't fail the test. Either way, the lookup by downloadId must still
        // give remremrem.
        db { dao -> runCatching { dao.insert(row.copy(id = null, code = "other")) } }
        assertEquals("remremrem", db { it.getByDownloadId(row.downloadId)!!.code })
        waitRow(rxt)
        // The download goes into the app's external Downloads directory.
        assertTrue(request.destination.path!!.startsWith(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.path))
        complete()

        // The portal's last download request carried the logged-in user's PaxUID header.
        assertEquals(portal.paxUid("alice"), portal.downloadRequests().last().headers["PaxUID"])
        assertTrue(File(modulesDirectory, "remremrem/index.html").exists() && File(modulesDirectory, "$rxt/index.html").exists())
        // After unpacking, versions and expiry are recorded: REM gets version 3 with 30 days, RXT
        // gets 1.2 with 180 days.
        assertEquals(3, REM.currentOfflineVersion(context))
        assertEquals(30, REM.expirationDaysLeft(context))
        assertEquals(1.2f, RXT.rxtCurrentOfflineVersion(context))
        assertEquals(180, RXT.expirationDaysLeft(context))
        // Completion removes every row and every DownloadManager request.
        assertTrue(db { it.getAll() }.isEmpty() && downloadManager.requestCount == 0)
        // Each string closes the quoted code itself, producing e.g.
        // `mobileApp.downloadProgress('remremrem', 50);`: 50 and 100 for remremrem, 100 for rxt.
        for (progress in listOf("remremrem', 50", "remremrem', 100", "$rxt', 100"))
            assertTrue(before.all { it.said("mobileApp.downloadProgress('$progress);") })
        assertTrue(activity.list("Version 3.0.0").contains("setupOfflinePage"))
        // A new fragment loading offline.html was added, not one of those open before.
        assertTrue(activity.webs.any { it !in before && it.arguments!!.getString(WebFragment.EXTRA_URL)!!.endsWith("offline.html") })
    }

    @Test
    fun failedRefusedAndClimbingDownloads() {
        val activity = loggedIn()
        // A download of this code with the portal url as second argument is refused and returns -1
        // without adding a row.
        assertEquals(-1L, Device.bridge(activity.page) { it.download("rxt_trained_model", portal.url()) })
        // "missing" gets a row, but completion fails: the page gets the promise rejection and
        // progress -1.
        Device.bridge(activity.page) { it.download("missing") }
        waitRow("missing")
        complete()
        assertTrue(PageWebView.of(activity.page).scripts("willDownloadRXTModelPromise.reject()").isNotEmpty())
        assertTrue(activity.webs.all { it.said("mobileApp.downloadProgress('missing', -1);") })

        val zip = ByteArrayOutputStream()
        // The entry's name climbs two levels out of the module folder. Unpacking must not write
        // escape.txt into filesDir and must report progress -1.
        ZipOutputStream(zip).use { it.putNextEntry(ZipEntry("climb/../../escape.txt")); it.write(1) }
        portal.putModule("climb", 1f, zip.toByteArray())
        Device.bridge(activity.page) { it.download("climb") }
        waitRow("climb")
        complete()
        assertFalse(File(context.filesDir, "escape.txt").exists())
        assertTrue(activity.webs.all { it.said("mobileApp.downloadProgress('climb', -1);") })
        // Failed downloads also leave no rows or requests behind.
        assertTrue(db { it.getAll() }.isEmpty() && downloadManager.requestCount == 0)
    }

    @Test
    fun offlineAssetsSaveUnpackAndDelete() {
        val activity = loggedIn()
        // Asset rows are keyed by the url path rather than a module code.
        val path = "/50/offline/download/logo.png"
        portal.putModule("logo.png", 1f, "png".toByteArray())
        Device.bridge(activity.page) { it.saveOfflineAsset(portal.url() + path) }
        // This asset is unpacked into a product-care folder with index.html under the offline
        // assets directory.
        Device.bridge(activity.page) { it.saveOfflineAsset(portal.url() + "/50/offline/download/product-care") }
        waitRow(path)
        waitRow("/50/offline/download/product-care")
        complete()

        val asset = File(context.getOfflineAsset(path))
        assertEquals("png", asset.readText())
        assertTrue(File(context.getOfflineAssetsDirectory(), "product-care/index.html").exists())
        // Deleting by the same path returns true and removes the file.
        assertTrue(Device.bridge(activity.page) { it.deleteOfflineAsset(path) })
        assertFalse(asset.exists())
    }

    @Test
    fun launchOpensModulesWithUserQueryAndLocksREM() {
        val activity = loggedIn()
        install("store-basics", "remremrem", rxt)
        Device.bridge(activity.page) { it.launchModule("store-basics") }
        Device.settle(100)
        // The launch url's query carries the activity code, the user's paxuid, site collection,
        // culture and Geocode. Only the prefix is compared, so later parameters are free.
        assertTrue(activity.page.loaded!!.startsWith("file://$modulesDirectory/store-basics/index.html?activityCode=store-basics" +
                "&paxuid=${portal.paxUid("alice")}&siteCollection=us-retail&culturecode=en-US&Geocode="))

        // With a current last update and version 1.2, the rxt module opens its index.html
        // directly.
        RXT.rxtLastUpdate(context, now)
        RXT.rxtCurrentOfflineVersion(context, 1.2f)
        Device.bridge(activity.page) { it.launchModule(rxt) }
        Device.waitUntil("RXT") { activity.page.loaded!!.startsWith("file://$modulesDirectory/$rxt/index.html") }

        REM.lastUpdate(context, now)
        REM.currentOfflineVersion(context, 3)
        // A current REM opens in fullscreen lock: the locking location is set, the bottom bar is
        // hidden and the orientation is portrait.
        Device.bridge(activity.page) { it.launchModule("remremrem") }
        Device.waitUntil("REM") { activity.fullScreenLockingLocation != null }
        assertTrue(activity.fullScreenLockingLocation!!.startsWith("file://$modulesDirectory/remremrem/index.html?"))
        assertEquals(View.GONE, activity.binding.bottomNavigation.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun outdatedModulesToastAndPromptAgain() {
        val activity = loggedIn()
        install("remremrem", rxt)
        // 30 days back leaves REM with no days left, so it counts as outdated.
        REM.lastUpdate(context, now - 30 * day)
        for (code in listOf(rxt, "remremrem")) {
            // The toast shadow is reset on each pass so a toast from the previous code can't
            // satisfy the check.
            ShadowToast.reset()
            Device.bridge(activity.page) { it.launchModule(code) }
            Device.settle(100)
            assertEquals(outdated, ShadowToast.getTextOfLatestToast())
            assertEquals(code, activity.panel!!.moduleCode)
        }
        // not expired, but the portal holds a newer REM
        REM.lastUpdate(context, now)
        // Panels are compared by identity below, so a newly opened panel is told apart from the
        // one already showing.
        val before = activity.panel
        ShadowToast.reset()
        Device.bridge(activity.page) { it.launchModule("remremrem") }
        Device.waitUntil("the portal") { activity.panel !== before }
        assertEquals(outdated, ShadowToast.getTextOfLatestToast())
        // The module was not opened.
        assertFalse(activity.page.loaded!!.contains("index.html"))
    }

    @Test
    fun deleteModuleRemovesTheFolder() {
        val activity = loggedIn()
        install("product-care")
        // Deleting by code removes the module's whole folder.
        Device.bridge(activity.page) { it.deleteModule("product-care") }
        Device.settle(100)
        assertFalse(File(modulesDirectory, "product-care").exists())
    }
}
