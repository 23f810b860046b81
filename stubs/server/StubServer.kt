// Stand-in for the MangoChat chat server, used by tests and local runs: Ktor CIO, REST + WebSocket, in memory.
package com.ellevik.mangochat.stubserver

import com.ellevik.mangochat.data.model.CallConfig
import com.ellevik.mangochat.data.model.CreateChatRequest
import com.ellevik.mangochat.data.model.IceServer
import com.ellevik.mangochat.data.model.LoginRequest
import com.ellevik.mangochat.data.model.MarkReadResponse
import com.ellevik.mangochat.data.model.RegisterDeviceRequest
import com.ellevik.mangochat.data.model.RegisterRequest
import com.ellevik.mangochat.data.model.SendMessageRequest
import com.ellevik.mangochat.data.model.UploadResponse
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.data.model.WsMessage
import com.ellevik.mangochat.data.remote.AndroidUpdateInfo
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPathPart
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StubServer {
    val store = StubStore()
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    private val sockets = ConcurrentHashMap<String, MutableSet<WebSocketServerSession>>()
    private val files = ConcurrentHashMap<String, Triple<String, String, ByteArray>>()
    private class Update(val code: Long, val name: String, val file: File, val notes: String)
    @Volatile private var update: Update? = null
    private var server: EmbeddedServer<*, *>? = null

    var port: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Starts on [port] (0 = any free one) and returns the bound port. */
    fun start(port: Int = 0, host: String = "127.0.0.1"): Int {
        val s = embeddedServer(CIO, port = port, host = host) { module() }.start(wait = false)
        server = s
        this.port = runBlocking { s.engine.resolvedConnectors().first().port }
        return this.port
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    /** Device push tokens registered by [userId]. */
    fun deviceTokens(userId: String): Set<String> = store.deviceTokens(userId)

    /** Open WebSocket connections of [userId]. */
    fun socketCount(userId: String): Int = sockets[userId]?.size ?: 0

    /** Offers [file] as the latest Android build; size and SHA-256 are computed from it on each request. */
    fun setUpdate(versionCode: Long, versionName: String, file: File, notes: String = "") {
        update = Update(versionCode, versionName, file, notes)
    }

    fun clearUpdate() { update = null }

    private suspend fun deliver(out: List<Delivery>) {
        for ((uid, m) in out) {
            val text = json.encodeToString(WsMessage.serializer(), m)
            sockets[uid]?.forEach { runCatching { it.send(Frame.Text(text)) } }
        }
    }

    private fun ApplicationCall.me(): String =
        store.userOf(request.headers[HttpHeaders.Authorization]?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim())
            ?: throw ApiError(HttpStatusCode.Unauthorized, "unauthorized")

    private suspend inline fun <reified T : Any> ApplicationCall.body(): T =
        try { receive<T>() } catch (e: Exception) { throw ApiError(HttpStatusCode.BadRequest, "bad request body") }

    private suspend inline fun <reified T : Any> ApplicationCall.answer(block: () -> T) {
        val result = try { block() } catch (e: ApiError) {
            respond(e.status, mapOf("error" to (e.message ?: "error")))
            return
        }
        respond(result)
    }

    private fun ApplicationCall.id(): String = parameters["id"].orEmpty()

    private fun Application.module() {
        install(ContentNegotiation) { json(json) }
        install(WebSockets)
        routing {
            post("/api/auth/register") { call.answer { store.register(call.body<RegisterRequest>()) } }
            post("/api/auth/login") { call.answer { store.login(call.body<LoginRequest>()) } }
            get("/api/users/me") { call.answer { store.user(call.me()) } }
            patch("/api/users/me") {
                call.answer<User> {
                    val me = call.me()
                    val o = call.body<JsonObject>()
                    val str = { k: String -> (o[k] as? JsonPrimitive)?.contentOrNull }
                    store.updateMe(me, str("displayName"), str("avatarUrl"), (o["soundsEnabled"] as? JsonPrimitive)?.booleanOrNull)
                }
            }
            get("/api/users/search") { call.answer { store.search(call.me(), call.request.queryParameters["q"].orEmpty()) } }
            get("/api/chats") { call.answer { store.chats(call.me()) } }
            post("/api/chats") { call.answer { store.createChat(call.me(), call.body<CreateChatRequest>()) } }
            get("/api/chats/self") { call.answer { store.selfChat(call.me()) } }
            get("/api/chats/{id}") { call.answer { store.chat(call.me(), call.id()) } }
            get("/api/chats/{id}/messages") {
                call.answer {
                    val q = call.request.queryParameters
                    store.messages(call.me(), call.id(), q["limit"]?.toIntOrNull() ?: 50, q["before"])
                }
            }
            post("/api/chats/{id}/messages") {
                call.answer {
                    val me = call.me()
                    val (m, out) = store.send(me, call.id(), call.body<SendMessageRequest>())
                    deliver(out)
                    m
                }
            }
            post("/api/chats/{id}/read") {
                call.answer {
                    val (unread, out) = store.markRead(call.me(), call.id())
                    deliver(out)
                    MarkReadResponse(unread = unread)
                }
            }
            post("/api/devices/register") {
                call.answer {
                    store.registerDevice(call.me(), call.body<RegisterDeviceRequest>().token)
                    mapOf("ok" to true)
                }
            }
            get("/api/call/config") {
                call.answer { call.me(); CallConfig(iceServers = listOf(IceServer(urls = listOf("stun:127.0.0.1:3478")))) }
            }
            post("/api/upload") {
                call.answer {
                    val me = call.me()
                    val boundary = call.request.contentType().parameter("boundary")?.trim('"')
                        ?: throw ApiError(HttpStatusCode.BadRequest, "multipart body expected")
                    val parts = parseMultipart(call.receive<ByteArray>(), boundary)
                    val file = parts.firstOrNull { it.name == "file" && it.fileName != null }
                        ?: throw ApiError(HttpStatusCode.BadRequest, "file part with a filename expected")
                    parts.firstOrNull { it.name == "chatId" }?.let { store.chat(me, String(it.bytes).trim()) }
                    val id = UUID.randomUUID().toString()
                    val name = file.fileName!!.substringAfterLast('/').substringAfterLast('\\').ifBlank { "file" }
                    files[id] = Triple(name, file.contentType ?: "application/octet-stream", file.bytes)
                    UploadResponse(url = "$baseUrl/api/files/$id/${name.encodeURLPathPart()}")
                }
            }
            get("/api/files/{id}/{name}") {
                val f = files[call.id()]
                if (f == null) call.respond(HttpStatusCode.NotFound, mapOf("error" to "no such file"))
                else call.respondBytes(f.third, runCatching { ContentType.parse(f.second) }.getOrDefault(ContentType.Application.OctetStream))
            }
            get("/api/updates/android/latest") {
                call.answer {
                    val u = update ?: throw ApiError(HttpStatusCode.NotFound, "no update")
                    val bytes = u.file.readBytes()
                    val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                    AndroidUpdateInfo(u.name, u.code, "$baseUrl/api/updates/android/file", sha, bytes.size.toLong(), u.notes)
                }
            }
            get("/api/updates/android/file") {
                val u = update
                if (u == null) call.respond(HttpStatusCode.NotFound, mapOf("error" to "no update"))
                else call.respondBytes(u.file.readBytes(), ContentType.parse("application/vnd.android.package-archive"))
            }
            webSocket("/api/ws") {
                val me = store.userOf(call.request.queryParameters["token"])
                if (me == null) {
                    close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unauthorized"))
                    return@webSocket
                }
                sockets.computeIfAbsent(me) { ConcurrentHashMap.newKeySet() }.add(this)
                try {
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        val m = runCatching { json.decodeFromString(WsMessage.serializer(), frame.readText()) }.getOrNull() ?: continue
                        try {
                            deliver(store.onWs(me, m))
                        } catch (e: ApiError) {
                            send(Frame.Text(json.encodeToString(WsMessage.serializer(), WsMessage(type = "error", chatId = m.chatId, error = e.message))))
                        }
                    }
                } finally {
                    sockets[me]?.remove(this)
                }
            }
        }
    }
}

private class Part(val name: String?, val fileName: String?, val contentType: String?, val bytes: ByteArray)

/** Parses a multipart/form-data body; parameters of repeated Content-Disposition headers are merged. */
private fun parseMultipart(body: ByteArray, boundary: String): List<Part> {
    val s = String(body, Charsets.ISO_8859_1)
    val delim = "--$boundary"
    val parts = mutableListOf<Part>()
    var i = s.indexOf(delim)
    while (i >= 0 && !s.startsWith("--", i + delim.length)) {
        val start = i + delim.length
        val headEnd = s.indexOf("\r\n\r\n", start).takeIf { it >= 0 } ?: break
        val next = s.indexOf("\r\n$delim", headEnd + 4).takeIf { it >= 0 } ?: break
        val headers = s.substring(start, headEnd).split("\r\n").filter { ':' in it }
            .map { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val disp = headers.filter { it.first == "content-disposition" }.joinToString(";") { it.second }
        fun param(k: String) = Regex("(?:^|[;\\s])$k=(\"([^\"]*)\"|[^;\\s]*)").find(disp)?.let { m ->
            m.groups[2]?.value ?: m.groupValues[1]
        }
        val type = headers.firstOrNull { it.first == "content-type" }?.second
        parts += Part(param("name"), param("filename"), type, body.copyOfRange(headEnd + 4, next))
        i = next + 2
    }
    return parts
}

fun main(args: Array<String>) {
    val server = StubServer()
    val port = server.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Stub chat server at ${server.baseUrl}")
    Thread.currentThread().join()
}
