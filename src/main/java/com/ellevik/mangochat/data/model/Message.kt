/*
 * Holds one chat message with its text, optional image or file attachment, forwarding origin and
 * read counts.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id, chatId and senderId; any other missing property takes its empty, zero
 * or null default.
 */
@Serializable
data class Message(
    val id: String,
    val chatId: String,
    val senderId: String,
    val sender: User? = null,
    val text: String = "",
    val imageUrl: String = "",
    val fileName: String = "",
    val fileSize: Long = 0,
    val fileUrl: String = "",
    val forwardedFromId: String = "",
    val forwardedFromName: String = "",
    val createdAt: String = "",
    val status: String = "",
    val readByCount: Int = 0,
    val deliveredByCount: Int = 0
)
