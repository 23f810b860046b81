package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * type is "private" (with userId) or "group" (with name and memberIds); unused fields stay null.
 */
@Serializable
data class CreateChatRequest(
    val type: String,
    val userId: String? = null,
    val name: String? = null,
    val memberIds: List<String>? = null,
)
