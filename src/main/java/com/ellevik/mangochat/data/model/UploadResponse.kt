package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * Server URL of the stored upload.
 */
@Serializable
data class UploadResponse(val url: String)
