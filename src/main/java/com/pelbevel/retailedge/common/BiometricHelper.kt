package com.pelbevel.retailedge.common

import androidx.biometric.BiometricManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Exposes functionality to obtain biometric authentication capability.
 */
interface BiometricHelper : PermissionHelper

/**
 * Determines if fingerprint authentication is possible on the users device and returns the result asynchronously through a callback function/lambda.
 */
fun BiometricHelper.getCanAccessBiometric(continueCallback: (Boolean) -> Unit): Job = launch(Dispatchers.Default) {
    // The callback runs on Dispatchers.Default, off the main thread, so callers updating UI must
    // switch threads. Any status other than BIOMETRIC_SUCCESS is reported as false, including a
    // temporarily unavailable sensor or no enrolled credentials.
    continueCallback(hasBiometricCapability() == BiometricManager.BIOMETRIC_SUCCESS)
}

/**
 * Method checks capability of the app of using biometrics to authenticate the user, depending on the physical availability of biometric hardware and user settings.
 * as described here [https://developer.android.com/training/sign-in/biometric-auth]
 * @return (Int) [BiometricManager.BIOMETRIC_SUCCESS]
 Represents a successful invocation.<br></br>
 [BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE]
 Represents a failure due to the biometric hardware being temporarily unavailable.<br></br>
 [BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED]
 Represents a failure because no biometric credentials are enrolled.<br></br>
 [BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE]
 Represents a failure due to absence of (or inaccessible) biometric hardware.<br></br>
 [BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED]
 Represents a failure due to a security vulnerability discovered in the system's biometric hardware
 that will not be resolved immediately.<br></br>
 [BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED]
 Represents a failure due to the biometric features being deemed unsupported.<br></br>
 [BiometricManager.BIOMETRIC_STATUS_UNKNOWN]
 Represents a failure because the current biometric status could not be determined.<br></br>
 */
private fun BiometricHelper.hasBiometricCapability(): Int {
    // baseContext comes from PermissionHelper, which BiometricHelper extends.
    val biometricManager = BiometricManager.from(baseContext)
    return biometricManager.canAuthenticate()
}
