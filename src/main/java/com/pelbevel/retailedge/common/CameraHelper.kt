package com.pelbevel.retailedge.common

import android.Manifest
import android.content.pm.PackageManager
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/*
* Exposes functionality to obtain camera permission as well as request camera permission.
*/
interface CameraHelper : PermissionHelper {
    companion object {
        const val TAG = "CameraHelper"
        const val CAMERA_PERMISSION_REQUEST_CODE = 32

        // Used to wait for the permission result
        internal var permissionResultContinuation: Continuation<Boolean>? = null

        // Called by the fragment when the permission request result is received
        fun onRequestPermissionResult(permissionGranted: Boolean) {
            // A result that arrives with no pending request does nothing. Because the field is
            // never cleared, a second result for the same request resumes a finished continuation,
            // and that throws.
            permissionResultContinuation?.resume(permissionGranted)
        }

        // Used to wait for permission rationale confirmation
        internal var permissionRationaleConfirmationContinuation: Continuation<Boolean>? = null

        // Called by the rationale dialog when dismissed to continue the permission request flow
        internal fun onPermissionRationaleDialogDismiss() {
            // Dismissal always resumes with true, however the dialog was closed.
            permissionRationaleConfirmationContinuation?.resume(true)
        }
    }
}

/**
 * Prompts a user for permission for camera usage [Manifest.permission.CAMERA] and awaits the response within a co-routine.
 * The result, indicating if the permission was granted is returned in a [Boolean], where [true] indicates permission was granted and
 * [false] that permission has been denied.
 */
suspend fun CameraHelper.suspendRequestCameraPermission(@StringRes rationaleResId: Int): Boolean {
    // The continuation is stored before requestPermissions so a result delivered at once finds it.
    // There is one shared slot, so only one camera request may be outstanding at a time.
    return suspendCoroutine { CameraHelper.permissionResultContinuation = it; baseFragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), CameraHelper.CAMERA_PERMISSION_REQUEST_CODE)}
}

/**
 * Prompts a user for permission for camera usage [Manifest.permission.CAMERA] and awaits the response within a co-routine.
 * The result, indicating if the permission was granted is provided through callback function.
 */
fun CameraHelper.requestCameraPermission(@StringRes rationaleResId: Int, continueCallback: (Boolean) -> Unit) {
    // Check if we already have the permission
    if (ContextCompat.checkSelfPermission(baseContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        // Request permission
        launch(Dispatchers.Default) {
            // The Boolean the request resumes with is discarded. The permission is checked again
            // so the callback reports the actual granted state. The callback runs on
            // Dispatchers.Default.
            suspendRequestCameraPermission(rationaleResId)
            if (ContextCompat.checkSelfPermission(baseContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                continueCallback(true)
            }
            else {
                continueCallback(false)
            }
        }
    }
    else {
        // Already granted: the callback runs at once on the caller's thread and no prompt is
        // shown.
        continueCallback(true)
    }
}
/**
 * Checks whether permission for camera usage is currently granted.
 */
private fun CameraHelper.isCameraPermissionGranted(): Boolean {
    // check if we already have permission to access camera
    val cameraPermState = ContextCompat.checkSelfPermission(baseContext, Manifest.permission.CAMERA)

    // Any state other than PERMISSION_GRANTED counts as not granted.
    return when (cameraPermState) {
        PackageManager.PERMISSION_GRANTED -> true
        PackageManager.PERMISSION_DENIED -> false
        else -> false
    }
}

/**
 * Determines if camera permission is granted.
 */
fun CameraHelper.getCameraPermission(): Boolean {
    // Check if we already have the permission
    return isCameraPermissionGranted()
}
