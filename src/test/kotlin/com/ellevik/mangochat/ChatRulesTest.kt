package com.ellevik.mangochat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.request.ImageRequest
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.CreateChatRequest
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.SendMessageRequest
import com.ellevik.mangochat.ui.screens.chat.messageText
import io.ktor.client.request.setBody
import com.sun.net.httpserver.HttpServer
import io.ktor.http.HttpMethod
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under the chat screen: code spans in message text, the message cache, read marks and images' token. */
@RunWith(AndroidJUnit4::class)
class ChatRulesTest {
    private val app = ApplicationProvider.getApplicationContext<MangoChatApp>()
    private val repo get() = app.container.chatRepository

    @After fun signOut() = stop(app)

    @Test
    fun messageTextTurnsBacktickPairsIntoCodeAndKeepsAnUnclosedOne() {
        val s = messageText("run `ls -a` or `rm", Color.Gray)
        assertEquals("run ls -a or `rm", s.text)
        val code = s.spanStyles.single()
        assertEquals("ls -a", s.text.substring(code.start, code.end))
        assertEquals(FontFamily.Monospace, code.item.fontFamily)
        assertEquals(Color.Gray, code.item.background)
    }

    @Test
    fun messagesAreServedFromRoomUnlessRefreshedOrPagedBack() = runBlocking {
        val me = signIn(app)
        val chat = Peer("anna").call<Chat>(HttpMethod.Post, "/api/chats") { setBody(CreateChatRequest("private", userId = me.user.id)) }
        me.call<Message>(HttpMethod.Post, "/api/chats/${chat.id}/messages") { setBody(SendMessageRequest("с сервера")) }
        repo.saveMessage(Message("cached-${chat.id}", chat.id, me.user.id, text = "из кэша", createdAt = "2020-01-01T00:00:00Z"))
        assertEquals(listOf("из кэша"), repo.getMessages(chat.id).map { it.text })
        assertEquals(listOf("с сервера"), repo.getMessages(chat.id, refresh = true).map { it.text })
        assertEquals(listOf("из кэша", "с сервера"), repo.getMessages(chat.id).map { it.text })
        val newest = me.call<Message>(HttpMethod.Post, "/api/chats/${chat.id}/messages") { setBody(SendMessageRequest("новое")) }
        assertEquals(listOf("с сервера"), repo.getMessages(chat.id, before = newest.id).map { it.text })
    }

    @Test
    fun imagesCarryTheSessionTokenOnlyToTheApi() {
        val seen = mutableListOf<String?>()
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { synchronized(seen) { seen += it.requestHeaders.getFirst("Authorization") }; it.sendResponseHeaders(404, -1); it.close() }
            start()
        }
        val me = signIn(app)
        waitUntil { app.container.sessionManager.currentToken == me.auth.token }
        val host = "http://127.0.0.1:${other.address.port}"
        val api = System.getProperty("mangochat.baseUrl")
        fun load(path: String, count: Int) {
            Coil.imageLoader(app).enqueue(ImageRequest.Builder(app).data(host + path).build())
            waitUntil { synchronized(seen) { seen.size == count } }
        }
        try {
            load("/other.png", 1)
            System.setProperty("mangochat.baseUrl", host)
            load("/api.png", 2)
        } finally {
            System.setProperty("mangochat.baseUrl", api)
            other.stop(0)
        }
        assertEquals(listOf(null, "Bearer ${me.auth.token}"), seen)
    }

    @Test
    fun refreshStatusesMarksOwnMessagesUpToTheTimeAndAllOfThemOnAnUnparsableOne() = runBlocking {
        val chat = UUID.randomUUID().toString()
        listOf("me" to "10", "me" to "12", "anna" to "09").forEachIndexed { i, (sender, hour) ->
            repo.saveMessage(Message("$chat-$i", chat, sender, createdAt = "2026-01-01T$hour:00:00Z", status = "sent"))
        }
        suspend fun statuses() = repo.getMessages(chat).associate { it.id.last() to it.status }
        repo.refreshStatuses(chat, "me", "2026-01-01T11:00:00Z")
        assertEquals(mapOf('0' to "read", '1' to "sent", '2' to "sent"), statuses())
        repo.refreshStatuses(chat, "me", "вчера")
        assertEquals(mapOf('0' to "read", '1' to "read", '2' to "sent"), statuses())
    }
}
