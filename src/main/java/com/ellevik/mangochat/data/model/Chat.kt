/*
 * Describes one chat as a serializable value for encoding and decoding.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * Only id and type lack defaults, so input missing either one fails to decode.
 */
@Serializable
data class Chat(
    val id: String,
    val type: String,
    val name: String = "",
    val avatarUrl: String = "",
    val createdAt: String = "",
    val members: List<User> = emptyList(),
    val lastMessage: Message? = null,
    val unreadCount: Int = 0,
)
