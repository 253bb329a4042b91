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
    private val gps get() = shadowOf(context.getSystemService(LocationManager::class.java))

    private fun at(lat: Double) {
        gps.simulateLocation(Location(GPS_PROVIDER).apply { latitude = lat; longitude = -lat; elapsedRealtimeNanos = (lat * 1e10).toLong() })
        Device.settle(100)
    }

    private fun answer(a: WebActivity, granted: Boolean) {
        Device.waitUntil("the permission request") { shadowOf(a).lastRequestedPermission != null }
        val r = shadowOf(a).lastRequestedPermission
        if (granted) shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, intArrayOf(if (granted) 0 else -1))
        Device.settle(200)
    }

    private fun PageWebView.answers(prefix: String, n: Int): List<String> {
        Device.waitUntil("$n answers") { scripts(prefix).size >= n }
        return scripts(prefix)
    }

    @Test
    fun permissionAnswersGrantedStateAndDeniedRequestAnswersNothing() {
        val a = loggedIn()
        val p = PageWebView.of(a.page)
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        val ask = { n: Int -> Device.bridge(a.page) { it.dispatchLocationPermission("p(%P%)", "%P%") }; p.answers("p(", n).last() }
        gps.setProviderEnabled(GPS_PROVIDER, false)
        assertEquals("p(false)", ask(1))
        gps.setProviderEnabled(GPS_PROVIDER, true)
        assertEquals("p(true)", ask(2))
        shadowOf(context).denyPermissions(ACCESS_FINE_LOCATION)
        assertEquals("p(false)", ask(3))

        Device.bridge(a.page) { it.dispatchCoordinates("c(%P%)", "%P%") }
        answer(a, false)
        at(1.0)
        assertEquals(listOf<String>(), p.scripts("c("))
    }

    @Test
    fun coordinatesAskAfterRationaleThenAnswerOneLocation() {
        val a = loggedIn()
        gps.setProviderEnabled(GPS_PROVIDER, true)
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        Device.bridge(a.page) { it.dispatchCoordinates("c(%P%)", "%P%") }
        Device.waitUntil("the rationale") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertNull(shadowOf(a).lastRequestedPermission)
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        answer(a, true)
        Device.waitUntil("the updates") { gps.locationUpdateListeners.isNotEmpty() }
        at(1.5)
        at(2.0)
        assertEquals(listOf("""c({"latitude":1.5,"longitude":-1.5})"""), PageWebView.of(a.page).scripts("c("))
    }

    @Test
    fun intervalAnswersEachUpdateUntilTheFragmentStops() {
        val c = start()
        val a = c.get()
        Device.bridge(a.page) { it.login("bob", "bob-pass") }
        Device.waitUntil("the landing") { a.binding.viewPager.adapter is BottomNavPagerAdapter }
        gps.setProviderEnabled(GPS_PROVIDER, true)
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        Device.bridge(a.page) { it.dispatchCoordinatesAtInterval("c(%P%)", "%P%", 1) }
        Device.waitUntil("the updates") { gps.locationUpdateListeners.isNotEmpty() }
        at(1.0)
        at(2.0)
        c.pause().stop()
        Device.waitUntil("the updates to stop") { gps.locationUpdateListeners.isEmpty() }
        at(3.0)
        assertEquals(listOf(1.0, 2.0).map { """c({"latitude":$it,"longitude":-$it})""" }, PageWebView.of(a.page).scripts("c("))
    }
}
