/*
 * Holds a verification flag, country, geo, site and culture codes, and the current UID; none of
 * them may be null.
 */
package com.pelbevel.retailedge.api.model

data class UserData (
        val isVerified : Boolean,
        val countryCode : String,
        val geoCode : String,
        val site : String,
        val cultureCode : String,
        val currentUID : String,
)
