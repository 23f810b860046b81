/*
 * Holds the state for finding users and starting private or group chats, calling the app
 * container's chat repository and exposing read-only state flows. Only the latest search job is
 * kept, the two create methods share the creating flag, and a created chat id stays published
 * until consumeCreatedChatId clears it.
 */
package com.ellevik.mangochat.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ellevik.mangochat.MangoChatApp
import com.ellevik.mangochat.data.model.User
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NewChatViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = (app as MangoChatApp).container.chatRepository

    private val _searchResults = MutableStateFlow<List<User>>(emptyList())
    val searchResults: StateFlow<List<User>> = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _creating = MutableStateFlow(false)
    val creating: StateFlow<Boolean> = _creating.asStateFlow()

    private val _createdChatId = MutableStateFlow<String?>(null)
    val createdChatId: StateFlow<String?> = _createdChatId.asStateFlow()

    private var searchJob: Job? = null

    fun search(query: String) {
        // A blank query empties the results without calling the repository or changing
        // isSearching.
        if (query.isBlank()) {
            _searchResults.value = emptyList()
            return
        }
        // A newer search cancels the one still running, so an older answer never lands after it.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _isSearching.value = true
            // A failed search clears the results instead of keeping stale ones
            runCatching { repo.searchUsers(query.trim()) }
                .also { ensureActive() }
                .onSuccess { _searchResults.value = it }
                .onFailure { _searchResults.value = emptyList() }
            // A search cancelled by a newer one stops at ensureActive and skips this reset, so the
            // newer search owns the flag.
            _isSearching.value = false
        }
    }

    fun startPrivateChat(user: User) {
        // Both create methods return early while creating is true; a failed creation leaves
        // createdChatId unchanged and only resets the flag.
        if (_creating.value) return
        viewModelScope.launch {
            _creating.value = true
            runCatching { repo.createPrivateChat(user.id) }
                .onSuccess { chat -> _createdChatId.value = chat.id }
            _creating.value = false
        }
    }

    fun createGroup(name: String, memberIds: List<String>) {
        if (_creating.value) return
        viewModelScope.launch {
            _creating.value = true
            runCatching { repo.createGroupChat(name, memberIds) }
                .onSuccess { chat -> _createdChatId.value = chat.id }
            _creating.value = false
        }
    }

    /**
     * StateFlow ignores a value equal to the current one, so clearing to null lets the same chat
     * id be published again.
     */
    fun consumeCreatedChatId() { _createdChatId.value = null }
}
