package com.ellevik.mangochat.ui.util

/** Holds the id of the current chat. */
object ActiveChatTracker {
    /**
     * Volatile so a write on one thread is visible to reads on any other thread.
     */
    @Volatile var currentChatId: String? = null
}
