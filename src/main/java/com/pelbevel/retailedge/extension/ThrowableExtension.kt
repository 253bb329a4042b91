/*
 * Reports throwables by build type: internal builds write to Logcat and print the stack trace,
 * while other builds record the throwable in Crashlytics.
 */
package com.pelbevel.retailedge.extension

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pelbevel.retailedge.BuildConfig

fun Throwable.log() {
    if (BuildConfig.BUILD_TYPE.contentEquals("internal")) {
        Log.e("ThrowableExtension", "===== IREP Exception: $this")
        printStackTrace()
    } else {
        FirebaseCrashlytics.getInstance().recordException(this)
    }
}

fun Throwable.logThrow() {
    if (BuildConfig.BUILD_TYPE.contentEquals("internal")) {
        Log.e("ThrowableExtension", "===== IREP Exception: $this")
        printStackTrace()
    } else {
        FirebaseCrashlytics.getInstance().recordException(this)
    }
    // Rethrows after reporting, so a call to logThrow never returns normally.
    throw this
}
