/*
 * Requests fine location permission, optionally after a rationale dialog, and runs fused location
 * updates that stay registered until they are explicitly stopped. Suspending functions store their
 * continuations in the companion's shared fields, and the fragment or dialog code resumes them
 * through the companion's functions. A permission result must therefore reach
 * onRequestLocationPermissionResult for a waiting request to finish. requestLocationUpdates checks
 * and if needed requests the permission, registers the callback, then waits until
 * stopRequestLocationUpdates resumes it. getLocationPermission reports the permission state only
 * when the GPS provider is enabled.
 */
package com.pelbevel.retailedge.common

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pelbevel.retailedge.R
import com.pelbevel.retailedge.extension.addToOrInit
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Exposes functionality to obtain current location, request and obtain GPS location permission.
 */
interface LocationHelper : PermissionHelper, GoogleApiClient.ConnectionCallbacks{
    companion object {
        const val TAG = "LocationHelper"
        const val GPS_LOCATION_PERMISSION_REQUEST_CODE = 31

        /**
         * Set while the rationale dialog is showing, and resumed with true when that dialog is
         * dismissed.
         */
        internal var permissionRationaleConfirmationContinuation: Continuation<Boolean>? = null
        /**
         * Holds the pending permission request; each new request replaces the stored one, so only
         * the latest is resumed.
         */
        internal var permissionResultContinuation: CancellableContinuation<Boolean>? = null
        /**
         * Holds one entry per requestLocationUpdates coroutine that is still receiving updates, or
         * null when there are none.
         */
        internal var requestLocationUpdatesContinuation: List<Continuation<Boolean?>>? = null

        /**
         * The isActive check skips a continuation that was cancelled or already resumed, since
         * resuming a continuation a second time throws.
         */
        fun onRequestLocationPermissionResult(permissionGranted: Boolean) {
            permissionResultContinuation?.apply { if (isActive) {
                resume(permissionGranted)
            }
            }

        }
        internal fun onPermissionRationaleDialogDismiss() {
            permissionRationaleConfirmationContinuation?.resume(true)
        }

        /**
         * Each waiting update coroutine resumes with null and goes on to remove its own callback;
         * clearing the list means a later call resumes nothing twice.
         */
        fun stopRequestLocationUpdates() {
            requestLocationUpdatesContinuation?.forEach { it.resume(null) }
            requestLocationUpdatesContinuation = null
        }
    }

    val requestLocationPermissionRationale: String
        get() { return baseContext.getString(R.string.rem_location_permission) }

    /**
     * Connection failures are ignored by this listener.
     */
    val connectionFailedListener: GoogleApiClient.OnConnectionFailedListener
        get() = GoogleApiClient.OnConnectionFailedListener {}

    override fun onConnected(connectionHint: Bundle?) {

    }

    override fun onConnectionSuspended(cause: Int) {

    }

    /**
     * A client is requested from LocationServices on every read of this property.
     */
    val fusedLocationProviderClient: FusedLocationProviderClient
        get() = LocationServices.getFusedLocationProviderClient(baseContext)

}

/**
 * Returns the value passed to onRequestLocationPermissionResult; when the system asks for a
 * rationale, a dialog is shown and dismissed first.
 */
suspend fun LocationHelper.requestGPSLocationPermission(): Boolean {
    if (baseFragment.shouldShowRequestPermissionRationale(
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    ) {
        // Wait until the rationale dialog is dismissed before asking for the permission
        suspendCoroutine<Boolean> { continuation ->
            LocationHelper.permissionRationaleConfirmationContinuation =
                continuation
            // With no attached activity no dialog is shown, and the coroutine stays suspended
            // until onPermissionRationaleDialogDismiss is called.
            baseFragment.activity?.runOnUiThread {
                AlertDialog.Builder(baseFragment.activity)
                    .setMessage(requestLocationPermissionRationale)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        LocationHelper.onPermissionRationaleDialogDismiss()
                    }
                    .setOnCancelListener {
                        // Cancelling the dialog also continues the flow, so the permission request
                        // follows either way.
                        LocationHelper.onPermissionRationaleDialogDismiss()
                    }
                    .create()
                    .show()
            }
        }
    }
    // The wait is cancellable, so cancelling the launching coroutine ends it without a result.
    return suspendCancellableCoroutine { continuation ->
        LocationHelper.permissionResultContinuation = continuation
        baseFragment.requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            LocationHelper.GPS_LOCATION_PERMISSION_REQUEST_CODE,
        )
    }
}

fun LocationHelper.requestLocationUpdates(
    locationRequest: LocationRequest,
    locationCallback: LocationCallback,
    looper: Looper = Looper.getMainLooper(),
) {
    launch {
        try {
            if (ContextCompat.checkSelfPermission(
                    baseContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestGPSLocationPermission()
                // Rechecks the real permission state rather than using the returned value; if it
                // is still not granted, no updates are registered.
                if (ContextCompat.checkSelfPermission(
                        baseContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) return@launch
            }

            fusedLocationProviderClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                looper,
            )
            // Keep receiving updates until the stored continuation is resumed
            suspendCoroutine<Boolean?> {
                // The coroutine suspends here, with its continuation kept beside those of other
                // calls, until stopRequestLocationUpdates resumes them all.
                LocationHelper.requestLocationUpdatesContinuation =
                    LocationHelper.requestLocationUpdatesContinuation.addToOrInit(it)
            }
            // Runs only after the continuation has been resumed, unregistering this call's
            // callback.
            fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            // Any exception from the permission flow or the location client is recorded and ends
            // this coroutine.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}

private fun LocationHelper.isLocationPermissionGranted(): Boolean {
    val permission = ContextCompat.checkSelfPermission(
        baseContext,
        Manifest.permission.ACCESS_FINE_LOCATION,
    )
    // Any state other than PERMISSION_GRANTED, including unexpected values, gives false.
    if (permission != PackageManager.PERMISSION_GRANTED &&
        permission != PackageManager.PERMISSION_DENIED) return false

    return permission == PackageManager.PERMISSION_GRANTED
}

fun LocationHelper.getLocationPermission(continueCallback: (Boolean) -> Unit): Job? {
    val locationManager =
        baseContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    // With GPS disabled the callback runs at once on the caller's thread with false, and no job is
    // returned.
    if (!isGPSEnabled) {
        continueCallback(false)
        return null
    }
    // Otherwise the callback runs on Dispatchers.Default, off the main thread.
    return launch(Dispatchers.Default) {
        continueCallback(isLocationPermissionGranted())
    }
}
