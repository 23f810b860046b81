package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * Unread count the server reports after marking a chat read.
 */
@Serializable
data class MarkReadResponse(val unread: Int)
