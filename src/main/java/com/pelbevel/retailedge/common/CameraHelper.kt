package com.pelbevel.retailedge.common

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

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
