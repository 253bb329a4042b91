package com.pelbevel.retailedge.common

import android.os.Bundle
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.pelbevel.retailedge.R
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Exposes functionality to obtain current location, request and obtain GPS location permission.
 */
interface LocationHelper : PermissionHelper, GoogleApiClient.ConnectionCallbacks{
    companion object {
        const val TAG = "LocationHelper"
        /**
         * This differs from CameraHelper's 32 so each permission result can be routed to its own
         * companion.
         */
        const val GPS_LOCATION_PERMISSION_REQUEST_CODE = 31

        internal var permissionRationaleConfirmationContinuation: Continuation<Boolean>? = null
        internal var permissionResultContinuation: CancellableContinuation<Boolean>? = null
        internal var requestLocationUpdatesContinuation: List<Continuation<Boolean?>>? = null

        fun onRequestLocationPermissionResult(permissionGranted: Boolean) {
            // isActive is false once the continuation is resumed or cancelled, so a late or
            // duplicate result is dropped instead of throwing.
            permissionResultContinuation?.apply { if (isActive) {
                resume(permissionGranted)
            }
            }

        }
        internal fun onPermissionRationaleDialogDismiss() {
            // Unlike the result callback, this has no isActive guard and always resumes with true.
            permissionRationaleConfirmationContinuation?.resume(true)
        }

        fun stopRequestLocationUpdates() {
            // Every waiter gets null, meaning updates stopped rather than a yes or no. Clearing
            // the list makes a second call a no-op.
            requestLocationUpdatesContinuation?.forEach { it.resume(null) }
            requestLocationUpdatesContinuation = null
        }
    }

    override val requestLocationPermissionRationale: String
        get() { return baseContext.getString(R.string.rem_location_permission) }

    val connectionFailedException: GoogleApiClient.OnConnectionFailedListener
        get() = GoogleApiClient.OnConnectionFailedListener {}

    override fun onConnected(endpoint: Bundle?) {

    }

    override fun onConnectionSuspended(cause: Int) {

    }

    /**
     * The getter runs on every read, so each access calls getFusedLocationProviderClient again.
     */
    val fusedLocationProviderClient: FusedLocationProviderClient
        get() = LocationServices.getFusedLocationProviderClient(baseContext)

}
