/*
 * Wraps registration and login so that a successful server response saves its token and user in
 * the session before the user is returned, while logout only clears that session.
 */
package com.ellevik.mangochat.data.repository

import com.ellevik.mangochat.data.model.LoginRequest
import com.ellevik.mangochat.data.model.RegisterRequest
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.data.prefs.SessionManager
import com.ellevik.mangochat.data.remote.ApiService

class AuthRepository(
    private val api: ApiService,
    private val session: SessionManager,
) {
    /**
     * An exception from the call or the save becomes a failed Result instead of being thrown, and
     * a failed call skips the session save.
     */
    suspend fun register(req: RegisterRequest): Result<User> = runCatching {
        val resp = api.register(req)
        session.save(resp.token, resp.user)
        resp.user
    }

    suspend fun login(email: String, password: String): Result<User> = runCatching {
        val resp = api.login(LoginRequest(email, password))
        session.save(resp.token, resp.user)
        resp.user
    }

    suspend fun logout() = session.clear()
}
