/*
 * Serializable sign-up payload of username, email and password, plus a display name that callers
 * may leave out.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String,
    val displayName: String = "",
)
