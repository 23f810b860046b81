/*
 * Serializable body for sending a message; the image, file and forwarding fields default to empty
 * or zero when not set.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val text: String,
    val imageUrl: String = "",
    val fileName: String = "",
    val fileSize: Long = 0,
    val fileUrl: String = "",
    val forwardedFromId: String = "",
    val forwardedFromName: String = "",
)
