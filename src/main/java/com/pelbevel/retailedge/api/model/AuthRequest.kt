/*
 * Login request body pairing user credentials with client and pax identifiers.
 */
package com.pelbevel.retailedge.api.model

internal data class AuthRequest(
    val username: String,
    val password: String,
    val clientUid: String,
    val paxUid:String
)
