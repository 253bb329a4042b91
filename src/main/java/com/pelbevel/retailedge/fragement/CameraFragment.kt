/*
 * Drives a Camera2 session through a fixed chain of callbacks. onViewCreated stores the
 * TextureView, and onStart starts the background thread, then opens the camera at once or waits
 * for the surface. startCamera asks for permission, and openCamera picks the lens and frame size,
 * builds both output surfaces and opens the device. stateCallback stores the device and creates
 * the session, then the session callback stores it and calls configureCaptureSession, which a
 * subclass extends to submit previewRequest. A null backgroundHandler marks the fragment as
 * stopped, and the callbacks check it so that late arrivals close what they were given.
 */
package com.pelbevel.retailedge.fragement

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.common.requestCameraPermission
import com.pelbevel.retailedge.extension.log

/**
 * Camera2 preview of the back camera on the subclass's TextureView, with each frame also handed to
 * onImageAvailableListener through an ImageReader on a background thread. Everything is closed when
 * the fragment stops.
 */
abstract class CameraFragment : BaseFragment() {
    /**
     * Set only once the session is configured, and cleared in onStop.
     */
    var captureSession: CameraCaptureSession? = null
    /**
     * Assigned in configureCaptureSession. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var previewRequest: CaptureRequest
    /**
     * A no-op callback, so passing it adds no per-frame handling.
     */
    val captureCallback: CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {}
    /**
     * Non-null only between onStart and onStop. openCamera and stateCallback treat null as
     * stopped.
     */
    var backgroundHandler: Handler? = null
    /**
     * Stays empty when no back-facing camera is found.
     */
    var cameraId: String = ""
    /**
     * This is how many frames the reader can hand out at once. The listener must close each image
     * it acquires, or acquiring past this count throws IllegalStateException.
     */
    open val imageReaderMaxImages: Int = 2
    abstract val onImageAvailableListener: ImageReader.OnImageAvailableListener

    private var backgroundThread: HandlerThread? = null
    private var cameraDevice: CameraDevice? = null
    private var imageReader: ImageReader? = null
    private var previewSurface: Surface? = null
    private var textureView: TextureView? = null

    abstract fun getTexture(view: View): TextureView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textureView = getTexture(view)
    }

    override fun onStart() {
        super.onStart()
        // The thread must exist before the camera opens, because openCamera returns early without
        // a handler.
        backgroundThread = HandlerThread("CameraBackground").also {
            it.start()
            backgroundHandler = Handler(it.looper)
        }
        textureView?.also {
            // The surface is already available when the view was laid out earlier, for example on
            // return from the background. Otherwise the camera starts from the listener.
            if (it.isAvailable) {
                startCamera(it.surfaceTexture!!)
            } else {
                it.surfaceTextureListener = surfaceTextureListener
            }
        }
    }

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = startCamera(surface)
        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
        // Returning true lets the TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
    }

    private fun startCamera(surfaceTexture: SurfaceTexture) {
        // If permission is refused the camera is not opened, and nothing here retries.
        requestCameraPermission(R.string.rxt_camera_access) { granted ->
            if (granted) openCamera(surfaceTexture)
        }
    }

    /**
     * startCamera is the only caller, and it reaches here only after permission is granted.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera(surfaceTexture: SurfaceTexture) {
        // The fragment stopped before permission came back, so nothing is opened.
        val handler = backgroundHandler ?: return
        val manager = context?.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return
        try {
            // The first back-facing lens wins. With none, the method returns and no camera is
            // opened.
            cameraId = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: return
            // The largest frame size up to 1280x720, for both the preview and the reader.
            val size = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.YUV_420_888)
                ?.filter { it.width <= 1280 && it.height <= 720 }
                ?.maxByOrNull { it.width * it.height } ?: Size(640, 480)
            // The preview buffers are sized to match the reader. For example, with 1920x1080,
            // 1280x720 and 640x480 offered, 1920x1080 fails the filter and 1280x720 wins by area
            // (921600 against 307200). If no size fits, 640x480 is used.
            surfaceTexture.setDefaultBufferSize(size.width, size.height)
            previewSurface = Surface(surfaceTexture)
            imageReader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, imageReaderMaxImages).also {
                it.setOnImageAvailableListener(onImageAvailableListener, handler)
            }
            // The device arrives later in stateCallback.onOpened, on the background handler.
            manager.openCamera(cameraId, stateCallback, handler)
        } catch (e: CameraAccessException) {
            e.log()
        }
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // The fragment may have stopped while the camera was opening.
            if (backgroundHandler == null) return camera.close()
            cameraDevice = camera
            createCaptureSession(camera)
        }

        override fun onDisconnected(camera: CameraDevice) {
            // The device is closed and cleared, and no reopening is attempted here. The same
            // applies in onError.
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            camera.close()
            cameraDevice = null
        }
    }

    @Suppress("DEPRECATION")
    private fun createCaptureSession(camera: CameraDevice) {
        // Returns if onStop already released either surface, since a session cannot target a
        // released surface.
        val surfaces = listOf(previewSurface ?: return, imageReader?.surface ?: return)
        try {
            camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // The device was cleared while the session configured, by onStop, disconnect
                    // or error, so the session is closed instead of kept.
                    if (cameraDevice == null) return session.close()
                    captureSession = session
                    try {
                        configureCaptureSession()
                    } catch (e: CameraAccessException) {
                        e.log()
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    // Failure is only logged. The preview stays blank until the fragment restarts.
                    IllegalStateException("Camera capture session configuration failed").log()
                }
            }, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.log()
        }
    }

    /**
     * Builds previewRequest, targeting both the preview and the reader; subclasses start it.
     */
    @Throws(CameraAccessException::class)
    open fun configureCaptureSession() {
        val session = captureSession ?: return
        // The request is only built here, not submitted. The !! operators throw if onStop has
        // already cleared the surfaces.
        previewRequest = session.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(previewSurface!!)
            addTarget(imageReader!!.surface)
            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        }.build()
    }

    /**
     * The rotation of the camera image relative to the device's natural orientation, as the
     * barcode reader expects it.
     */
    @Throws(CameraAccessException::class)
    fun getRotationCompensation(cameraId: String, activity: Activity, isFrontFacing: Boolean): Int {
        // The display rotation constant is turned into degrees through ORIENTATIONS.
        @Suppress("DEPRECATION")
        val deviceRotation = ORIENTATIONS.get(activity.windowManager.defaultDisplay.rotation)
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val sensorOrientation = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        // Example: a back sensor at 90 with the device at 90 gives (90 - 90 + 360) % 360 = 0.
        // Adding 360 keeps the result non-negative, so sensor 0 at rotation 270 gives 90, not
        // -270.
        return if (isFrontFacing) {
            (sensorOrientation + deviceRotation) % 360
        } else {
            (sensorOrientation - deviceRotation + 360) % 360
        }
    }

    override fun onStop() {
        // Teardown runs from the inside out. The session goes first, then the device, then the
        // reader and preview surface it writes into, and the thread last. quitSafely lets queued
        // messages finish before the looper ends.
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        imageReader?.close()
        imageReader = null
        previewSurface?.release()
        previewSurface = null
        backgroundThread?.quitSafely()
        backgroundThread = null
        backgroundHandler = null
        super.onStop()
    }

    companion object {
        /**
         * Maps Surface rotation constants to degrees for getRotationCompensation.
         */
        private val ORIENTATIONS = SparseIntArray().apply {
            append(Surface.ROTATION_0, 0)
            append(Surface.ROTATION_90, 90)
            append(Surface.ROTATION_180, 180)
            append(Surface.ROTATION_270, 270)
        }
    }
}
