package com.pelbevel.retailedge.common

import android.content.Context

/**
 * Exposes methods to obtain information with regards to current network connection.
 */
interface ConnectivityHelper {
    /**
     * Gets the context of the current environment.
     * @return the [Context] object current environment.
     */
    val context: Context
}
