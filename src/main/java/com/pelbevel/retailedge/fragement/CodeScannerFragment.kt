/*
 * Scans QR codes from camera frames and reports the first result to a parent WebFragment by
 * running a caller-supplied script in its web view. The script templates and their placeholder
 * strings arrive as arguments from newInstance. They are read in onCreateView, saved in
 * onSaveInstanceState and restored in onViewStateRestored if still null. Each frame from the
 * camera base class goes to the ML Kit scanner. A counter caps how many frames are in flight at
 * once. A single atomic flag lets only the first success or failure run a script, after which the
 * web view callback navigates back.
 */
package com.pelbevel.retailedge.fragement

import android.hardware.camera2.CameraAccessException
import android.media.ImageReader
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.extension.log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class CodeScannerFragment : CameraFragment() {
    var resultHandlerString: String? = null
    var errorHandlerString: String? = null
    var resultReplacement: String? = null
    var errorReplacement: String? = null

    /**
     * Shared by successHandler and failedHandler and read by the frame listener, so after one
     * outcome every later frame is dropped.
     */
    private val scanFound = AtomicBoolean(false)
    /**
     * Counts frames handed to the scanner and not yet closed; it is incremented and decremented
     * from the image reader thread and the scanner callbacks.
     */
    private val currentlyProcessing = AtomicInteger(0)
    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_QR_CODE
            ).build()
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        readBundle(arguments)
        return view
    }

    private fun readBundle(bundle: Bundle?) {
        if (bundle != null) {
            resultHandlerString = bundle.getString("resultHandlerString")
            errorHandlerString = bundle.getString("errorHandlerString")
            resultReplacement = bundle.getString("resultReplacement")
            errorReplacement = bundle.getString("errorReplacement")
        }
    }

    override fun getTexture(view: View): TextureView {
        return view.findViewById(R.id.texture)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("resultHandlerString", resultHandlerString)
        outState.putString("errorHandlerString", errorHandlerString)
        outState.putString("resultReplacement", resultReplacement)
        outState.putString("errorReplacement", errorReplacement)
        super.onSaveInstanceState(outState)
    }

    @Throws(CameraAccessException::class)
    override fun configureCaptureSession() {
        super.configureCaptureSession()
        // The parent sets up the session first; if captureSession is still null, no repeating
        // request is started and no frames arrive.
        captureSession?.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // readBundle has already filled these from arguments in onCreateView, so saved state is
        // used only when the arguments were missing.
        resultHandlerString =
            resultHandlerString ?: savedInstanceState?.getString("resultHandlerString", null)
        errorHandlerString =
            errorHandlerString ?: savedInstanceState?.getString("errorHandlerString", null)
        resultReplacement =
            resultReplacement ?: savedInstanceState?.getString("resultReplacement", null)
        errorReplacement =
            errorReplacement ?: savedInstanceState?.getString("errorReplacement", null)
        super.onViewStateRestored(savedInstanceState)
    }

    private fun successHandler(result: String) {
        // getAndSet makes this atomic. When one frame yields several barcodes, or several frames
        // finish together, only the first call runs the script.
        if (scanFound.getAndSet(true)) return

        requireActivity().runOnUiThread {
            // Both the template and the placeholder must be non-null. Otherwise nothing runs, yet
            // the flag stays set, so the screen stays open and ignores further scans.
            resultReplacement?.let {
                resultHandlerString?.let {
                    (parentFragment as WebFragment).binding.webView.evaluateJavascript(
                        resultHandlerString!!.replace(resultReplacement!!, escapeForScript(result), false)
                    ) {
                        (activity as FragmentActivity).onBackPressed()
                    }
                }
            }
        }
    }

    // Escapes scanned text so it stays plain data inside a quoted script string
    private fun escapeForScript(value: String): String {
        val escaped = StringBuilder(value.length)
        // Backslash, quotes, backtick and dollar get a preceding backslash, and line breaks become
        // escape sequences. For example, a'b becomes a\'b, and a newline becomes the two
        // characters \n.
        for (c in value) {
            when (c) {
                '\\', '\'', '"', '`', '$' -> escaped.append('\\').append(c)
                '\n' -> escaped.append("\\n")
                '\r' -> escaped.append("\\r")
                '\u2028' -> escaped.append("\\u2028")
                '\u2029' -> escaped.append("\\u2029")
                else -> escaped.append(c)
            }
        }
        return escaped.toString()
    }

    private fun failedHandler(error: String) {
        // Gated like successHandler, so only the first failed frame runs the error handler and
        // closes the scanner.
        if (scanFound.getAndSet(true)) return
        requireActivity().runOnUiThread {
            errorReplacement?.let {
                errorHandlerString?.let {
                    (parentFragment as WebFragment).binding.webView.evaluateJavascript(
                        errorHandlerString!!.replace(errorReplacement!!, error, false)
                    ) {
                        (activity as FragmentActivity).onBackPressed()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "CodeScannerFragment"
        const val CODE_SCANNER_CODE = "CodeScanner"
        /**
         * Every occurrence of the replacement string in a handler template is substituted. For
         * example, the template onScan('%R') with replacement %R and scan abc runs onScan('abc').
         */
        fun newInstance(
            resultHandler: String,
            errorHandler: String,
            resultReplacement: String,
            errorReplacement: String
        ): CodeScannerFragment {
            return CodeScannerFragment().apply {
                arguments = Bundle().apply {
                    putString("resultHandlerString", resultHandler)
                    putString("errorHandlerString", errorHandler)
                    putString("resultReplacement", resultReplacement)
                    putString("errorReplacement", errorReplacement)
                }
            }
        }
    }

    override fun onDestroy() {
        // Released on destroy, so frames must not reach the listener after this point.
        scanner.close()
        super.onDestroy()
    }

    override val layout: Int
        get() = R.layout.fragment_code_scanner
    override val onImageAvailableListener: ImageReader.OnImageAvailableListener =
        ImageReader.OnImageAvailableListener { reader: ImageReader ->
            reader.acquireLatestImage()?.let { image ->
                if (currentlyProcessing.incrementAndGet() >= imageReaderMaxImages || scanFound.get()) {
                    image.close()
                    currentlyProcessing.decrementAndGet()
                    return@OnImageAvailableListener
                }
                try {
                    val rotation =
                        getRotationCompensation(cameraId, requireActivity(), true)
                    val inputImage = InputImage.fromMediaImage(image, rotation)
                    scanner.process(inputImage)
                        .addOnSuccessListener { barcodes ->
                            for (barcode in barcodes) {
                                // Barcodes without raw text are skipped, so a frame whose codes
                                // all lack text leaves scanning running.
                                val rawValue = barcode.rawValue ?: continue
                                successHandler(rawValue)
                            }
                        }.addOnFailureListener { e ->
                            failedHandler("ScanFailed")
                            Log.e("REM", "Barcode scanner failed with $e")
                        }.addOnCompleteListener {
                            // Runs after success or failure alike, so each processed frame is
                            // closed and uncounted exactly once.
                            image.close()
                            currentlyProcessing.decrementAndGet()
                        }
                } catch (e: Exception) {
                    e.log()
                    // Setup can throw before any listener is attached. The frame is then closed
                    // here, and the finally keeps the count correct even if close throws.
                    try {
                        image.close()
                    } finally {
                        currentlyProcessing.decrementAndGet()
                    }
                }
            }
        }
}
