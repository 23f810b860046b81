package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * One STUN/TURN server. As in WebRTC, "urls" may come as one string or as an array of strings.
 */
@Serializable
data class IceServer(
    @Serializable(with = UrlsSerializer::class)
    val urls: List<String> = emptyList(),
    val username: String? = null,
    val credential: String? = null,
)

/** Wraps a single string into a one-element list. */
internal object UrlsSerializer : JsonTransformingSerializer<List<String>>(ListSerializer(String.serializer())) {
    override fun transformDeserialize(element: JsonElement): JsonElement =
        if (element is JsonArray) element else JsonArray(listOf(element))
}
