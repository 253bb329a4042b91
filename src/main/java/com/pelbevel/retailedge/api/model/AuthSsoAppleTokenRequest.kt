/*
 * Request body carrying the authorization code for the Apple token exchange.
 */
package com.pelbevel.retailedge.api.model

data class AuthSsoAppleTokenRequest(
    val authorizationCode: String
)
