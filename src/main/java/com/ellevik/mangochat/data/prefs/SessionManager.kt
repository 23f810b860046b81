/*
 * Keeps the login session in the context's DataStore as a token plus a JSON-encoded User, and
 * republishes it as a SessionState flow. save, updateUser and clear do the writes, and
 * currentToken mirrors the token in memory for synchronous callers.
 */
package com.ellevik.mangochat.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ellevik.mangochat.data.model.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class SessionManager(private val context: Context) {

    private companion object {
        val KEY_TOKEN = stringPreferencesKey("token")
        val KEY_USER  = stringPreferencesKey("user")
    }

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Authenticated needs both keys. A user string that fails to decode yields Unauthenticated
     * instead of an error.
     */
    val state: Flow<SessionState> = context.dataStore.data.map { prefs ->
        val token = prefs[KEY_TOKEN]
        val user = prefs[KEY_USER]?.let {
            runCatching { json.decodeFromString<User>(it) }.getOrNull()
        }
        if (token != null && user != null) SessionState.Authenticated(user, token)
        else SessionState.Unauthenticated
    }

    /// In-memory token cache for synchronous reads.
    @Volatile var currentToken: String? = null
        private set

    /**
     * currentToken is never read back from storage, so after a restart it stays null until this or
     * save sets it.
     */
    fun updateCurrentToken(token: String?) {
        currentToken = token
    }

    suspend fun token(): String? = context.dataStore.data.first()[KEY_TOKEN]

    suspend fun save(token: String, user: User) {
        // This is set before the write, so synchronous readers see the new token even while the
        // edit is pending.
        currentToken = token
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            prefs[KEY_USER]  = json.encodeToString(User.serializer(), user)
        }
    }

    suspend fun updateUser(user: User) {
        context.dataStore.edit { prefs -> prefs[KEY_USER] = json.encodeToString(User.serializer(), user) }
    }

    suspend fun clear() {
        currentToken = null
        context.dataStore.edit { it.clear() }
    }
}
