/*
 * Keeps the chat list for the UI and refreshes it from the repository, adding a self chat when the
 * fetched list has none. On creation it tracks the signed-in user id from session state and
 * collects websocket events. Each "message.new" event saves the message, may alert the user, then
 * reloads the list. A message from someone else produces an alert only if it is new to
 * RecentMessageTracker and the notification schedule allows it: a sound in the foreground, a
 * system notification in the background.
 */
package com.ellevik.mangochat.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ellevik.mangochat.MangoChatApp
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.prefs.SessionState
import com.ellevik.mangochat.di.AppContainer
import com.ellevik.mangochat.notifications.AppForegroundState
import com.ellevik.mangochat.notifications.NotificationHelper
import com.ellevik.mangochat.notifications.RecentMessageTracker
import com.ellevik.mangochat.ui.util.ActiveChatTracker
import com.ellevik.mangochat.ui.util.NotificationSound
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatListViewModel(app: Application) : AndroidViewModel(app) {

    private val container: AppContainer = (app as MangoChatApp).container
    private val repo = container.chatRepository

    private val _chats = MutableStateFlow<List<Chat>>(emptyList())
    val chats: StateFlow<List<Chat>> = _chats.asStateFlow()

    /**
     * Starts true so the UI shows loading before the first refresh finishes.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Stays null until an Authenticated state arrives; until then the "not from me" check passes
     * for any message whose sender id is not null.
     */
    private var myUserId: String? = null

    init {
        // Track my own user id so we never notify about our own messages.
        viewModelScope.launch {
            container.sessionManager.state.collect { state ->
                if (state is SessionState.Authenticated) myUserId = state.user.id
            }
        }
        refresh()
        // Listen for websocket events to update chat previews & notify.
        viewModelScope.launch {
            container.wsClient.events.collect { evt ->
                if (evt.type == "message.new") {
                    val msg = evt.message
                    // Saved before the refresh further down, so the reload runs after the save.
                    if (msg != null) container.chatRepository.saveMessage(msg)
                    Log.d("MangoChat", "message.new: sender=${msg?.senderId} me=$myUserId chat=${msg?.chatId} active=${ActiveChatTracker.currentChatId} fg=${AppForegroundState.isForeground()}")
                    // Notify only about messages NOT from me.
                    // Guard: skip messages we already notified about.
                    if (msg != null && msg.senderId != myUserId) {
                        // A false result means this message id was already marked, so no second
                        // alert is raised for it.
                        if (!RecentMessageTracker.markSeen(msg.id)) {
                            Log.d("MangoChat", "duplicate message, skip")
                        } else {
                        val senderName = msg.sender?.displayName ?: ""
                        // Messages with an image preview as a fixed label instead of their text.
                        val previewText = if (msg.imageUrl.isNotBlank()) "Фото" else msg.text
                        if (!container.notificationSettings.shouldNotify()) {
                            Log.d("MangoChat", "notification suppressed by schedule")
                        } else if (AppForegroundState.isForeground()) {
                            // Foreground: rely on sound only (no system banner).
                            // Play only when outside this chat.
                            if (msg.chatId != ActiveChatTracker.currentChatId &&
                                container.soundSettings.enabled.value) {
                                Log.d("MangoChat", "playing notification sound")
                                NotificationSound.play(getApplication())
                            }
                        } else {
                            // Background: real system notification; silent when app
                            // sound is off.
                            Log.d("MangoChat", "posting notification (background)")
                            // A missing unread count falls back to 1, and the notification is
                            // silent whenever app sound is off.
                            NotificationHelper.post(
                                getApplication(), senderName, previewText,
                                evt.unreadCount ?: 1, silent = !container.soundSettings.enabled.value,
                            )
                        }
                        }
                    }
                    // Runs for every "message.new" event, including own, duplicate and
                    // null-message ones.
                    refresh()
                }
            }
        }
    }

    /**
     * On failure the previous list is kept and loading is still cleared. Example: fetched [A, B]
     * with no chat of type "self" becomes [self, A, B].
     */
    fun refresh() {
        viewModelScope.launch {
            _isLoading.value = true
            runCatching {
                val list = repo.getChats()
                // Ensure self-chat exists
                val withSelf = if (list.any { it.type == "self" }) list else {
                    listOf(repo.getOrCreateSelfChat()) + list
                }
                _chats.value = withSelf
            }.onFailure { /* keep old */ }
            _isLoading.value = false
        }
    }

    fun logout() {
        // Runs in viewModelScope, so it is cancelled if the ViewModel is cleared before it
        // completes.
        viewModelScope.launch { container.authRepository.logout() }
    }
}
