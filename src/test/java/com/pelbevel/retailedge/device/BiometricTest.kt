/*
 * Checks the two biometric bridge calls from a logged-in page. The ready check answers with the
 * device's can-authenticate state, and the access call shows a prompt whose outcome is answered as
 * true or false.
 */
package com.pelbevel.retailedge.device

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
import com.pelbevel.retailedge.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.Device
import stubs.PageWebView

@RunWith(RobolectricTestRunner::class)
class BiometricTest : AppTestBase() {
    @Test
    fun readyFollowsTheDeviceAndPromptAnswersSuccessOrError() {
        val activity = loggedIn()
        // PageWebView records the scripts the app evaluates in the page, which is how the answers
        // are read.
        val page = PageWebView.of(activity.page)
        for (canAuthenticate in listOf(false, true)) {
            Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(canAuthenticate)
            // The app replaces %P% in the callback with its answer, so r(%P%) comes back as
            // r(false) or r(true).
            Device.bridge(activity.page) { it.dispatchREMIsBioMetricReady("r(%P%)", "%P%") }
            Device.waitUntil("the answer") { page.scripts("r($canAuthenticate)").isNotEmpty() }
        }
        for (succeeds in listOf(true, false)) {
            Device.bridge(activity.page) { it.dispatchREMAccessBioMetrics("b(%P%)", "%P%") }
            Device.waitUntil("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
            // Success answers true; a lockout error answers false.
            if (succeeds) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BIOMETRIC_ERROR_LOCKOUT, "locked")
            Device.waitUntil("the answer") { page.scripts("b($succeeds)").isNotEmpty() }
        }
        // Joining both prefixes in order shows that each call was answered exactly once and in the
        // order it was asked.
        assertEquals(listOf("r(false)", "r(true)", "b(true)", "b(false)"), page.scripts("r(") + page.scripts("b("))
    }
}
