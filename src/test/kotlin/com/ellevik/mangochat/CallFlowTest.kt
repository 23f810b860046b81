package com.ellevik.mangochat

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ellevik.mangochat.call.CallState
import com.ellevik.mangochat.data.model.AuthResponse
import com.ellevik.mangochat.data.model.CandidatePayload
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.CreateChatRequest
import com.ellevik.mangochat.data.model.RegisterRequest
import com.ellevik.mangochat.data.model.SdpPayload
import com.ellevik.mangochat.data.model.WsMessage
import com.ellevik.mangochat.stubserver.StubServer
import io.ktor.util.generateNonce
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.time.Duration
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** An outgoing audio call through the app's CallManager and the org.webrtc stand-in; the test plays the peer. */
@RunWith(AndroidJUnit4::class)
class CallFlowTest {
    companion object {
        private val server = StubServer()

        @BeforeClass @JvmStatic fun startServer() {
            server.start()
            System.setProperty("mangochat.baseUrl", server.baseUrl)
        }

        @AfterClass @JvmStatic fun stopServer() {
            server.stop()
            System.clearProperty("mangochat.baseUrl")
        }
    }

    /** Logs out, so that this test's app, and any earlier one sharing the session store, closes its socket. */
    @After fun logOut() = runBlocking { ApplicationProvider.getApplicationContext<MangoChatApp>().container.sessionManager.clear() }

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val http = HttpClient.newHttpClient()

    private fun post(path: String, body: String, token: String? = null): String {
        val req = HttpRequest.newBuilder(URI.create(server.baseUrl + path))
            .header("Content-Type", "application/json")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        val res = http.send(req, HttpResponse.BodyHandlers.ofString())
        assertEquals(res.body(), 200, res.statusCode())
        return res.body()
    }

    private fun register(name: String): AuthResponse = json.decodeFromString(
        AuthResponse.serializer(),
        post("/api/auth/register", json.encodeToString(RegisterRequest.serializer(), RegisterRequest(name, "$name@test", "secret", name))),
    )

    /**
     * Runs the paused main looper, where CallManager works, until [ok] holds (at most 10 s). idleFor moves the
     * looper's clock along, so delays on the main dispatcher (WsClient.send's wait for a connection) can end.
     */
    private fun waitUntil(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (ok()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The peer's side: a WebSocket on the stub server that keeps every call.* frame it gets. */
    private inner class Peer(token: String) : WebSocket.Listener {
        private val frames = LinkedBlockingQueue<WsMessage>()
        private val inbox = mutableListOf<WsMessage>()
        private val partial = StringBuilder()
        val ws: WebSocket = http.newWebSocketBuilder()
            .buildAsync(URI.create(server.baseUrl.replace("http://", "ws://") + "/api/ws?token=$token"), this).get(10, TimeUnit.SECONDS)

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            partial.append(data)
            if (last) {
                frames.add(json.decodeFromString(WsMessage.serializer(), partial.toString()))
                partial.setLength(0)
            }
            webSocket.request(1)
            return null
        }

        fun send(m: WsMessage) { ws.sendText(json.encodeToString(WsMessage.serializer(), m), true).get(10, TimeUnit.SECONDS) }

        /** The first unread frame of [type], waiting for it while the main looper runs. */
        fun receive(type: String): WsMessage {
            var found: WsMessage? = null
            waitUntil(type) {
                frames.drainTo(inbox)
                found = inbox.firstOrNull { it.type == type }?.also { inbox.remove(it) }
                found != null
            }
            return found!!
        }
    }

    @Test
    fun outgoingAudioCallRunsThroughTheWebRtcStandIn() {
        // The stand-in, not the real SDK unpacked into target/classes, is the org.webrtc that gets loaded.
        val where = org.webrtc.PeerConnection::class.java.classLoader!!.getResource("org/webrtc/PeerConnection.class").toString()
        assertTrue(where, where.contains("/test-classes/"))

        val app = ApplicationProvider.getApplicationContext<MangoChatApp>()
        val me = register("caller")
        val peerAuth = register("peer")
        // Ktor's first WebSocket nonce blocks its Dispatchers.Default thread until a generator on the same pool
        // runs. With 2 CPUs and two sockets opening at once (the app of an earlier test shares this session
        // store and reconnects too), both CPU slots wait and the generator never runs; starting it here avoids that.
        generateNonce()
        runBlocking { app.container.sessionManager.save(me.token, me.user) }
        val peer = Peer(peerAuth.token)
        val chat = json.decodeFromString(
            Chat.serializer(),
            post("/api/chats", json.encodeToString(CreateChatRequest.serializer(), CreateChatRequest("private", userId = peerAuth.user.id)), me.token),
        )
        waitUntil("the app's WebSocket") { server.socketCount(me.user.id) >= 1 && server.socketCount(peerAuth.user.id) == 1 }

        val calls = app.container.callManager
        calls.startCall(chat.id, "audio", "Peer")
        val invite = peer.receive("call.invite")
        assertEquals(chat.id, invite.chatId)
        assertEquals("audio", invite.callType)
        val callId = invite.callId!!
        assertEquals(CallState.Outgoing(chat.id, callId, "audio", "Peer"), calls.state.value)

        peer.send(WsMessage(type = "call.accept", chatId = chat.id, callId = callId))
        waitUntil("Active") { calls.state.value is CallState.Active }
        val offer = peer.receive("call.offer")
        assertEquals(callId, offer.callId)
        assertEquals("offer", offer.sdp!!.type)
        assertTrue(offer.sdp!!.sdp, offer.sdp!!.sdp.contains("m=audio"))

        peer.send(WsMessage(type = "call.answer", chatId = chat.id, callId = callId, sdp = SdpPayload("answer", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 0\r\na=mid:0\r\n")))
        peer.send(WsMessage(type = "call.ice", chatId = chat.id, callId = callId, candidate = CandidatePayload("candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host", "0", 0)))
        val ice = peer.receive("call.ice")
        assertEquals(callId, ice.callId)
        assertTrue(ice.candidate!!.candidate, ice.candidate!!.candidate.endsWith("typ host"))
        assertEquals(CallState.Active(chat.id, callId, "audio", "Peer"), calls.state.value)

        peer.send(WsMessage(type = "call.end", chatId = chat.id, callId = callId))
        waitUntil("Idle") { calls.state.value == CallState.Idle }
        peer.ws.abort()
    }
}
