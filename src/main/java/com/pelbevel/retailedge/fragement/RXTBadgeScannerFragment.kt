/*
 * Reads camera preview frames, runs on-device text recognition on them and looks for a processor
 * badge name to report to the hosting web page. Frames go from the image listener through
 * convertImageForVision into processOCR, and a match goes to badgeScannedRedirect, which records a
 * tracking event, calls JavaScript on the parent WebFragment and pops this fragment. shouldProcess
 * opens when the capture session starts and closes after a timeout that shows a failure child
 * fragment, while scanFound lets only the first match count. A scan with no match is recorded in
 * onDestroy. Events are uploaded when online, otherwise written to a file for a scheduled sync
 * job.
 */
package com.pelbevel.retailedge.fragement

import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.media.Image
import android.media.ImageReader
import android.os.Bundle
import android.view.TextureView
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.activity.BaseActivity
import com.pelbevel.retailedge.api.RetailEdgeApi
import com.pelbevel.retailedge.common.isConnected
import com.pelbevel.retailedge.enums.Flags
import com.pelbevel.retailedge.extension.getRXTSyncDirectory
import com.pelbevel.retailedge.extension.getRXTSyncFile
import com.pelbevel.retailedge.extension.log
import com.pelbevel.retailedge.extension.userToken
import com.pelbevel.retailedge.service.ActivitySyncJobService
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.text.Regex
import kotlin.text.RegexOption

class RXTBadgeScannerFragment : CameraFragment(),
        RXTBadgeScanFailureDelegate {

    var delegate: RXTBadgeScanFailureDelegate? = null
    /**
     * Written by the timeout coroutine and read by the frame listener, so it is volatile to make
     * each write visible across threads.
     */
    @Volatile
    var shouldProcess:Boolean = false

    private val onDeviceTextRecognizer = FirebaseVision.getInstance().onDeviceTextRecognizer
    /**
     * Set by the first match; onDestroy reads it to decide whether to record a failure event.
     */
    private val scanFound = AtomicBoolean(false)
    /**
     * Frames in flight: raised for every frame and lowered once per frame, when it is dropped,
     * when conversion throws, or when recognition completes.
     */
    private val currentlyProcessing = AtomicInteger(0)
    private val imageFormat = ImageFormat.YUV_420_888
    private val cameraTorchClickListener = View.OnClickListener {
        toggleTorch()
    }
    /**
     * acquireLatestImage returns null when no frame is ready, and then nothing is counted.
     */
    private val onImageAvailableListener = ImageReader.OnImageAvailableListener {
        it.acquireLatestImage()?.let { image ->
            if (currentlyProcessing.getAndIncrement() < imageReaderMaxImages && shouldProcess && !scanFound.get()) {
                try {
                    processOCR(convertImageForVision(image))
                }
                catch (e: Exception) {
                    e.log()
                    try {
                        image.close()
                    } finally {
                        // Runs in finally so the counter is lowered even if close throws.
                        currentlyProcessing.decrementAndGet()
                    }
                }

            }
            else {
                image.close()
                currentlyProcessing.decrementAndGet()
            }
        }
    }

    enum class TrackingEvents {
        BadgeScanFailure, BadgeScanFound
    }

    /**
     * Each badge is a distinct single bit for Flags, and eventTrackingName is sent in
     * eventTypeAttrs.
     */
    enum class RXTBadgeCode(override val bit: Long, val eventTrackingName: String):Flags {
        Undefined(0, "None"),
        cel(1L shl 0, "Celeron"),
        pent(1L shl 1, "PentiumSilver"),
        i3(1L shl 2, "Corei310thGen"),
        i5(1L shl 3, "Corei510thGen"),
        i7(1L shl 4, "Corei710thGen");
    }

    override fun getImageFormat(): Int {
        return imageFormat
    }

    override fun getTexture(view: View): TextureView {
        return view.findViewById(R.id.texture)
    }

    override val layout: Int
        get() = R.layout.fragment_rxt_badge_scanner

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.camera_torch).setOnClickListener(cameraTorchClickListener)
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Called through the failure delegate; reopens frame processing and starts a new timeout.
     */
    override fun onDismiss() {
        configureScanFailure()
    }

    @Throws(CameraAccessException::class)
    override fun configureCaptureSession() {
        super.configureCaptureSession()
        // The repeating preview request on backgroundHandler keeps frames arriving for the
        // listener.
        captureSession?.setRepeatingRequest(
                previewRequest,
                captureCallback,
                backgroundHandler)

        /** trigger failure popup if unsuccessful scan*/
        configureScanFailure()
    }

    private fun configureScanFailure() {

        shouldProcess = true

        // The coroutine is tied to lifecycleScope, so the failure screen is not added once the
        // fragment's lifecycle is destroyed.
        lifecycleScope.launch {
            // Frames are read for SCAN_TIMEOUT_MS before the failure screen shows.
            delay(SCAN_TIMEOUT_MS)
            shouldProcess = false
            // The failure fragment reports back to this fragment and is added to the back stack
            // under TAG.
            RXTBadgeScanFailureFragment().also {
                it.delegate = this@RXTBadgeScannerFragment
            }.let {
                childFragmentManager.beginTransaction()
                        .add(R.id.rxt_scan_container, it, TAG)
                        .addToBackStack(TAG)
                        .commit()
            }

        }
    }

    @Throws(CameraAccessException::class)
    private fun convertImageForVision(image: Image): FirebaseVisionImage {
        // Only the first element of the rotation pair is passed to the vision image.
        val rotation: Int = getRotationCompensation(cameraId, activity!!, context!!).first

        // fromMediaImage accepts a media image and the rotation
        val firebaseVisionImage = FirebaseVisionImage.fromMediaImage(image, rotation)

        image.close()
        return firebaseVisionImage
    }

    private fun processOCR(visionImage: FirebaseVisionImage) {
        val result = onDeviceTextRecognizer.processImage(visionImage)


        // Callbacks run on backgroundExecutor; the complete listener lowers the counter after both
        // success and failure.
        result.addOnSuccessListener(backgroundExecutor!!,
                OnSuccessListener {
                    val text = it.text

                    // Empty or single-character text is skipped.
                    if (text.length <= 1) return@OnSuccessListener

                    // Processor name ("core i3/i5/i7", "celeron", "pentium") followed by the generation or "silver"
                    val matcher = Regex(
                             "((?<=core\\s{0,9})[1i][357]|celeron|pentium)(?:[\\s\\n\\r\\\\n]+)(\\d{2}(?=.*gen)|silver)?",
                             setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
                     ).find(text)

                    // Group 1 is the processor name and group 2 is two digits, taken only when
                    // "gen" appears later, or "silver". For "Core i5 10th Gen", group 1 is "i5"
                    // and group 2 is "10".
                    matcher?.let { match ->

                        val value1 = match.groups[1]?.value?.toLowerCase(Locale.ROOT)
                        val value2 = match.groups[2]?.value?.toLowerCase(Locale.ROOT)


                        // A leading 1 is treated like i. Core badges need generation "10", Pentium
                        // needs "silver", and Celeron matches whatever group 2 holds.
                        if (value1 == "i3" || value1 == "13") {
                            if (value2 == "10") {
                                badgeScannedRedirect(RXTBadgeCode.i3)
                            }
                        } else if (value1 == "i5" || value1 == "15") {
                            if (value2 == "10") {
                                badgeScannedRedirect(RXTBadgeCode.i5)
                            }
                        } else if (value1 == "i7" || value1 == "17") {
                            if (value2 == "10") {
                                badgeScannedRedirect(RXTBadgeCode.i7)
                            }
                        } else if (value1 == "pentium" && value2 == "silver") {
                            badgeScannedRedirect(RXTBadgeCode.pent)

                        } else if (value1 == "celeron") {
                            badgeScannedRedirect(RXTBadgeCode.cel)
                        }
                    }
                })
                .addOnFailureListener { it.log() }
                .addOnCompleteListener {
                    currentlyProcessing.decrementAndGet()
                }
    }

    private fun badgeScannedRedirect(badge: RXTBadgeCode) {
        // getAndSet lets only the first caller record and redirect, even if frames match on
        // several threads.
        if (scanFound.getAndSet(true)) return

        val results = """
            {
                "trackingData": [{
                    "clientTimestampUTC": ${System.currentTimeMillis()}
                    , "participantUid": "${context!!.userToken()}"
                    , "platform": "Android"
                    , "syncUid": "${UUID.randomUUID()}"
                    , "eventType": "${TrackingEvents.BadgeScanFound.name}"
                    , "eventTypeAttrs": ["${badge.eventTrackingName}"]
                }]
            }
            """


        // This id names the queued file and is separate from the syncUid inside the payload.
        val syncUid = UUID.randomUUID().toString()
        save(syncUid, results)

        // The WebView call runs on the UI thread, and the fragment is popped only after the script
        // has run.
        activity!!.runOnUiThread {
            (parentFragment as WebFragment).let {
                it.getBinding().webView.evaluateJavascript("app.returnFromScan('${badge.name}');") {
                    fragmentManager
                        ?.popBackStack()
                }
            }
        }
    }

    override fun getOnImageAvailableListener(): ImageReader.OnImageAvailableListener {
        return onImageAvailableListener
    }





    override fun onDestroy() {

        // A failure event is recorded only when no badge was matched while the fragment lived.
        if (!scanFound.get()) {
            val results = """
        {
            "trackingData": [{
                "clientTimestampUTC": ${System.currentTimeMillis()}
                , "participantUid": "${context!!.userToken()}"
                , "platform": "Android"
                , "syncUid": "${UUID.randomUUID()}"
                , "eventType": "${TrackingEvents.BadgeScanFailure.name}"
            }]
        }
        """
            val syncUid = UUID.randomUUID().toString()
            save(syncUid, results)
        }


        super.onDestroy()
    }

    private fun save(syncUid: String, results: String) {
        // Online events are sent directly; offline ones are stored for the sync job.
        val connected = isConnected(activity as BaseActivity)
        if (connected) {
            uploadSync(results)
        } else if (!connected) {
            queueSync(syncUid, results)
        }
    }

    private fun uploadSync(results: String) {
        // The response body is ignored, and on a network failure the event is only logged, not
        // queued.
        RetailEdgeApi
                .create()
                .rxtResultsSync(results)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        t.log()
                    }
                })
    }

    private fun queueSync(syncUid: String, results: String) {
        try {
            // mkdirs creates the sync directory if needed, and the file named by syncUid holds the
            // JSON payload.
            File(activity!!.getRXTSyncDirectory()).mkdirs()

            val file = File(activity!!.getRXTSyncFile(syncUid))
            file.createNewFile()
            file.writeText(results)

            // Schedules the job service that sends the queued files later; any error here is
            // logged and the event is not kept.
            ActivitySyncJobService.schedule(context!!)
        } catch(e: Exception) {
            e.log()
        }
    }

    companion object {
        private const val TAG = "RXTBadgeScannerFragment"
        /**
         * Ten seconds of frame processing before the failure screen appears.
         */
        private const val SCAN_TIMEOUT_MS = 10_000L
        const val BADGE_SCANNER_CODE = "RXTBadgeScanner"
    }
}
