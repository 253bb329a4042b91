/*
 * Single sign-on result: a validity flag and an optional pax identifier.
 */
package com.pelbevel.retailedge.api.model

data class AuthSsoResponse(
    val isValid: Boolean,
    val paxUid: String?
)
