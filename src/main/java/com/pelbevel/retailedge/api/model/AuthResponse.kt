/*
 * Login result: validity flag, optional user data and participant id, errors.
 */
package com.pelbevel.retailedge.api.model

data class AuthResponse(
    val userData: UserData?,
    val isValid: Boolean,
    val clientParticipantUID: String?,
    val errors: Array<String>
)
