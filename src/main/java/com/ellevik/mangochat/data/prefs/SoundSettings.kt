/*
 * Mirrors the signed-in user's interface-sounds flag as a StateFlow. A coroutine started at
 * construction follows session state, and saving goes to the server first, then into the session,
 * which feeds the flag back.
 */
package com.ellevik.mangochat.data.prefs

import com.ellevik.mangochat.data.remote.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Клиентское зеркало настройки «звуки интерфейса». Значение читается из
 * [SessionManager.state]; [set] отправляет его на сервер и обновляет user
 * в сессии.
 */
class SoundSettings(
    private val api: ApiService,
    private val session: SessionManager,
    scope: CoroutineScope,
) {
    /**
     * Starts true, so sounds count as on until the first session state arrives.
     */
    private val _enabled = MutableStateFlow(true)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    init {
        scope.launch {
            session.state.collect { st ->
                val user = (st as? SessionState.Authenticated)?.user
                // Any non-authenticated state resets the flag to true.
                _enabled.value = user?.soundsEnabled ?: true
            }
        }
    }

    /**
     * The new value reaches enabled only through the session update and the collector above.
     * Failures from either call come back as a failed Result.
     */
    suspend fun set(value: Boolean): Result<Unit> = runCatching {
        val user = api.updateSounds(value)
        session.updateUser(user)
    }
}
