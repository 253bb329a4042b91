/*
 * Single sign-on request body: provider type, access token, user id, email.
 */
package com.pelbevel.retailedge.api.model

internal data class AuthSsoRequest(
    val type: String,
    val accessToken: String,
    val ssoUserId: String,
    val email: String
)
