/*
 * A shared base for fragments that use the location, camera and biometric helper interfaces,
 * giving them a background coroutine context, a reference to the fragment and its application
 * context. Subclasses supply only a layout resource, which is inflated as the fragment's view.
 * Permission results are routed by request code to the camera or location helper, and code 1
 * leaves the screen when denied. Location updates are stopped each time the fragment stops.
 */
package com.pelbevel.retailedge.fragement

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.GoogleApiClient
import com.pelbevel.retailedge.common.BiometricHelper
import com.pelbevel.retailedge.common.CameraHelper
import com.pelbevel.retailedge.common.LocationHelper
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

abstract class BaseFragment : Fragment(), LocationHelper,
    CameraHelper, BiometricHelper {

    /**
     * Helper coroutines run on the shared background pool, not the main thread, so UI work inside
     * them must switch threads.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    override val baseFragment: BaseFragment
        get() = this

    /**
     * requireContext throws if the fragment is not attached, so this must only be read while
     * attached.
     */
    override val baseContext: Context
        get() = this.requireContext().applicationContext

    var googleApiClient: GoogleApiClient? = null

    protected abstract val layout: Int

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Only the first result is checked, so one granted permission counts as granted. An empty
        // array, as when the request is cancelled, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

        when (requestCode) {
            CameraHelper.CAMERA_PERMISSION_REQUEST_CODE -> CameraHelper.onRequestPermissionResult(granted)
            LocationHelper.GPS_LOCATION_PERMISSION_REQUEST_CODE -> LocationHelper.onRequestLocationPermissionResult(granted)
            // Request code 1 has no helper; a denial simply navigates back out of the screen.
            1 -> {
                if (!granted) {
                    this.activity?.onBackPressed()
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layout, container, false)
    }

    override fun onStop() {
        // Helpers stop updating here so the location helper does not keep delivering to a stopped
        // fragment.
        LocationHelper.stopRequestLocationUpdates()
        super.onStop()
    }

    fun removeNestedFragment(fragment: Fragment) {
        childFragmentManager.beginTransaction().remove(fragment).commit()
    }
}
