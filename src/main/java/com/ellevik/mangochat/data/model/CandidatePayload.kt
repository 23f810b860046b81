/*
 * Serializable candidate string; a missing sdpMid decodes to null and sdpMLineIndex to zero.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CandidatePayload(
    val candidate: String,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int = 0,
)
