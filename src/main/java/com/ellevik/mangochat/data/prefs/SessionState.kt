/*
 * Describes a session's phase; only Authenticated carries the user and its token.
 */
package com.ellevik.mangochat.data.prefs

import com.ellevik.mangochat.data.model.User

sealed interface SessionState {
    data object Loading : SessionState
    data object Unauthenticated : SessionState
    data class Authenticated(val user: User, val token: String) : SessionState
}
