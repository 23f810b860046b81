/*
 * Backs one chat screen. init loads the chat, its latest messages and a read mark through the
 * repository, then starts a single socket collector. That collector folds events for this chat
 * into the message list and the typing map. Outgoing text, images, files and typing flags are sent
 * over the socket, and uploads first go through the repository to get a URL. init must run first,
 * because every sender except forwardMessages returns early while chatId is null.
 */
package com.ellevik.mangochat.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ellevik.mangochat.MangoChatApp
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.WsMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws if the application object is not a MangoChatApp.
     */
    private val container = (app as MangoChatApp).container
    private val repo = container.chatRepository
    private val ws = container.wsClient

    /**
     * Stays null until init, so sending text, images, files or typing flags before then does
     * nothing.
     */
    private var chatId: String? = null
    private var wsJob: Job? = null

    private val _chat = MutableStateFlow<Chat?>(null)
    val chat: StateFlow<Chat?> = _chat.asStateFlow()

    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    /**
     * Maps user id to display name for everyone currently typing in this chat.
     */
    private val _typingUsers = MutableStateFlow<Map<String, String>>(emptyMap())
    val typingUsers: StateFlow<Map<String, String>> = _typingUsers.asStateFlow()

    private var currentUserId: String = ""

    fun init(chatId: String, currentUserId: String) {
        // Calling again with the same chat and user does nothing, so no second load or collector
        // is started; a different pair reloads and replaces the collector.
        if (this.chatId == chatId && this.currentUserId == currentUserId) return
        this.chatId = chatId
        this.currentUserId = currentUserId
        viewModelScope.launch {
            // Each step is wrapped on its own, so a failed chat fetch still lets messages load and
            // the read mark go out.
            runCatching { repo.getChat(chatId) }.onSuccess { _chat.value = it }
            runCatching { repo.getMessages(chatId = chatId, limit = 50, refresh = true) }
                .onSuccess { _messages.value = it }
            runCatching { repo.markChatRead(chatId) }
        }
        observeWs(chatId)
    }

    private fun observeWs(chatId: String) {
        // Cancels the previous collector so events are only ever filtered against one chat id.
        wsJob?.cancel()
        wsJob = viewModelScope.launch {
            ws.events.collect { evt ->
                when (evt.type) {
                    "message.new" -> {
                        val msg = evt.message ?: return@collect
                        if (msg.chatId != chatId) return@collect
                        // Checked before the update; it decides between replacing and appending,
                        // and whether a read mark is sent.
                        val exists = _messages.value.any { it.id == msg.id }
                        _messages.update { current ->
                            if (exists) current.map { if (it.id == msg.id) msg else it }
                            else current + msg
                        }
                        repo.saveMessage(msg)
                        // Only new messages from other users trigger a read mark; echoes of our
                        // own sends and edits of known ids do not.
                        if (msg.senderId != currentUserId && !exists) {
                            runCatching { repo.markChatRead(chatId) }
                        }
                    }
                    "message.read" -> {
                        if (evt.chatId != chatId) return@collect
                        val readAt = evt.lastReadAt ?: return@collect
                        if (readAt.isBlank()) return@collect
                        _messages.update { current ->
                            current.map { m ->
                                if (m.senderId == currentUserId && m.status != "read" && m.createdAt <= readAt) {
                                    m.copy(status = "read")
                                } else m
                            }
                        }
                        repo.refreshStatuses(chatId, currentUserId, readAt)
                    }
                    "typing" -> {
                        if (evt.chatId != chatId) return@collect
                        val uid = evt.userId
                        val name = evt.displayName ?: "Кто-то"
                        // A null user id leaves the map unchanged; typing true adds or renames the
                        // user, and false or null removes them.
                        _typingUsers.update { current ->
                            if (uid == null) current
                            else if (evt.typing == true) current + (uid to name) else current - uid
                        }
                    }
                }
            }
        }
    }

    fun sendText(text: String) {
        val id = chatId ?: return
        val trimmed = text.trim()
        // Whitespace-only input is dropped, and the trimmed text is what gets sent.
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            ws.send(WsMessage(type = "message.send", chatId = id, text = trimmed))
        }
    }

    fun forwardMessages(messages: List<Message>, targetChatId: String) {
        if (messages.isEmpty()) return
        viewModelScope.launch {
            // Forwards run one after another in a single coroutine, so an exception stops the
            // remaining ones.
            messages.forEach { repo.sendForward(targetChatId, it) }
        }
    }

    fun uploadAndSend(bytes: ByteArray) {
        val id = chatId ?: return
        viewModelScope.launch {
            val url =
                runCatching { repo.uploadImage(bytes, "photo.jpg", id) }.getOrNull() ?: return@launch
            sendImage(url)
        }
    }

    private fun sendImage(url: String) {
        // Reads chatId again when sending, rather than using the id captured by the upload.
        val id = chatId ?: return
        viewModelScope.launch {
            ws.send(
                WsMessage(type = "message.send", chatId = id, imageUrl = url)
            )
        }
    }

    fun uploadAndSendFile(bytes: ByteArray, fileName: String) {
        val id = chatId ?: return
        viewModelScope.launch {
            val url =
                runCatching { repo.uploadFile(bytes, fileName, id) }.getOrNull() ?: return@launch
            ws.send(
                WsMessage(
                    type = "message.send",
                    chatId = id,
                    fileName = fileName,
                    fileSize = bytes.size.toLong(),
                    fileUrl = url
                )
            )
        }
    }

    /**
     * Any failure yields null, so callers must handle a missing download.
     */
    suspend fun downloadFile(url: String): ByteArray? =
        runCatching { repo.downloadFile(url) }.getOrNull()

    fun sendTyping(typing: Boolean) {
        val id = chatId ?: return
        viewModelScope.launch {
            ws.send(
                WsMessage(
                    type = "typing",
                    chatId = id,
                    typing = typing
                )
            )
        }
    }

    override fun onCleared() {
        // Stops the socket collector when the ViewModel is destroyed.
        wsJob?.cancel()
        super.onCleared()
    }
}
