package com.ellevik.mangochat.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Access to the cached messages; implemented by the shipped [MessageDao_Impl].
 */
@Dao
interface MessageDao {
    /** Rows with an existing id are replaced whole. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(messages: List<MessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: MessageEntity)

    @Query("DELETE FROM messages WHERE chatId = :chatId")
    suspend fun clearChat(chatId: String)

    /** Marks [senderId]'s messages in the chat created at or before [lastReadMillis] as read. */
    @Query("UPDATE messages SET status = 'read' WHERE chatId = :chatId AND senderId = :senderId AND status != 'read' AND createdAtMillis <= :lastReadMillis")
    suspend fun markRead(chatId: String, senderId: String, lastReadMillis: Long)

    /** Oldest first. */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY createdAtMillis ASC")
    suspend fun getByChat(chatId: String): List<MessageEntity>

    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :chatId")
    suspend fun count(chatId: String): Int
}
