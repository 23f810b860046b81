package com.ellevik.mangochat.data.remote

import kotlinx.serialization.Serializable

/**
 * Описание публикуемой версии Android-клиента, как её отдаёт сервер.
 */
@Serializable
data class AndroidUpdateInfo(
    val versionName: String,
    val versionCode: Long,
    val url: String,
    val sha256: String,
    val size: Long = 0,
    val notes: String = ""
)
