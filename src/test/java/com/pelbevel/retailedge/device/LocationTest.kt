/*
 * Checks the location bridge calls from a logged-in page against the shadow LocationManager: the
 * permission check, a single coordinates request, and updates at an interval. at() feeds a GPS fix
 * and answer() replies to the app's permission request, and both let the device settle afterwards.
 * answers() waits until the page has received the expected scripts.
 */
package com.pelbevel.retailedge.device

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import com.pelbevel.retailedge.AppTestBase
import com.pelbevel.retailedge.activity.WebActivity
import com.pelbevel.retailedge.navigation.BottomNavPagerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Device
import stubs.PageWebView

@RunWith(RobolectricTestRunner::class)
class LocationTest : AppTestBase() {
    /**
     * This is a getter, so each use reaches the shadow of the current test's application.
     */
    private val gps get() = shadowOf(context.getSystemService(LocationManager::class.java))

    private fun at(degrees: Double) {
        // The longitude mirrors the latitude with its sign flipped, so a fix at 1.5 is reported as
        // 1.5 and -1.5. The elapsed time grows with the degrees, so a fix at 1.0 is stamped at
        // 1e10 ns and later fixes in a test are newer.
        gps.simulateLocation(Location(GPS_PROVIDER).apply { latitude = degrees; longitude = -degrees; elapsedRealtimeNanos = (degrees * 1e10).toLong() })
        Device.settle(100)
    }

    private fun answer(activity: WebActivity, granted: Boolean) {
        Device.waitUntil("the permission request") { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        // Result code 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(if (granted) 0 else -1))
        Device.settle(200)
    }

    /**
     * Waits for at least count answers with the prefix, then returns all of them in order, so
     * last() is the newest answer.
     */
    private fun PageWebView.answers(prefix: String, count: Int): List<String> {
        Device.waitUntil("$count answers") { scripts(prefix).size >= count }
        return scripts(prefix)
    }

    @Test
    fun permissionAnswersGrantedStateAndDeniedRequestAnswersNothing() {
        val activity = loggedIn()
        val page = PageWebView.of(activity.page)
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        // Each call asks again and expects one more p( answer than the time before.
        val ask = { count: Int -> Device.bridge(activity.page) { it.dispatchLocationPermission("p(%P%)", "%P%") }; page.answers("p(", count).last() }
        // The answer is true only when the permission is granted and GPS is enabled. A disabled
        // provider gives false, enabling it gives true, and revoking the permission gives false
        // again.
        gps.setProviderEnabled(GPS_PROVIDER, false)
        assertEquals("p(false)", ask(1))
        gps.setProviderEnabled(GPS_PROVIDER, true)
        assertEquals("p(true)", ask(2))
        shadowOf(context).denyPermissions(ACCESS_FINE_LOCATION)
        assertEquals("p(false)", ask(3))

        Device.bridge(activity.page) { it.dispatchCoordinates("c(%P%)", "%P%") }
        // Once the request is denied, the coordinates call stays unanswered even when a fix
        // arrives.
        answer(activity, false)
        at(1.0)
        assertEquals(listOf<String>(), page.scripts("c("))
    }

    @Test
    fun coordinatesAskAfterRationaleThenAnswerOneLocation() {
        val activity = loggedIn()
        gps.setProviderEnabled(GPS_PROVIDER, true)
        // With a rationale due, the app first shows its dialog and asks for the permission only
        // after the positive button is pressed.
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        Device.bridge(activity.page) { it.dispatchCoordinates("c(%P%)", "%P%") }
        Device.waitUntil("the rationale") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertNull(shadowOf(activity).lastRequestedPermission)
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        answer(activity, true)
        Device.waitUntil("the updates") { gps.locationUpdateListeners.isNotEmpty() }
        // Two fixes arrive, but only the first is reported, as a JSON object holding latitude and
        // longitude.
        at(1.5)
        at(2.0)
        assertEquals(listOf("""c({"latitude":1.5,"longitude":-1.5})"""), PageWebView.of(activity.page).scripts("c("))
    }

    @Test
    fun intervalAnswersEachUpdateUntilTheFragmentStops() {
        // Uses the controller rather than loggedIn, so the activity can be paused and stopped
        // later in the test.
        val controller = start()
        val activity = controller.get()
        Device.bridge(activity.page) { it.login("bob", "bob-pass") }
        Device.waitUntil("the landing") { activity.binding.viewPager.adapter is BottomNavPagerAdapter }
        gps.setProviderEnabled(GPS_PROVIDER, true)
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        Device.bridge(activity.page) { it.dispatchCoordinatesAtInterval("c(%P%)", "%P%", 1) }
        Device.waitUntil("the updates") { gps.locationUpdateListeners.isNotEmpty() }
        at(1.0)
        at(2.0)
        // Stopping the activity removes the update listener, so the fix at 3.0 reaches no one.
        controller.pause().stop()
        Device.waitUntil("the updates to stop") { gps.locationUpdateListeners.isEmpty() }
        at(3.0)
        assertEquals(listOf(1.0, 2.0).map { """c({"latitude":$it,"longitude":-$it})""" }, PageWebView.of(activity.page).scripts("c("))
    }
}
