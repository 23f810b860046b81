package com.ellevik.mangochat.notifications

/**
 * Помнит последние [MAX_SIZE] идентификаторов сообщений, чтобы не показывать
 * уведомление об одном сообщении дважды.
 */
object RecentMessageTracker {
    private const val MAX_SIZE = 500
    private val lock = Any()
    private val seen = LinkedHashSet<String>()

    /** @return true, если [id] впервые (можно показывать) */
    fun markSeen(id: String): Boolean {
        return synchronized(lock) {
            val added = seen.add(id)
            // Вытесняем самые старые записи
            while (seen.size > MAX_SIZE) {
                // LinkedHashSet iterates in insertion order, so the first element is the oldest;
                // re-adding a known id does not move it forward.
                val it = seen.iterator()
                it.next()
                it.remove()
            }
            added
        }
    }
}
