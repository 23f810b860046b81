package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * Serialized as a JSON object whose only key is "soundsEnabled", the same key as in [User].
 */
@Serializable
data class UpdateSoundsRequest(val soundsEnabled: Boolean)
