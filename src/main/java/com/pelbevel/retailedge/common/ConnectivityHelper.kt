package com.pelbevel.retailedge.common

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.pelbevel.retailedge.enums.Connectivity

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

/**
 * Determines what network connectivity is being used if any.
 */
@SuppressLint("MissingPermission")
fun ConnectivityHelper.networkConnectivity(): Connectivity {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Determine if linked to network
    connectivityManager.activeNetworkInfo?.apply {
        // A null activeNetworkInfo, meaning no default network, skips this block and returns None
        // below.
        if (isConnected) {
            // Get current active network
            val network = connectivityManager.activeNetwork
            if (network != null) {
                // Network capabilities will determine if network is currently connected.
                val caps = connectivityManager.getNetworkCapabilities(network)
                if (caps != null) {
                    // Get network
                    val networkInfo = connectivityManager.getNetworkInfo(network)
                    if (networkInfo != null) {
                        if ((networkInfo.isConnectedOrConnecting) && (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))) {
                            // The metered check comes before the transport type. Wifi and Mobile
                            // therefore mean unmetered networks only, and a metered Wi-Fi network
                            // reports Metered.
                            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                                return when (networkInfo.type) {
                                    ConnectivityManager.TYPE_MOBILE -> Connectivity.Mobile
                                    ConnectivityManager.TYPE_WIFI -> Connectivity.Wifi
                                    else -> Connectivity.Unknown
                                }
                            } else {
                                return Connectivity.Metered
                            }
                        }
                    }
                }
            }

            // Otherwise fall back to the metered state of the active network
            return if (connectivityManager.isActiveNetworkMetered) Connectivity.Metered else Connectivity.Unknown
        } else {
            return Connectivity.None
        }
    }
    return Connectivity.None
}

/**
 * Determines link speed of currently connected wifi network
 */
fun ConnectivityHelper.wifiLinkSpeed(): Int {
    val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    // The speed is in Mbps. It is 0 when connectionInfo is null.
    return wifiManager.connectionInfo?.linkSpeed ?: 0
}

/**
 * Determines whether the current active network is metered.
 */
fun ConnectivityHelper.isActiveNetworkMetered(): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.isActiveNetworkMetered
}

/* Determines if device is connected.
*/
fun ConnectivityHelper.isConnected(): Boolean {
    // Metered counts as connected. Unknown does not, even though a network may be active.
    return networkConnectivity() !in setOf(Connectivity.None, Connectivity.Unknown)
}
