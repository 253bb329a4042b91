/*
 * Wraps a single validity value, held as a String rather than a Boolean.
 */
package com.pelbevel.retailedge.api.model

data class SsoLinkResponse (
    val valid: String
    )
