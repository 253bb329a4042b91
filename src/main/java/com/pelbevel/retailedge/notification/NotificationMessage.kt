/*
 * Pairs a text with an image string; it has no behaviour.
 */
package com.pelbevel.retailedge.notification

data class NotificationMessage(
    val text: String,
    val image: String
)
