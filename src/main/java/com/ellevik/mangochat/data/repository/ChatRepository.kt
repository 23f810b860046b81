package com.ellevik.mangochat.data.repository

import com.ellevik.mangochat.data.local.MessageDao
import com.ellevik.mangochat.data.local.toEntity
import com.ellevik.mangochat.data.local.toModel
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.data.remote.ApiService
import java.time.Instant

class ChatRepository(
    private val api: ApiService,
    private val messageDao: MessageDao,
) {
    suspend fun getChats(): List<Chat> = api.getChats()
    suspend fun createPrivateChat(userId: String): Chat = api.createPrivateChat(userId)
    suspend fun createGroupChat(name: String, memberIds: List<String>): Chat = api.createGroupChat(name, memberIds)
    suspend fun searchUsers(query: String): List<User> = api.searchUsers(query)
    suspend fun getChat(chatId: String): Chat = api.getChat(chatId)
    suspend fun getOrCreateSelfChat(): Chat = api.getOrCreateSelfChat()

    /** Получить сообщения: из кэша, если он не пуст, refresh не запрошен и before не задан,
     *  иначе из сети с сохранением в кэш. */
    suspend fun getMessages(chatId: String, limit: Int = 50, before: String? = null, refresh: Boolean = false): List<Message> {
        // Если есть кэш и это не refresh и не более старая страница — отдаём кэш сразу
        val cached = messageDao.getByChat(chatId)
        // A non-empty cache is returned whole for the newest page; limit applies only to the network
        // request, and an older page (before) always comes from the network.
        if (cached.isNotEmpty() && !refresh && before == null) {
            return cached.map { it.toModel() }
        }
        // Сеть
        val remote = api.getMessages(chatId, limit, before)
        // Fetched messages are stored before returning, so a later call without refresh is served
        // from the cache.
        messageDao.insertAll(remote.map { it.toEntity() })
        return remote
    }

    suspend fun saveMessage(msg: Message) {
        messageDao.insert(msg.toEntity())
    }

    /** Пометить прочитанными сообщения чата до момента lastReadAt */
    suspend fun refreshStatuses(chatId: String, currentUserId: String, lastReadAt: String) {
        // Парсим ISO timestamp в millis. Если кривой — помечаем всё прочитанным.
        val ts = runCatching {
            Instant.parse(lastReadAt).toEpochMilli()
        }.getOrDefault(Long.MAX_VALUE)
        messageDao.markRead(chatId, currentUserId, ts)
    }

    suspend fun clearChatCache(chatId: String) {
        messageDao.clearChat(chatId)
    }

    suspend fun sendMessage(chatId: String, text: String, imageUrl: String = ""): Message =
        api.sendMessage(chatId, text, imageUrl = imageUrl)

    /**
     * Форвард = новое сообщение с теми же данными и id исходного сообщения.
     * Имя автора берётся из forwardedFromName, а если оно пустое — из отправителя.
     */
    suspend fun sendForward(chatId: String, m: Message): Message? =
        runCatching {
            // Any failure yields null instead of an exception, so callers cannot tell why a
            // forward failed.
            api.sendMessage(
                chatId = chatId,
                text = m.text,
                imageUrl = m.imageUrl,
                fileName = m.fileName,
                fileSize = m.fileSize,
                fileUrl = m.fileUrl,
                forwardedFromId = m.id,
                forwardedFromName = m.forwardedFromName.ifBlank { m.sender?.displayName ?: "" },
            )
        }.getOrNull()

    suspend fun markChatRead(chatId: String): Int = api.markChatRead(chatId)
    suspend fun uploadImage(bytes: ByteArray, filename: String, chatId: String? = null): String =
        api.uploadImage(bytes, filename, chatId)
    /**
     * The default content type labels the upload as generic binary when the caller gives nothing
     * more specific.
     */
    suspend fun uploadFile(bytes: ByteArray, filename: String, chatId: String? = null, contentType: String = "application/octet-stream"): String =
        api.uploadFile(bytes, filename, chatId, contentType)
    suspend fun downloadFile(url: String): ByteArray = api.downloadFile(url)
    suspend fun updateProfile(displayName: String, avatarUrl: String): User =
        api.updateProfile(displayName, avatarUrl)
}
