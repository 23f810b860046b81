/*
 * Keeps a WebSocket to the server open in an endless reconnect loop and publishes each decoded
 * text message on a shared flow. run() owns the connection and puts the live session in a volatile
 * field; send() reads that field, so messages only go out while run() is connected.
 */
package com.ellevik.mangochat.data.remote

import android.util.Log
import com.ellevik.mangochat.data.model.WsMessage
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.Json

class WsClient(private val client: HttpClient) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * With no replay and no subscribers, emitted messages are discarded; emit suspends only once
     * 128 are buffered for a slow collector.
     */
    private val _events = MutableSharedFlow<WsMessage>(extraBufferCapacity = 128)
    val events: SharedFlow<WsMessage> = _events

    @Volatile
    private var session: DefaultClientWebSocketSession? = null

    suspend fun run(token: String) {
        val wsUrl = ApiConfig.baseUrl.replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://") + "/api/ws?token=$token"
        while (true) {
            try {
                client.webSocket(wsUrl) {
                    session = this
                    Log.d("MangoChat", "ws connected")
                    for (frame in incoming) {
                        if (frame is Frame.Text) {
                            val text = frame.data.decodeToString()
                            // Undecodable text is skipped without logging.
                            runCatching { json.decodeFromString(WsMessage.serializer(), text) }
                                .onSuccess { _events.emit(it) }
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrowing lets cancellation end the loop instead of reconnecting.
                throw e
            } catch (e: Exception) {
                Log.w("MangoChat", "ws disconnected: ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                session = null
            }
            // The 3 s pause also follows a normal close.
            delay(3000)
        }
    }

    suspend fun send(message: WsMessage, waitForConnection: Boolean = false) {
        var s = session
        if (s == null && waitForConnection) {
            // Poll the session 50 times, sleeping 200 ms whenever it is still missing
            repeat(50) {
                s = session
                if (s == null) {
                    delay(200)
                }
            }
        }
        if (s != null) {
            s.send(Frame.Text(json.encodeToString(WsMessage.serializer(), message)))
        } else {
            Log.w("MangoChat", "ws send dropped (no connection): ${message.type}")
        }
    }
}
