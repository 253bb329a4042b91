/*
 * Wraps a set of tag strings, so the same tag can appear only once.
 */
package com.pelbevel.retailedge.api.model

data class PushNotificationTagsResponse(
    val tags: Set<String>,
)
