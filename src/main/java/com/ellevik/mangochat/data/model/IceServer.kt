package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * One STUN/TURN server; a missing urls key decodes to no addresses, which CallManager skips.
 */
@Serializable
data class IceServer(
    val urls: List<String> = emptyList(),
    val username: String? = null,
    val credential: String? = null,
)
