/*
 * Runs the code scanner fragment end to end without real camera hardware. A back camera is
 * registered on the shadow CameraManager, the page opens the scanner through the bridge, and the
 * surface texture is made available by hand. Synthetic frames are then fed to the fragment's image
 * listener on its own background handler. The tests check that only the first decoded code, or
 * only the first failed decode, reaches the page, escaped for a JavaScript string. They also check
 * that the scanner then closes and the bottom navigation comes back.
 */
package com.pelbevel.retailedge.device

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.Looper
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelbevel.retailedge.AppTestBase
import com.pelbevel.retailedge.activity.WebActivity
import com.pelbevel.retailedge.fragement.CodeScannerFragment
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import stubs.Device
import stubs.PageWebView

@RunWith(RobolectricTestRunner::class)
class CodeScannerTest : AppTestBase() {
    /**
     * A square greyscale image with a single plane whose row stride equals the width and whose
     * pixel stride is 1, so each byte is one luminance sample.
     */
    class Frame(private val width: Int, private val luminance: ByteArray) : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = width
        override fun getHeight() = width
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        /**
         * Lets a test see that the fragment has released the frame.
         */
        var closed = false
        override fun close() { closed = true }
        override fun getPlanes() = arrayOf<Plane>(object : Plane() {
            override fun getRowStride() = width
            override fun getPixelStride() = 1
            override fun getBuffer() = ByteBuffer.wrap(luminance)
        })
    }

    /**
     * Renders the text as a 240 by 240 QR matrix. Dark modules become byte 0 and light ones -1,
     * which is 0xFF or full brightness. The index walks row by row, so x is it % 240 and y is it /
     * 240; index 241 is column 1 of row 1.
     */
    private fun qr(text: String): Frame {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        return Frame(240, ByteArray(240 * 240) { if (matrix[it % 240, it / 240]) 0 else -1 })
    }

    /**
     * Posts to the fragment's own background handler, as the camera would. The mocked ImageReader
     * answers every call with the frame, so whichever acquire method the listener uses, it
     * receives that frame.
     */
    private fun scan(scanner: CodeScannerFragment, frame: Frame) =
        scanner.backgroundHandler!!.post { scanner.onImageAvailableListener.onImageAvailable(mock(ImageReader::class.java) { frame }) }

    /**
     * granted decides whether the camera permission is already given before the scanner opens.
     */
    private fun open(activity: WebActivity, granted: Boolean): CodeScannerFragment {
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        if (granted) shadowOf(context).grantPermissions(CAMERA)
        // %R% and %E% are the placeholders for the result and the error inside the two handlers.
        Device.bridge(activity.page) { it.codeScanner("onScan('%R%')", "onErr('%E%')", "%R%", "%E%") }
        val fragmentManager = activity.currentWebFragment.childFragmentManager
        Device.waitUntil("the scanner") { fragmentManager.fragments.isNotEmpty() }
        val scanner = fragmentManager.fragments.single() as CodeScannerFragment
        assertEquals(View.GONE, activity.binding.bottomNavigation.visibility)
        // Robolectric never creates the preview surface, so the listener is called directly to
        // make the fragment go on and open the camera.
        scanner.getTexture(scanner.requireView()).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 640, 480)
        return scanner
    }

    @Test
    fun qrCodeRunsResultHandlerOnceAndCloses() {
        val activity = loggedIn()
        // The scanner is opened without the permission, so the fragment has to request CAMERA
        // first.
        val scanner = open(activity, false)
        Device.waitUntil("camera permission request") { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        shadowOf(context).grantPermissions(CAMERA)
        // Delivers the grant back to the activity, as the system would after the permission
        // dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        Device.waitUntil("the preview") { scanner.captureSession != null }

        // The first text holds a quote and a backslash, which must reach the page escaped. The
        // second code is queued before the first result closes the scanner, and it must not be
        // reported.
        scan(scanner, qr("a'b\\c"))
        scan(scanner, qr("second"))
        Device.waitUntil("the scanner to close") { activity.binding.bottomNavigation.visibility == View.VISIBLE }

        assertEquals(listOf("onScan('a\\'b\\\\c')"), PageWebView.of(activity.page).scripts("onScan"))
        assertEquals(emptyList<Any>(), activity.currentWebFragment.childFragmentManager.fragments)
        // Closing also stops the background thread and clears the handler.
        assertEquals(null, scanner.backgroundHandler)
    }

    @Test
    fun blankFrameDoesNothingFailedDecodesRunErrorHandlerOnce() {
        val activity = loggedIn()
        val scanner = open(activity, true)
        Device.waitUntil("the preview") { scanner.captureSession != null }

        // An all-white frame holds no code. The fragment closes it, but neither handler runs and
        // the scanner stays open.
        val blank = Frame(240, ByteArray(240 * 240) { -1 })
        scan(scanner, blank)
        Device.waitUntil("the blank frame") { blank.closed }
        assertEquals(View.GONE, activity.binding.bottomNavigation.visibility)
        // A zero-sized frame cannot be decoded, which takes the error path.
        val failed = Frame(0, ByteArray(0))
        scan(scanner, failed)
        val main = shadowOf(Looper.getMainLooper())
        // Runs main looper tasks by hand until the fragment closes the failed frame. Sleeping
        // while the looper is idle gives the background thread time to post its work.
        while (!failed.closed) if (main.isIdle) Thread.sleep(5) else main.runOneTask()
        // another failed frame is read before the page answers the error handler
        scan(scanner, Frame(0, ByteArray(0)))
        // Posting a latch behind the second frame on the same handler waits until that frame has
        // been handled.
        CountDownLatch(1).also { read -> scanner.backgroundHandler!!.post { read.countDown() } }.await()
        Device.waitUntil("the scanner to close") { activity.binding.bottomNavigation.visibility == View.VISIBLE }

        // The prefix "on" matches both handlers, so this shows there was no onScan and exactly one
        // onErr, carrying the name ScanFailed.
        assertEquals(listOf("onErr('ScanFailed')"), PageWebView.of(activity.page).scripts("on"))
    }
}
