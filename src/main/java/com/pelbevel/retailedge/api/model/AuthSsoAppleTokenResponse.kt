/*
 * Response carrying an optional token from the Apple sign-in exchange.
 */
package com.pelbevel.retailedge.api.model

data class AuthSsoAppleTokenResponse(
    val token: String?
)
