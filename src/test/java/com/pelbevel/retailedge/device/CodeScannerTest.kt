package com.pelbevel.retailedge.device

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelbevel.retailedge.AppTestBase
import com.pelbevel.retailedge.activity.WebActivity
import com.pelbevel.retailedge.fragement.CodeScannerFragment
import java.nio.ByteBuffer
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
    class Frame(private val w: Int, private val y: ByteArray) : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = w
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        var closed = false
        override fun close() { closed = true }
        override fun getPlanes() = arrayOf<Plane>(object : Plane() {
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer() = ByteBuffer.wrap(y)
        })
    }

    private fun qr(text: String): Frame {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        return Frame(240, ByteArray(240 * 240) { if (m[it % 240, it / 240]) 0 else -1 })
    }

    private fun scan(s: CodeScannerFragment, f: Frame) =
        s.backgroundHandler!!.post { s.onImageAvailableListener.onImageAvailable(mock(ImageReader::class.java) { f }) }

    private fun open(a: WebActivity, granted: Boolean): CodeScannerFragment {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", c)
        if (granted) shadowOf(context).grantPermissions(CAMERA)
        Device.bridge(a.page) { it.codeScanner("onScan('%R%')", "onErr('%E%')", "%R%", "%E%") }
        val fm = a.currentWebFragment.childFragmentManager
        Device.waitUntil("the scanner") { fm.fragments.isNotEmpty() }
        val s = fm.fragments.single() as CodeScannerFragment
        assertEquals(View.GONE, a.binding.bottomNavigation.visibility)
        s.getTexture(s.requireView()).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 640, 480)
        return s
    }

    @Test
    fun qrCodeRunsResultHandlerOnceAndCloses() {
        val a = loggedIn()
        val s = open(a, false)
        Device.waitUntil("camera permission request") { shadowOf(a).lastRequestedPermission != null }
        val r = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(CAMERA), r.requestedPermissions.toList())
        shadowOf(context).grantPermissions(CAMERA)
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        Device.waitUntil("the preview") { s.captureSession != null }

        scan(s, qr("a'b\\c"))
        scan(s, qr("second"))
        Device.waitUntil("the scanner to close") { a.binding.bottomNavigation.visibility == View.VISIBLE }

        assertEquals(listOf("onScan('a\\'b\\\\c')"), PageWebView.of(a.page).scripts("onScan"))
        assertEquals(emptyList<Any>(), a.currentWebFragment.childFragmentManager.fragments)
        assertEquals(null, s.backgroundHandler)
    }

    @Test
    fun blankFrameDoesNothingFailedDecodeRunsErrorHandler() {
        val a = loggedIn()
        val s = open(a, true)
        Device.waitUntil("the preview") { s.captureSession != null }

        val blank = Frame(240, ByteArray(240 * 240) { -1 })
        scan(s, blank)
        Device.waitUntil("the blank frame") { blank.closed }
        assertEquals(View.GONE, a.binding.bottomNavigation.visibility)
        scan(s, Frame(0, ByteArray(0)))
        Device.waitUntil("the scanner to close") { a.binding.bottomNavigation.visibility == View.VISIBLE }

        assertEquals(listOf("onErr('ScanFailed')"), PageWebView.of(a.page).scripts("on"))
    }
}
