package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * Only id is required; names and avatar default to empty strings, sounds to enabled.
 */
@Serializable
data class User(
    val id: String,
    val username: String = "",
    val displayName: String = "",
    val avatarUrl: String = "",
    val soundsEnabled: Boolean = true,
)
