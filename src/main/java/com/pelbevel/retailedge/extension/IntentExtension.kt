package com.pelbevel.retailedge.extension

import android.content.Intent
import android.os.BadParcelableException
import android.os.Bundle

/**
 * Drops the extras of this intent if they cannot be unparcelled.
 */

fun Intent.validate() {
    try {
        // Reading any key forces the extras to unparcel, so a BadParcelableException surfaces
        // here.
        extras?.getBundle("thisstringhasnousebuttocheckparcel")
    } catch (e: BadParcelableException) {
        replaceExtras(null as Bundle?)
    }
}
