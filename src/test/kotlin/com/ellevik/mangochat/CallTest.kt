package com.ellevik.mangochat

import android.app.NotificationManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import com.ellevik.mangochat.call.CallService
import com.ellevik.mangochat.call.CallState
import com.ellevik.mangochat.data.model.CandidatePayload
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.CreateChatRequest
import com.ellevik.mangochat.data.model.SdpPayload
import com.ellevik.mangochat.data.model.WsMessage
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

class CallTest : AppTest() {
    private val calls get() = app.container.callManager
    private lateinit var me: Peer

    /** Signs in and returns a connected peer ("Пётр") and its private chat with the app's user. */
    private fun peerInChat(name: String = "Пётр"): Pair<Peer, Chat> {
        if (!::me.isInitialized) me = signedIn().also { u -> waitUntil { TestServer.server.socketCount(u.user.id) > 0 } }
        val peer = Peer("peer", name).connect()
        return peer to peer.call<Chat>(HttpMethod.Post, "/api/chats") { setBody(CreateChatRequest("private", userId = me.user.id)) }
    }

    private val inbox = mutableListOf<Pair<Peer, WsMessage>>()

    /** The peer's first unread frame of [type], waited for while the main looper (where the app's calls run) runs. */
    private fun Peer.next(type: String): WsMessage {
        val mine = { m: Pair<Peer, WsMessage> -> m.first === this && m.second.type == type }
        waitUntil { generateSequence { frames.tryReceive().getOrNull() }.forEach { inbox += this to it }; inbox.any(mine) }
        return inbox.first(mine).also { inbox.remove(it) }.second
    }

    private fun Peer.say(type: String, chat: Chat, callId: String, sdp: String? = null, callType: String? = null) =
        send(WsMessage(type, chatId = chat.id, callId = callId, callType = callType, sdp = sdp?.let { SdpPayload(type.removePrefix("call."), it) }))

    private fun click(description: String) {
        waitFor(description, byDescription = true)
        rule.onNodeWithContentDescription(description).performClick()
    }

    /** Idle, and the overlay shows none of its buttons. */
    private fun waitForIdle() {
        waitUntil { calls.state.value == CallState.Idle }
        rule.waitForIdle()
        listOf("Завершить", "Ответить", "Отклонить").forEach { rule.onNodeWithContentDescription(it).assertDoesNotExist() }
    }

    /** Places an outgoing call to the peer and has it accepted; returns the call's id. */
    private fun activeOutgoing(peer: Peer, chat: Chat): String {
        calls.startCall(chat.id, "audio", "Пётр")
        val id = peer.next("call.invite").callId!!
        peer.say("call.accept", chat, id)
        waitFor("Соединено")
        return id
    }

    @Test
    fun outgoingAudioCallIsAcceptedConnectsAndIsEndedByThePeer() {
        val (peer, chat) = peerInChat()
        click("Обновить")
        waitFor("Пётр")
        rule.onNodeWithText("Пётр").performClick()
        waitFor("Пётр") // the chat screen's title, once the chat is loaded
        click("Аудиозвонок")
        val invite = peer.next("call.invite")
        assertEquals(listOf(chat.id, "audio", me.user.id, "Я"), listOf(invite.chatId, invite.callType, invite.callerId, invite.callerName))
        waitFor("Звонок…")
        val id = invite.callId!!
        assertEquals(CallState.Outgoing(chat.id, id, "audio", "Пётр"), calls.state.value)

        peer.say("call.accept", chat, id)
        waitFor("Соединено")
        val offer = peer.next("call.offer")
        assertEquals(id, offer.callId)
        assertTrue(offer.sdp!!.sdp, offer.sdp!!.type == "offer" && "m=audio" in offer.sdp!!.sdp)
        peer.say("call.answer", chat, id, sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 0\r\na=mid:0\r\n")
        peer.send(WsMessage("call.ice", chatId = chat.id, callId = id, candidate = CandidatePayload("candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host", "0", 0)))
        assertTrue(peer.next("call.ice").let { it.callId == id && it.candidate!!.candidate.endsWith("typ host") })
        assertEquals(CallState.Active(chat.id, id, "audio", "Пётр"), calls.state.value)

        peer.say("call.end", chat, id)
        waitForIdle()
    }

    @Test
    fun incomingVideoCallRingsIsAcceptedTogglesMicCameraSpeakerAndIsEndedFromTheOverlay() {
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", front)
        val (peer, chat) = peerInChat()
        peer.say("call.invite", chat, "v1", callType = "video")
        waitFor("Видеозвонок")
        assertEquals(CallState.Incoming(chat.id, "v1", "video", "Пётр"), calls.state.value)

        click("Ответить")
        assertEquals("v1", peer.next("call.accept").callId)
        peer.say("call.offer", chat, "v1", sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 0\r\na=mid:0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\n")
        val answer = peer.next("call.answer")
        assertTrue(answer.sdp!!.sdp, answer.callId == "v1" && answer.sdp!!.type == "answer" && "m=video" in answer.sdp!!.sdp)
        waitUntil { calls.remoteVideoTrack.value != null && calls.localVideoTrack.value != null }

        click("Микрофон"); click("Камера"); click("Громкая связь")
        waitUntil { calls.isMuted.value && !calls.isCameraOn.value && calls.isSpeakerOn.value }
        click("Микрофон"); click("Камера")
        waitUntil { !calls.isMuted.value && calls.isCameraOn.value }
        assertTrue(calls.isSpeakerOn.value)

        click("Завершить")
        assertEquals("v1", peer.next("call.end").callId)
        waitForIdle()
        assertFalse(calls.isSpeakerOn.value)
        waitUntil { Thread.getAllStackTraces().keys.none { it.name.startsWith("CaptureThread") } }
    }

    @Test
    fun rejectedIncomingCallTellsThePeer() {
        val (peer, chat) = peerInChat()
        peer.say("call.invite", chat, "r1", callType = "audio")
        waitFor("Голосовой звонок")
        click("Отклонить")
        assertEquals("r1", peer.next("call.reject").callId)
        waitForIdle()
    }

    @Test
    fun aSecondInviteDuringACallGetsBusyAndTheCallStays() {
        val (peer, chat) = peerInChat()
        val id = activeOutgoing(peer, chat)
        val (other, otherChat) = peerInChat("Ольга")
        other.say("call.invite", otherChat, "b1", callType = "video")
        val busy = other.next("call.busy")
        assertEquals(listOf(otherChat.id, "b1"), listOf(busy.chatId, busy.callId))
        assertEquals(CallState.Active(chat.id, id, "audio", "Пётр"), calls.state.value)
        rule.onNodeWithText("Соединено").assertExists()

        click("Завершить")
        assertEquals(id, peer.next("call.end").callId)
        waitForIdle()
    }

    @Test
    fun inTheBackgroundTheCallServiceRunsWithTheOngoingCallNotification() {
        foreground(true)
        val (peer, chat) = peerInChat()
        val id = activeOutgoing(peer, chat)
        assertNull(shadowOf(app).peekNextStartedService())

        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        foreground(false)
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, started.component!!.className)

        val service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals(1000, shadowOf(service).lastForegroundNotificationId)
        assertEquals(listOf("calls", "Пётр", "Идёт звонок", NotificationCompat.CATEGORY_CALL), listOf(n.channelId,
            n.extras.getString(NotificationCompat.EXTRA_TITLE), n.extras.getString(NotificationCompat.EXTRA_TEXT), n.category))
        assertTrue((n.flags and android.app.Notification.FLAG_ONGOING_EVENT) != 0)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1000)
        assertEquals("Идёт звонок", posted.extras.getString(NotificationCompat.EXTRA_TEXT))

        peer.say("call.end", chat, id)
        waitUntil { calls.state.value == CallState.Idle && shadowOf(service).isStoppedBySelf }
        // A start that arrives after the call has ended still goes foreground before the service stops.
        val late = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 2).get()
        assertTrue(shadowOf(late).lastForegroundNotification != null && shadowOf(late).isStoppedBySelf)
    }
}
