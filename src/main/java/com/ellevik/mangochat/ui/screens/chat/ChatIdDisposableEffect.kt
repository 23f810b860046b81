package com.ellevik.mangochat.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import com.ellevik.mangochat.ui.util.ActiveChatTracker

/**
 * Clears the tracked active chat on dispose, but only if it still points at this chat.
 */
class ChatIdDisposableEffect(private val chatId: String) : DisposableEffectResult {
    override fun dispose() {
        // Another chat screen may already have set its own id before this one is disposed;
        // clearing unconditionally would wipe that newer value.
        if (ActiveChatTracker.currentChatId == chatId) {
            ActiveChatTracker.currentChatId = null
        }
    }
}
