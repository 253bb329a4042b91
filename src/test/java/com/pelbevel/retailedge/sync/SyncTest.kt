/*
 * Robolectric tests of result and state syncing. Results saved through the bridge are posted to
 * the portal when that works. Otherwise they are written as `<key>.json` files in the general or
 * RXT sync directory, which the activity sync job later drains. REM state is kept per key in data
 * files, or merged into an encrypted sync queue that REMWorker pushes once the activity stops. The
 * `queued` helper decrypts that queue while holding REM.syncMutex, so it waits whenever the mutex
 * is held.
 */
package com.pelbevel.retailedge.sync

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import androidx.security.crypto.MasterKey
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelbevel.retailedge.AppTestBase
import com.pelbevel.retailedge.activity.WebActivity
import com.pelbevel.retailedge.companion.REM
import com.pelbevel.retailedge.extension.getOfflineAssetsDirectory
import com.pelbevel.retailedge.extension.getREMDataDirectory
import com.pelbevel.retailedge.extension.getREMDataFile
import com.pelbevel.retailedge.extension.getREMImageFile
import com.pelbevel.retailedge.extension.getREMSyncFile
import com.pelbevel.retailedge.extension.getRXTSyncDirectory
import com.pelbevel.retailedge.extension.getRXTSyncFile
import com.pelbevel.retailedge.extension.getSyncDirectory
import com.pelbevel.retailedge.extension.getSyncFile
import com.pelbevel.retailedge.extension.userToken
import com.pelbevel.retailedge.service.ActivitySyncJobService
import com.pelbevel.retailedge.service.JobIdManager
import com.pelbevel.retailedge.service.REMWorker
import java.io.File
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Device
import stubs.PageWebView

@RunWith(RobolectricTestRunner::class)
class SyncTest : AppTestBase() {
    /**
     * Passed as the third argument to save, this code routes a result to the RXT endpoint or to
     * the RXT sync directory.
     */
    private val rxt = "201903html-RXTappTool"
    private val paxUid get() = portal.paxUid("alice")

    @Test
    fun onlineResultsGoStraightToTheirEndpointsAndFailedOnesAreQueued() {
        val page = loggedIn().page
        Device.bridge(page) { it.save("q1", """{"paxUid":"$paxUid","quiz":1}""") }
        Device.bridge(page) { it.save("r1", """{"paxUid":"$paxUid","rxt":1}""", rxt) }
        Device.waitUntil("the results") { portal.rxtResults(paxUid).contains("""{"paxUid":"$paxUid","rxt":1}""") }
        assertTrue(portal.quizResults(paxUid).contains("""{"paxUid":"$paxUid","quiz":1}"""))
        // Invalid JSON is not accepted and ends up queued as refused.json in the general sync
        // directory.
        Device.bridge(page) { it.save("refused", """{"paxUid":""") }
        Device.waitUntil("the refused results queued") { File(context.getSyncFile("refused")).exists() }
        val results = """{"paxUid":"$paxUid","rxt":3}"""
        // With the portal stopped, an RXT result is queued in the RXT sync directory instead.
        portal.stop()
        Device.bridge(page) { it.save("r3", results, rxt) }
        Device.waitUntil("the unsent results queued") { File(context.getRXTSyncFile("r3")).exists() }
    }

    @Test
    fun offlineResultsAreQueuedAndTheJobUploadsThoseThePortalAccepts() {
        val page = loggedIn().page
        val scheduler = context.getSystemService(JobScheduler::class.java)
        val id = JobIdManager.getJobId(JobIdManager.JOB_TYPE_ACTIVITY_SYNC, 0)
        // Logging in leaves exactly one pending job, the activity sync job with index 0. It is
        // cancelled so the saves below must schedule it again.
        assertEquals(listOf(id), scheduler.allPendingJobs.map { it.id })
        scheduler.cancelAll()
        Device.online(context, false)
        Device.bridge(page) { it.save("q2", """{"paxUid":"$paxUid","quiz":2}""") }
        Device.bridge(page) { it.save("r2", """{"paxUid":"$paxUid","rxt":2}""", rxt) }
        Device.bridge(page) { it.save("bad", """{"paxUid":""") }
        // Offline, every save is queued, even the malformed one, named by its key.
        assertEquals(setOf("q2.json", "bad.json"), File(context.getSyncDirectory()).list()!!.toSet())
        assertEquals(listOf("r2.json"), File(context.getRXTSyncDirectory()).list()!!.toList())
        val job = scheduler.getPendingJob(id)!!
        // The rescheduled job only needs some network.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        Device.online(context, true)

        // The first run uploads q2 and r2 but keeps bad.json, so it asks to be rescheduled.
        assertTrue(runJob())
        assertTrue(portal.quizResults(paxUid).contains("""{"paxUid":"$paxUid","quiz":2}"""))
        assertTrue(portal.rxtResults(paxUid).contains("""{"paxUid":"$paxUid","rxt":2}"""))
        assertEquals(listOf("bad.json"), File(context.getSyncDirectory()).list()!!.toList())
        assertEquals(0, File(context.getRXTSyncDirectory()).list()!!.size)
        File(context.getSyncDirectory(), "bad.json").delete()
        // With nothing left queued, the job finishes without asking for a reschedule.
        assertFalse(runJob())
    }

    /** Runs the sync job as JobScheduler does; answers whether it asked to be rescheduled. */
    private fun runJob(): Boolean {
        val service = Robolectric.setupService(ActivitySyncJobService::class.java)
        // onStartJob returning true means the work goes on asynchronously, so completion is
        // awaited through the shadow's finished flag.
        assertTrue(service.onStartJob(mock(JobParameters::class.java)))
        Device.waitUntil("the job") { shadowOf(service).isJobFinished }
        return shadowOf(service).isRescheduleNeeded
    }

    @Test
    fun remStateIsKeptPerKeyAndAnsweredBack() {
        val page = loggedIn().page
        Device.bridge(page) { it.remSaveState("a", """{"x":1}""") }
        // "c" is stored with invalid JSON.
        Device.bridge(page) { it.remSaveState("c", "{x") }
        // Also waits for REM.fileMutex to be free, so a write still in progress isn't raced.
        Device.waitUntil("the data file") { context.getREMDataFile("a").exists() && !REM.fileMutex.isLocked }
        // For each of "a" and "c", K and P in the template are replaced by the quoted key and the
        // stored state; the invalid state comes back as null.
        for (key in "ac") Device.bridge(page) { it.dispatchREMStateSlice("$key", "s(K,P)", "K", "P") }
        Device.bridge(page) { it.dispatchREMDataDirectory("d(P)", "P") }
        Device.bridge(page) { it.dispatchOfflineAssetDirectory("o(P)", "P") }
        Device.waitUntil("the slices") { PageWebView.of(page).scripts("s(").size == 2 }
        assertEquals(
            listOf("d('file://${context.getREMDataDirectory()}')", "o('file://${context.getOfflineAssetsDirectory()}')",
                """s('a',{"x":1})""", "s('c',null)"),
            PageWebView.of(page).scripts.filter { it.matches(Regex("[sdo]\\(.*")) }.sorted()
        )

        // The image JSON is written verbatim to its file; removal returns true and deletes the
        // file.
        Device.bridge(page) { it.remSaveImage("i", """{"png":"AA"}""") }
        assertEquals("""{"png":"AA"}""", File(context.getREMImageFile("i")).readText())
        assertTrue(Device.bridge(page) { it.remRemoveImage("i") })
        assertFalse(File(context.getREMImageFile("i")).exists())
    }

    @Test
    fun queuedStateIsMergedUnderItsKeyAndPushed() {
        val page = loggedIn().page
        // The third argument true merges the state into the queue, one JSON object keyed by state
        // key.
        Device.bridge(page) { it.remSaveState("a", """{"x":1}""", true) }
        Device.waitUntil("a queued") { queued() == """{"a":{"x":1}}""" }
        Device.bridge(page) { it.remSaveState("b", "[2]", true) }
        Device.waitUntil("b queued") { queued() == """{"b":[2],"a":{"x":1}}""" }
        Device.bridge(page) { it.remSaveState("a", "[3]", true) }
        // A key that is added or replaced moves to the front: after b the queue is
        // {"b":[2],"a":{"x":1}}, and replacing a gives {"a":[3],"b":[2]}.
        Device.waitUntil("a replaced") { queued() == """{"a":[3],"b":[2]}""" }
        // Records pending(true) while the queue is still full.
        Device.bridge(page) { it.dispatchREMSyncPending("pending(P)", "P") }

        Device.bridge(page) { it.forceSync() }
        // forceSync pushes the whole queue and deletes the sync file.
        Device.waitUntil("the push") { !context.getREMSyncFile().exists() }
        assertEquals("""{"a":[3],"b":[2]}""", portal.remSyncs(paxUid).last())
        Device.bridge(page) { it.dispatchREMSyncPending("pending(P)", "P") }
        Device.bridge(page) { it.dispatchREMLastPushDate("last(P)", "P") }
        Device.bridge(page) { it.dispatchREMInfo("info(P)", "P") }
        Device.settle(100)
        assertEquals(listOf("pending(true)", "pending(false)"), PageWebView.of(page).scripts("pending("))
        // The last push date is epoch milliseconds, checked to be within a minute. It also reached
        // the page through receiveLastPushDate and as lastSyncDateUtc in the info.
        val date = PageWebView.of(page).scripts("last(").single().removeSurrounding("last(", ")")
        assertTrue(System.currentTimeMillis() - date.toLong() < 60_000)
        assertTrue(PageWebView.of(page).scripts("receiveLastPushDate($date)").isNotEmpty())
        assertTrue(PageWebView.of(page).scripts("info(").single().contains(""""lastSyncDateUtc":$date"""))

        // The fourth argument true pushes at once; the previous push emptied the queue, so the
        // body holds only c.
        Device.bridge(page) { it.remSaveState("c", "[4]", true, true) }
        Device.waitUntil("the forced push") { portal.remSyncs(paxUid).last() == """{"c":[4]}""" }
    }

    @Test
    fun theWorkerWebActivityEnqueuesWhenItStopsPushesAndKeepsARefusedQueue() {
        loggedIn().finish()
        // A fresh activity is started under a controller so it can be paused and stopped by hand.
        val controller = start()
        Device.bridge(controller.get().page) { it.remSaveState("a", "[5]", true) }
        Device.waitUntil("a queued") { queued() != null }
        assertEquals(WorkInfo.State.SUCCEEDED, pushOnStop(controller))
        assertEquals("""{"a":[5]}""", portal.remSyncs(paxUid).last())

        // With another user token set, the portal refuses the push: the worker fails and the queue
        // keeps {"a":[6]}.
        context.userToken("stranger")
        Device.bridge(controller.get().page) { it.remSaveState("a", "[6]", true) }
        Device.waitUntil("a queued") { queued() != null }
        assertEquals(WorkInfo.State.FAILED, pushOnStop(controller.restart().resume()))
        assertEquals("""{"a":[6]}""", queued())

        // with the device key gone (as after a restore) the queue cannot be opened: the push fails and frees the lock
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        // The REM sync mutex must be released even though the queue can't be decrypted.
        assertEquals(WorkInfo.State.FAILED, pushOnStop(controller.restart().resume()))
        assertFalse(REM.syncMutex.isLocked)
    }

    private fun pushOnStop(controller: ActivityController<WebActivity>): WorkInfo.State {
        // Stopping the activity enqueues REMWorker as unique work; the single unfinished entry is
        // the one just added.
        controller.pause().stop()
        val work = WorkManager.getInstance(context)
        val info = work.getWorkInfosForUniqueWork(REMWorker.WORK_NAME).get().single { !it.state.isFinished }
        assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)
        // The worker requires a connected network; the test driver marks its constraints met so it
        // runs now.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(info.id)
        Device.waitUntil("REMWorker") { work.getWorkInfoById(info.id).get()!!.state.isFinished }
        return work.getWorkInfoById(info.id).get()!!.state
    }

    private fun queued(): String? = runBlocking {
        REM.syncMutex.withLock {
            context.getREMSyncFile().takeIf { it.exists() }
                ?.let { REM.encryptedFile(context, it).openFileInput().use { input -> input.reader().readText() } }
        }
    }
}
