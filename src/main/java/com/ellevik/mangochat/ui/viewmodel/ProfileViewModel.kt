/*
 * Backs the profile screen. save sends a name and avatar URL to the repository and reports saving,
 * saved or error through state. uploadAvatar keeps the uploaded image's URL in pendingAvatarUrl
 * until a successful save clears it.
 */
package com.ellevik.mangochat.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ellevik.mangochat.MangoChatApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(app: Application) : AndroidViewModel(app) {
    private val container = (app as MangoChatApp).container
    private val repo = container.chatRepository

    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    private val _pendingAvatarUrl = MutableStateFlow<String?>(null)
    val pendingAvatarUrl: StateFlow<String?> = _pendingAvatarUrl.asStateFlow()

    fun save(displayName: String, avatarUrl: String) {
        // Repeated calls are dropped while a save is running, and replacing the whole state also
        // clears any earlier saved flag or error.
        if (_state.value.isSaving) return
        _state.value = ProfileUiState(isSaving = true)
        viewModelScope.launch {
            runCatching { repo.updateProfile(displayName, avatarUrl) }
                .onSuccess { user ->
                    container.sessionManager.updateUser(user)
                    // The pending upload is cleared only on success, so after a failure it stays
                    // available for a retry.
                    _pendingAvatarUrl.value = null
                    _state.value = ProfileUiState(saved = true)
                }
                .onFailure { _state.value = ProfileUiState(error = "Не удалось сохранить") }
        }
    }

    fun uploadAvatar(bytes: ByteArray) {
        viewModelScope.launch {
            // On failure, pendingAvatarUrl keeps its previous value and state is left unchanged.
            runCatching { repo.uploadImage(bytes, "avatar.jpg") }
                .onSuccess { _pendingAvatarUrl.value = it }
        }
    }

    fun logout() {
        viewModelScope.launch { container.authRepository.logout() }
    }

    fun consumeSaved() { _state.value = _state.value.copy(saved = false) }
}
