/*
 * Login request body holding email and password, encoded as JSON.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
