/*
 * Holds an SSO result: a validity flag, access token, user ID and email.
 */
package com.pelbevel.retailedge.api.model

data class PostGoogleSsoResponse(
    val isValid: Boolean,
    val accessToken: String,
    val ssoUserId: String,
    val eMail: String,
)
