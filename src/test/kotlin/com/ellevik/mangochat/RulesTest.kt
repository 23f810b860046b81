/*
 * Checks rules that need no screen: the chat title chosen by titleFor, NotificationSettings' time
 * window, and the stub server's unread counts, read marks and reuse of private chats. Tests run
 * under AndroidJUnit4 with the application context. The server is started once per class, and each
 * test ends by clearing the shared session and cancelling the container scope.
 */
package com.ellevik.mangochat

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.CreateChatRequest
import com.ellevik.mangochat.data.model.MarkReadResponse
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.data.model.WsMessage
import com.ellevik.mangochat.data.prefs.NotificationPrefs
import com.ellevik.mangochat.data.prefs.NotificationSettings
import com.ellevik.mangochat.ui.util.titleFor
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    companion object {
        /**
         * Reading TestServer.server runs the object's initializer, which starts the server and
         * sets mangochat.baseUrl before any test runs.
         */
        @JvmStatic @BeforeClass
        fun startServer() { TestServer.server }
    }

    @After
    fun stopApp() = stop(ApplicationProvider.getApplicationContext())

    @Test
    fun titleForNamesTheOtherMemberOrTheGroup() {
        val me = User("1", "me", "Я")
        val anna = User("2", "anna", "Анна")
        assertEquals("Анна", Chat("c", "private", members = listOf(me, anna)).titleFor("1"))
        // With a blank display name, the other member's username is used.
        assertEquals("anna", Chat("c", "private", members = listOf(me, anna.copy(displayName = ""))).titleFor("1"))
        assertEquals("Избранное", Chat("c", "self", name = "Избранное", members = listOf(me)).titleFor("1"))
        assertEquals("Команда", Chat("c", "group", name = "Команда", members = listOf(me, anna)).titleFor("1"))
        // A group without a name falls back to the other member's display name.
        assertEquals("Анна", Chat("c", "group", members = listOf(me, anna)).titleFor("1"))
    }

    @Test
    fun scheduleAllowsOnlyInsideItsWindowIncludingOneThatWrapsMidnight() {
        val settings = NotificationSettings(ApplicationProvider.getApplicationContext())
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        fun allowed(start: Int, end: Int, enabled: Boolean = true): Boolean {
            // Adding 1440 before the modulo keeps the minutes in 0..1439, so now - 1 at 00:00
            // becomes 1439 instead of -1.
            settings.updateSnapshot(NotificationPrefs(enabled, (start + 1440) % 1440, (end + 1440) % 1440))
            return settings.shouldNotify()
        }
        // When the schedule is disabled, notifications are allowed whatever the window.
        assertTrue(allowed(now + 1, now, enabled = false))
        // This window wraps from a minute ahead all the way round to now, yet now is refused,
        // which shows the end minute is excluded.
        assertFalse(allowed(now + 1, now))
        // This window covers every minute except the one before now, so now is allowed.
        assertTrue(allowed(now, now - 1))
        // When start equals end, the window is empty and nothing is allowed.
        assertFalse(allowed(now, now))
    }

    @Test
    fun serverCountsUnreadPerMemberAndSendsReadMarks() {
        val ann = Peer("ann").connect()
        val bob = Peer("bob").connect()
        val chat = ann.call<Chat>(HttpMethod.Post, "/api/chats") { setBody(CreateChatRequest("private", userId = bob.user.id)) }
        ann.send(WsMessage("message.send", chatId = chat.id, text = "раз"))
        ann.send(WsMessage("message.send", chatId = chat.id, text = "два"))
        // Each frame carries the recipient's own count, so bob sees 1 and then 2, while the
        // sender's echo shows 0.
        assertEquals(1, bob.expect("message.new").unreadCount)
        assertEquals(2, bob.expect("message.new").unreadCount)
        assertEquals(0, ann.expect("message.new").unreadCount)
        assertEquals(2, bob.call<List<Chat>>(HttpMethod.Get, "/api/chats").single { it.id == chat.id }.unreadCount)

        // Marking the chat read returns 0 and sends ann a message.read frame carrying bob's user
        // ID.
        assertEquals(0, bob.call<MarkReadResponse>(HttpMethod.Post, "/api/chats/${chat.id}/read").unread)
        val mark = ann.expect("message.read")
        assertEquals(bob.user.id, mark.userId)
        val history = ann.call<List<Message>>(HttpMethod.Get, "/api/chats/${chat.id}/messages")
        // After the read mark, every message should have status "read" and be created no later
        // than lastReadAt.
        assertTrue(history.all { it.status == "read" && it.createdAt <= mark.lastReadAt!! })
        assertEquals(0, bob.call<List<Chat>>(HttpMethod.Get, "/api/chats").single { it.id == chat.id }.unreadCount)
    }

    @Test
    fun serverReusesThePrivateChatOfAPairButNotAGroup() {
        val ann = Peer("ann")
        val bob = Peer("bob")
        fun create(by: Peer, req: CreateChatRequest) = by.call<Chat>(HttpMethod.Post, "/api/chats") { setBody(req) }
        val first = create(ann, CreateChatRequest("private", userId = bob.user.id))
        // The same pair gets the same private chat, whichever member creates it.
        assertEquals(first.id, create(ann, CreateChatRequest("private", userId = bob.user.id)).id)
        assertEquals(first.id, create(bob, CreateChatRequest("private", userId = ann.user.id)).id)
        val group = create(ann, CreateChatRequest("group", name = "Двое", memberIds = listOf(bob.user.id)))
        // A group is never reused, and its members include the creator as well as everyone in
        // memberIds.
        assertNotEquals(first.id, group.id)
        assertEquals(setOf(ann.user.id, bob.user.id), group.members.map { it.id }.toSet())
    }
}
