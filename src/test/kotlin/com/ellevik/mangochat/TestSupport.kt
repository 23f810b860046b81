package com.ellevik.mangochat

import android.os.Looper
import com.ellevik.mangochat.data.model.AuthResponse
import com.ellevik.mangochat.data.model.RegisterRequest
import com.ellevik.mangochat.data.model.WsMessage
import com.ellevik.mangochat.stubserver.StubServer
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.robolectric.Shadows.shadowOf

/** The stub chat server for the whole test run; ApiConfig points the app at it. */
object TestServer {
    val server = StubServer().also { it.start(); System.setProperty("mangochat.baseUrl", it.baseUrl) }

    init {
        // Ktor's first WebSocket handshakes wait for its nonce generator; started together on two cores
        // they can starve it, so it is started once here.
        io.ktor.util.generateNonce()
    }
}

private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
private val serial = AtomicInteger()

/** A user of the stub server, played by the test over REST and the WebSocket. */
class Peer(name: String = "peer", displayName: String = name) {
    val client = HttpClient(OkHttp) { install(ContentNegotiation) { json(json) }; install(WebSockets) }
    val username = "$name${serial.incrementAndGet()}x${System.nanoTime() % 100000}"
    val auth: AuthResponse = call(HttpMethod.Post, "/api/auth/register") {
        setBody(RegisterRequest(username, "$username@test.local", "secret1", displayName))
    }
    val user get() = auth.user
    val frames = Channel<WsMessage>(Channel.UNLIMITED)
    private val socket = CompletableDeferred<io.ktor.websocket.WebSocketSession>()

    inline fun <reified T> call(method: HttpMethod, path: String, crossinline block: HttpRequestBuilder.() -> Unit = {}): T =
        runBlocking {
            client.request(TestServer.server.baseUrl + path) {
                this.method = method
                contentType(ContentType.Application.Json)
                if (path != "/api/auth/register") bearerAuth(auth.token)
                block()
            }.body()
        }

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun connect(): Peer = apply {
        GlobalScope.launch {
            client.webSocket(TestServer.server.baseUrl.replace("http", "ws") + "/api/ws?token=${auth.token}") {
                socket.complete(this)
                for (f in incoming) if (f is Frame.Text) frames.send(json.decodeFromString(WsMessage.serializer(), f.readText()))
            }
        }
        waitUntil { TestServer.server.socketCount(user.id) > 0 }
    }

    fun send(m: WsMessage) = runBlocking { socket.await().send(Frame.Text(json.encodeToString(WsMessage.serializer(), m))) }

    /** The next frame of [type] this peer receives; others are skipped. */
    fun expect(type: String): WsMessage = runBlocking {
        withTimeout(10_000) {
            var m: WsMessage
            do m = frames.receive() while (m.type != type)
            m
        }
    }
}

/** Signs the app in as a new server user, as AuthRepository does after a successful register. */
fun signIn(app: MangoChatApp, name: String = "me", displayName: String = "Я"): Peer =
    Peer(name, displayName).also { p -> runBlocking { app.container.sessionManager.save(p.auth.token, p.user) } }

/**
 * Clears the session, which the whole test process shares, and stops [app]'s container: Robolectric
 * keeps an earlier test's app running, and it would follow the next test's session.
 */
fun stop(app: MangoChatApp) {
    runBlocking { app.container.sessionManager.clear() }
    app.container.scope.cancel()
    // One process runs every test's app: process-wide caches would keep this app (the view model
    // factory) or its folders (FileProvider's roots) for the next test.
    fun static(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
    static(androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java, "_instance").set(null, null)
    (static(androidx.core.content.FileProvider::class.java, "sCache").get(null) as HashMap<*, *>).clear()
}

/** Polls [check], running the main looper between tries, for up to ten seconds. */
fun waitUntil(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        // idleFor moves the paused main looper's clock on too, so delays on the main thread end.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** MainActivity under the compose test rule, against the stub server; each test ends signed out. */
@org.junit.runner.RunWith(androidx.test.ext.junit.runners.AndroidJUnit4::class)
abstract class AppTest {
    @get:org.junit.Rule
    val rule = androidx.compose.ui.test.junit4.createAndroidComposeRule<MainActivity>()
    val app get() = rule.activity.application as MangoChatApp

    /** Signs the app in as a new user and waits for the chat list. */
    fun signedIn(displayName: String = "Я"): Peer = signIn(app, "me", displayName).also { waitFor("Новый чат", byDescription = true) }

    fun waitFor(text: String, byDescription: Boolean = false) = rule.waitUntil(10_000) {
        val m = if (byDescription) androidx.compose.ui.test.hasContentDescription(text) else androidx.compose.ui.test.hasText(text, substring = true)
        rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Robolectric creates no manifest content providers, so androidx.startup never ties ProcessLifecycleOwner
     * (AppForegroundState's source) to the activities: tests move the process lifecycle themselves.
     */
    fun foreground(on: Boolean) {
        (androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle as androidx.lifecycle.LifecycleRegistry).currentState =
            if (on) androidx.lifecycle.Lifecycle.State.RESUMED else androidx.lifecycle.Lifecycle.State.CREATED
    }

    /** Signs out and stops this test's app, so it doesn't follow the next test's session. */
    @org.junit.After
    fun signOut() = stop(app)

    companion object {
        @JvmStatic @org.junit.BeforeClass
        fun startServer() { TestServer.server }
    }
}
