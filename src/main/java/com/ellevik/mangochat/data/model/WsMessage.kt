/*
 * Serializable message shape in which only type is required; every other field defaults to null,
 * so one class can carry text, file, typing, read-state, error and call-signaling payloads.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded JSON fall back to null, and null defaults are left out when encoding
 * unless the Json instance enables encodeDefaults.
 */
@Serializable
data class WsMessage(
    val type: String,
    val clientId: String? = null,
    val chatId: String? = null,
    val text: String? = null,
    val imageUrl: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val fileUrl: String? = null,
    val typing: Boolean? = null,
    val userId: String? = null,
    val displayName: String? = null,
    val lastReadAt: String? = null,
    val message: Message? = null,
    val unreadCount: Int? = null,
    val error: String? = null,
    // Call signaling fields
    val callId: String? = null,
    val callType: String? = null,
    val callerId: String? = null,
    val callerName: String? = null,
    val sdp: SdpPayload? = null,
    val candidate: CandidatePayload? = null
)
