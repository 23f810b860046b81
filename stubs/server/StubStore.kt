// Stand-in for the MangoChat chat server, used by tests and local runs: its in-memory state and rules.
package com.ellevik.mangochat.stubserver

import com.ellevik.mangochat.data.model.AuthResponse
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.CreateChatRequest
import com.ellevik.mangochat.data.model.LoginRequest
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.RegisterRequest
import com.ellevik.mangochat.data.model.SendMessageRequest
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.data.model.WsMessage
import io.ktor.http.HttpStatusCode
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

class ApiError(val status: HttpStatusCode, message: String) : Exception(message)

/** A message to hand to every open socket of a user. */
typealias Delivery = Pair<String, WsMessage>

private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
private val CALL_TYPES = setOf("call.invite", "call.accept", "call.offer", "call.answer", "call.ice", "call.reject", "call.end", "call.busy")

class StubStore {
    private class Account(var user: User, val email: String, val password: String)
    private class ChatRec(val id: String, val type: String, val name: String, val members: List<String>, val createdAt: String) {
        val messages = ArrayList<Message>()
        val lastRead = HashMap<String, String>()
    }

    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val chats = LinkedHashMap<String, ChatRec>()
    private val selfChats = HashMap<String, String>()
    private val devices = HashMap<String, MutableSet<String>>()
    private var lastMs = 0L

    /** ISO-8601 instant with fixed millisecond width, strictly increasing, so strings sort like times. */
    @Synchronized fun now(): String {
        lastMs = maxOf(System.currentTimeMillis(), lastMs + 1)
        return STAMP.format(Instant.ofEpochMilli(lastMs))
    }

    private fun newId() = UUID.randomUUID().toString()
    private fun bad(msg: String): Nothing = throw ApiError(HttpStatusCode.BadRequest, msg)

    @Synchronized fun userOf(token: String?): String? = token?.let { tokens[it] }
    @Synchronized fun user(id: String): User = accounts[id]?.user ?: throw ApiError(HttpStatusCode.NotFound, "no such user")
    @Synchronized fun userByUsername(username: String): User? = accounts.values.firstOrNull { it.user.username == username }?.user
    @Synchronized fun deviceTokens(userId: String): Set<String> = devices[userId]?.toSet() ?: emptySet()
    @Synchronized fun messages(chatId: String): List<Message> = chats[chatId]?.let { c -> c.messages.map { view(c, it) } } ?: emptyList()

    @Synchronized fun register(r: RegisterRequest): AuthResponse {
        val username = r.username.trim(); val email = r.email.trim()
        if (username.isEmpty() || email.isEmpty() || r.password.isEmpty()) bad("username, email and password are required")
        if (accounts.values.any { it.email.equals(email, true) }) throw ApiError(HttpStatusCode.Conflict, "email already taken")
        if (accounts.values.any { it.user.username.equals(username, true) }) throw ApiError(HttpStatusCode.Conflict, "username already taken")
        val u = User(id = newId(), username = username, displayName = r.displayName.trim().ifEmpty { username }, avatarUrl = "", soundsEnabled = true)
        accounts[u.id] = Account(u, email, r.password)
        return session(u)
    }

    @Synchronized fun login(r: LoginRequest): AuthResponse {
        if (r.email.isBlank() || r.password.isEmpty()) bad("email and password are required")
        val a = accounts.values.firstOrNull { it.email.equals(r.email.trim(), true) }
        if (a == null || a.password != r.password) throw ApiError(HttpStatusCode.Unauthorized, "wrong email or password")
        return session(a.user)
    }

    private fun session(u: User): AuthResponse = AuthResponse(newId().replace("-", "") + newId().replace("-", ""), u).also { tokens[it.token] = u.id }

    @Synchronized fun updateMe(me: String, displayName: String?, avatarUrl: String?, soundsEnabled: Boolean?): User {
        val a = accounts.getValue(me)
        var u = a.user
        if (displayName != null) u = u.copy(displayName = displayName)
        if (avatarUrl != null) u = u.copy(avatarUrl = avatarUrl)
        if (soundsEnabled != null) u = u.copy(soundsEnabled = soundsEnabled)
        a.user = u
        return u
    }

    @Synchronized fun search(me: String, q: String): List<User> {
        val s = q.trim()
        if (s.isEmpty()) return emptyList()
        return accounts.values.filter { a ->
            a.user.id != me && listOf(a.user.username, a.user.displayName, a.email).any { it.contains(s, ignoreCase = true) }
        }.map { it.user }
    }

    @Synchronized fun registerDevice(me: String, token: String) {
        if (token.isBlank()) bad("token is required")
        devices.getOrPut(me) { LinkedHashSet() }.add(token)
    }

    private fun chatFor(me: String, id: String): ChatRec {
        val c = chats[id] ?: throw ApiError(HttpStatusCode.NotFound, "no such chat")
        if (me !in c.members) throw ApiError(HttpStatusCode.Forbidden, "not a member of this chat")
        return c
    }

    private fun unread(c: ChatRec, uid: String): Int {
        val since = c.lastRead[uid]
        return c.messages.count { it.senderId != uid && (since == null || it.createdAt > since) }
    }

    private fun view(c: ChatRec, m: Message): Message {
        val others = c.members.filter { it != m.senderId }
        val readers = others.count { uid -> c.lastRead[uid]?.let { it >= m.createdAt } == true }
        return m.copy(sender = accounts[m.senderId]?.user, status = if (readers == others.size) "read" else "sent", readByCount = readers)
    }

    private fun view(c: ChatRec, me: String): Chat = Chat(
        id = c.id, type = c.type, name = c.name, createdAt = c.createdAt,
        members = c.members.mapNotNull { accounts[it]?.user },
        lastMessage = c.messages.lastOrNull()?.let { view(c, it) }, unreadCount = unread(c, me),
    )

    private fun newChat(type: String, name: String, members: List<String>): ChatRec =
        ChatRec(newId(), type, name, members, now()).also { chats[it.id] = it }

    @Synchronized fun chats(me: String): List<Chat> = chats.values.filter { me in it.members }
        .sortedByDescending { it.messages.lastOrNull()?.createdAt ?: it.createdAt }.map { view(it, me) }

    @Synchronized fun chat(me: String, id: String): Chat = view(chatFor(me, id), me)

    @Synchronized fun selfChat(me: String): Chat {
        val id = selfChats.getOrPut(me) { newChat("self", "Избранное", listOf(me)).id }
        return view(chats.getValue(id), me)
    }

    @Synchronized fun createChat(me: String, r: CreateChatRequest): Chat = when (r.type) {
        "private" -> {
            val peer = r.userId?.trim().orEmpty()
            if (peer.isEmpty() || peer == me) bad("userId of another user is required")
            if (peer !in accounts) throw ApiError(HttpStatusCode.NotFound, "no such user")
            val c = chats.values.firstOrNull { it.type == "private" && it.members.toSet() == setOf(me, peer) }
                ?: newChat("private", "", listOf(me, peer))
            view(c, me)
        }
        "group" -> {
            val ids = r.memberIds.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }
            ids.firstOrNull { it !in accounts }?.let { bad("no such user: $it") }
            view(newChat("group", r.name?.trim().orEmpty(), (listOf(me) + ids).distinct()), me)
        }
        else -> bad("type must be private or group")
    }

    @Synchronized fun messages(me: String, chatId: String, limit: Int, before: String?): List<Message> {
        val c = chatFor(me, chatId)
        var list: List<Message> = c.messages
        if (!before.isNullOrEmpty()) {
            val i = list.indexOfFirst { it.id == before }
            if (i < 0) bad("no such message: $before")
            list = list.subList(0, i)
        }
        return list.takeLast(limit.coerceAtLeast(0)).map { view(c, it) }
    }

    /** Stores a message from [me]; returns it and a `message.new` for every member with that member's unreadCount. */
    @Synchronized fun send(me: String, chatId: String, r: SendMessageRequest, clientId: String? = null): Pair<Message, List<Delivery>> {
        val c = chatFor(me, chatId)
        if (r.text.isBlank() && r.imageUrl.isBlank() && r.fileUrl.isBlank()) bad("empty message")
        val m = Message(
            id = newId(), chatId = c.id, senderId = me, text = r.text, imageUrl = r.imageUrl,
            fileName = r.fileName, fileSize = r.fileSize, fileUrl = r.fileUrl,
            forwardedFromId = r.forwardedFromId, forwardedFromName = r.forwardedFromName, createdAt = now(),
        )
        c.messages += m
        val v = view(c, m)
        return v to c.members.map { it to WsMessage(type = "message.new", clientId = clientId, chatId = c.id, message = v, unreadCount = unread(c, it)) }
    }

    /** Marks the chat read for [me] now; returns the unread count (0) and `message.read` for the other members. */
    @Synchronized fun markRead(me: String, chatId: String): Pair<Int, List<Delivery>> {
        val c = chatFor(me, chatId)
        val at = now()
        c.lastRead[me] = at
        return unread(c, me) to c.members.filter { it != me }
            .map { it to WsMessage(type = "message.read", chatId = c.id, userId = me, lastReadAt = at) }
    }

    /** Handles one frame from [me]'s socket; returns what to deliver. */
    fun onWs(me: String, m: WsMessage): List<Delivery> = when (m.type) {
        "message.send" -> send(
            me, m.chatId.orEmpty(),
            SendMessageRequest(m.text.orEmpty(), m.imageUrl.orEmpty(), m.fileName.orEmpty(), m.fileSize ?: 0, m.fileUrl.orEmpty()),
            m.clientId,
        ).second
        "typing" -> synchronized(this) {
            val c = chatFor(me, m.chatId.orEmpty())
            val u = accounts.getValue(me).user
            val out = WsMessage(type = "typing", chatId = c.id, typing = m.typing ?: true, userId = me, displayName = u.displayName.ifBlank { u.username })
            c.members.filter { it != me }.map { it to out }
        }
        in CALL_TYPES -> synchronized(this) {
            val c = chatFor(me, m.chatId.orEmpty())
            val u = accounts.getValue(me).user
            val out = if (m.type == "call.invite") {
                m.copy(userId = me, callerId = me, callerName = m.callerName?.ifBlank { null } ?: u.displayName.ifBlank { u.username })
            } else m.copy(userId = me)
            c.members.filter { it != me }.map { it to out }
        }
        else -> emptyList()
    }
}
