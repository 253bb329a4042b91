/*
 * Request body carrying the access token for Google sign-on.
 */
package com.pelbevel.retailedge.api.model

data class PostGoogleSsoRequest(
    val accessToken: String
)
