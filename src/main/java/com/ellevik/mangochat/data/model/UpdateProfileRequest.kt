/*
 * Serializable profile update body; both display name and avatar URL may be null.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val displayName: String?,
    val avatarUrl: String?,
)
