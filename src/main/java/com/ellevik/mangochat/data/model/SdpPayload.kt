/*
 * Serializable pairing of a session description's type label with its raw SDP text.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SdpPayload(val type: String, val sdp: String)
