/*
 * Serializable list of IceServer entries; an absent field decodes to an empty list.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CallConfig(
    val iceServers: List<IceServer> = emptyList(),
)
