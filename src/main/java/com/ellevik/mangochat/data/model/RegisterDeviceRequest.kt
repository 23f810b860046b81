/*
 * Serializable request body that carries one device token string for registration.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceRequest(val token: String)
