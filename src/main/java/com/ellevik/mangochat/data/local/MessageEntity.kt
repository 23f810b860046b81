package com.ellevik.mangochat.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.User
import java.time.Instant

/**
 * Row of the messages table. Column order and types must match [MessageDao_Impl] and
 * [AppDatabase_Impl].
 */
@Entity(tableName = "messages", indices = [Index("chatId")])
data class MessageEntity(
    @PrimaryKey val id: String,
    val chatId: String,
    val senderId: String,
    val text: String,
    val imageUrl: String,
    val fileName: String,
    val fileSize: Long,
    val fileUrl: String,
    val createdAt: String,
    val createdAtMillis: Long,
    val senderName: String,
    val senderAvatar: String,
    val status: String,
)

/** An unparsable createdAt is stored as 0 ms, so such rows sort first. */
fun Message.toEntity(): MessageEntity = MessageEntity(
    id, chatId, senderId, text, imageUrl, fileName, fileSize, fileUrl, createdAt,
    createdAtMillis = runCatching { Instant.parse(createdAt).toEpochMilli() }.getOrDefault(0L),
    senderName = sender?.displayName.orEmpty(),
    senderAvatar = sender?.avatarUrl.orEmpty(),
    status = status,
)

/** The sender is rebuilt from the stored id, name and avatar; forward info is not cached. */
fun MessageEntity.toModel(): Message = Message(
    id = id,
    chatId = chatId,
    senderId = senderId,
    sender = User(id = senderId, displayName = senderName, avatarUrl = senderAvatar),
    text = text,
    imageUrl = imageUrl,
    fileName = fileName,
    fileSize = fileSize,
    fileUrl = fileUrl,
    createdAt = createdAt,
    status = status,
)
