/*
 * Runs login and registration through the app's auth repository and exposes their progress and
 * errors as AuthUiState. Each call sets the loading state, then resets to the default state on
 * success. On failure it logs the exception and shows one fixed message, whatever the cause.
 */
package com.ellevik.mangochat.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ellevik.mangochat.MangoChatApp
import com.ellevik.mangochat.data.model.RegisterRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The Application must be MangoChatApp, or this cast throws when the view model is created.
     */
    private val authRepo = (app as MangoChatApp).container.authRepository

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    fun login(email: String, password: String) {
        // Ignores a second submit while a request is still running.
        if (_state.value.isLoading) return
        _state.value = AuthUiState(isLoading = true)
        viewModelScope.launch {
            authRepo.login(email.trim(), password)
                .onSuccess { _state.value = AuthUiState() }
                .onFailure { e ->
                    Log.e("MangoChat", "login failed: ${e::class.java.name}: ${e.message}", e)
                    _state.value = AuthUiState(error = "Неверный email или пароль")
                }
        }
    }

    fun register(username: String, email: String, password: String, displayName: String) {
        if (_state.value.isLoading) return
        _state.value = AuthUiState(isLoading = true)
        viewModelScope.launch {
            // Username, email and display name are trimmed, but the password is sent exactly as
            // typed.
            authRepo.register(
                RegisterRequest(
                    username = username.trim(),
                    email = email.trim(),
                    password = password,
                    displayName = displayName.trim()
                )
            )
                .onSuccess { _state.value = AuthUiState() }
                .onFailure { e ->
                    Log.e("MangoChat", "register failed: ${e::class.java.name}: ${e.message}", e)
                    _state.value = AuthUiState(
                        error = "Не удалось зарегистрироваться. Возможно, имя или email уже заняты"
                    )
                }
        }
    }

    fun clearError() {
        // copy keeps isLoading, so clearing an error during a request does not end the loading
        // state.
        _state.value = _state.value.copy(error = null)
    }
}
