package com.pelbevel.retailedge.common

/**
 * Exposes functionality to obtain biometric authentication capability.
 */
interface BiometricHelper : PermissionHelper
