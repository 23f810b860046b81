/*
 * Builds and holds the app's shared objects: one HTTP client with JSON, WebSocket and logging
 * plugins, and the API service, repositories, settings, socket client, call manager and updater
 * wired on top of it. Long-running work runs in one supervisor scope on the Default dispatcher, so
 * one failing child does not cancel its siblings. start() must be called after construction. It
 * follows the session state, copies the token into the session manager and keeps at most one
 * socket job running while authenticated.
 */
package com.ellevik.mangochat.di

import android.content.Context
import android.util.Log
import com.ellevik.mangochat.call.CallManager
import com.ellevik.mangochat.data.local.AppDatabase
import com.ellevik.mangochat.data.prefs.NotificationSettings
import com.ellevik.mangochat.data.prefs.SessionManager
import com.ellevik.mangochat.data.prefs.SessionState
import com.ellevik.mangochat.data.prefs.SoundSettings
import com.ellevik.mangochat.data.remote.ApiService
import com.ellevik.mangochat.data.remote.WsClient
import com.ellevik.mangochat.data.repository.AuthRepository
import com.ellevik.mangochat.data.repository.ChatRepository
import com.ellevik.mangochat.updater.UpdateManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class AppContainer(context: Context) {

    private val appContext = context.applicationContext
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val sessionManager = SessionManager(appContext)
    /**
     * The collector copies each stored value into the settings' snapshot for as long as the scope
     * lives.
     */
    val notificationSettings = NotificationSettings(appContext).also { ns ->
        scope.launch { ns.prefs.collect { ns.updateSnapshot(it) } }
    }

    private val httpClient = HttpClient(OkHttp) {
        // With this set, non-2xx responses throw, which is why registerDevice wraps its call in
        // runCatching.
        expectSuccess = true
        install(ContentNegotiation) {
            json(Json {
                // Unknown server fields are skipped rather than failing decoding. Fields left at
                // their default values are still encoded.
                ignoreUnknownKeys = true
                isLenient = true
                encodeDefaults = true
            })
        }
        install(WebSockets)
        install(Logging) {
            level = LogLevel.INFO
            // The socket's URL carries the session token, so that request is not logged.
            filter { !it.url.parameters.contains("token") }
        }
    }

    val apiService = ApiService(httpClient, sessionManager)
    val authRepository = AuthRepository(apiService, sessionManager)
    val chatRepository = ChatRepository(apiService, AppDatabase.get(appContext).messageDao())
    val soundSettings = SoundSettings(apiService, sessionManager, scope)
    val wsClient = WsClient(httpClient)
    val callManager = CallManager(appContext, wsClient, apiService, sessionManager, soundSettings)
    val updateManager = UpdateManager(appContext, scope)

    private var wsJob: Job? = null

    fun start() {
        scope.launch {
            sessionManager.state.collect { state ->
                sessionManager.updateCurrentToken((state as? SessionState.Authenticated)?.token)
                when (state) {
                    is SessionState.Authenticated -> startWs(state.token)
                    else -> stopWs()
                }
            }
        }
        updateManager.start()
    }

    fun startWs(token: String) {
        // Cancelling first means a second Authenticated emission, such as one carrying a new
        // token, does not leave the older socket loop uncancelled.
        wsJob?.cancel()
        wsJob = scope.launch { wsClient.run(token) }
        Log.d("MangoChat", "startWs called")
    }

    fun stopWs() {
        // Clearing the reference makes repeated calls harmless.
        wsJob?.cancel(); wsJob = null
    }

    suspend fun registerDevice(token: String) {
        // Failures are only logged and never rethrown, so callers cannot tell whether registration
        // succeeded.
        runCatching { apiService.registerDevice(token) }
            .onFailure { Log.w("MangoChat", "registerDevice failed: ${it.message}") }
    }
}
