/*
 * Callback a badge scan failure screen fires when retry dismisses it.
 */
package com.pelbevel.retailedge.fragement

interface RXTBadgeScanFailureDelegate {
    fun onDismiss()
}
