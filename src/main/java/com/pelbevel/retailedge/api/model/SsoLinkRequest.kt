/*
 * Bundles the fields for an SSO link call; only uid may be null.
 */
package com.pelbevel.retailedge.api.model

data class SsoLinkRequest(
    val type: String,
    val accessToken: String,
    val ssoUserId: String,
    val email: String,
    val uid: String?,
)
