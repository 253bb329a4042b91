/*
 * Holds one position as a pair of latitude and longitude doubles.
 */
package com.pelbevel.retailedge.model

data class LocationLatLong(
    val latitude: Double,
    val longitude: Double
)
