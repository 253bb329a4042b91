/*
 * Holds the FIREBASE_TOKEN key name as a compile-time string constant.
 */
package com.pelbevel.retailedge.extension

object SharedPrefs {
    const val FIREBASE_TOKEN = "FIREBASE_TOKEN"
}
