/*
 * Exposes the chat backend's REST endpoints as suspend functions over a Ktor HttpClient. Each
 * method builds its URL from ApiConfig.baseUrl, adds the session token and a JSON content type
 * through the private builder extensions as needed, and decodes the response body into a model
 * type. The token is read from SessionManager inside each request, so a token saved after login
 * applies to the next call without rebuilding this object. Register and login send no token, and
 * downloadFile sends one only when isApiUrl accepts the target URL.
 */
package com.ellevik.mangochat.data.remote

import com.ellevik.mangochat.data.model.AuthResponse
import com.ellevik.mangochat.data.model.CallConfig
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.CreateChatRequest
import com.ellevik.mangochat.data.model.LoginRequest
import com.ellevik.mangochat.data.model.MarkReadResponse
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.RegisterDeviceRequest
import com.ellevik.mangochat.data.model.RegisterRequest
import com.ellevik.mangochat.data.model.SendMessageRequest
import com.ellevik.mangochat.data.model.UpdateProfileRequest
import com.ellevik.mangochat.data.model.UpdateSoundsRequest
import com.ellevik.mangochat.data.model.UploadResponse
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.data.prefs.SessionManager
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.net.URI

/** All REST calls. Bearer token is read from [SessionManager] per request. */
class ApiService(
    private val client: HttpClient,
    private val session: SessionManager
) {

    /**
     * When token() yields null, no Authorization header is set and the request goes out without
     * credentials.
     */
    private suspend fun HttpRequestBuilder.withAuth() {
        session.token()?.let { bearerAuth(it) }
    }

    private fun HttpRequestBuilder.json() {
        contentType(ContentType.Application.Json)
    }

    /**
     * Decides whether a URL may receive the bearer token. A string that fails to parse returns
     * false. A relative reference with no scheme and no host returns true. Otherwise the URL must
     * use https on the same host as baseUrl, ignoring case, with either no explicit port or 443.
     * For example, http on that host fails, https on port 8443 fails, and https on port 443
     * passes.
     */
    private fun isApiUrl(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (uri.scheme == null && uri.host == null) return true
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(URI(ApiConfig.baseUrl).host, ignoreCase = true) &&
            (uri.port == -1 || uri.port == 443)
    }

    // ---------- auth ----------
    suspend fun register(req: RegisterRequest): AuthResponse =
        client.post("${ApiConfig.baseUrl}/api/auth/register") {
            json(); setBody(req)
        }.body()

    suspend fun login(req: LoginRequest): AuthResponse =
        client.post("${ApiConfig.baseUrl}/api/auth/login") {
            json(); setBody(req)
        }.body()

    // ---------- users ----------
    suspend fun me(): User =
        client.get("${ApiConfig.baseUrl}/api/users/me") { withAuth() }.body()

    /**
     * This sends the same PATCH to the same endpoint as updateSounds, but with a profile body.
     * Null arguments go into UpdateProfileRequest as given, and the server's updated User is
     * returned.
     */
    suspend fun updateProfile(displayName: String?, avatarUrl: String?): User =
        client.patch("${ApiConfig.baseUrl}/api/users/me") {
            withAuth(); json(); setBody(UpdateProfileRequest(displayName, avatarUrl))
        }.body()

    /** Toggle whether sounds are played. */
    suspend fun updateSounds(enabled: Boolean): User =
        client.patch("${ApiConfig.baseUrl}/api/users/me") {
            withAuth(); json(); setBody(UpdateSoundsRequest(enabled))
        }.body()

    suspend fun searchUsers(query: String): List<User> =
        client.get("${ApiConfig.baseUrl}/api/users/search") {
            // The search text is sent as the q query parameter rather than in the path, so Ktor
            // URL-encodes it.
            withAuth(); parameter("q", query)
        }.body()

    // ---------- chats ----------
    suspend fun getChats(): List<Chat> =
        client.get("${ApiConfig.baseUrl}/api/chats") { withAuth() }.body()

    /**
     * Private and group chats share one POST endpoint and differ only by the type string in
     * CreateChatRequest.
     */
    suspend fun createPrivateChat(userId: String): Chat =
        client.post("${ApiConfig.baseUrl}/api/chats") {
            withAuth(); json(); setBody(CreateChatRequest(type = "private", userId = userId))
        }.body()

    /**
     * Group creation sets name and memberIds, which the private variant leaves at their defaults.
     */
    suspend fun createGroupChat(name: String, memberIds: List<String>): Chat =
        client.post("${ApiConfig.baseUrl}/api/chats") {
            withAuth(); json()
            setBody(CreateChatRequest(type = "group", name = name, memberIds = memberIds))
        }.body()

    suspend fun getChat(chatId: String): Chat =
        client.get("${ApiConfig.baseUrl}/api/chats/$chatId") { withAuth() }.body()

    suspend fun getOrCreateSelfChat(): Chat =
        client.get("${ApiConfig.baseUrl}/api/chats/self") { withAuth() }.body()

    // ---------- messages ----------
    suspend fun getMessages(chatId: String, limit: Int = 50, before: String? = null): List<Message> =
        client.get("${ApiConfig.baseUrl}/api/chats/$chatId/messages") {
            // Paging uses limit, which defaults to 50, plus an optional before cursor. The before
            // parameter is left out entirely on the first page, when it is null.
            withAuth(); parameter("limit", limit); if (before != null) parameter("before", before)
        }.body()

    /**
     * Attachment and forward fields default to empty strings and a size of 0. A plain text message
     * therefore still sends every field in SendMessageRequest, with empty values.
     */
    suspend fun sendMessage(
        chatId: String, text: String, imageUrl: String = "",
        fileName: String = "", fileSize: Long = 0L, fileUrl: String = "",
        forwardedFromId: String = "", forwardedFromName: String = ""
    ): Message =
        client.post("${ApiConfig.baseUrl}/api/chats/$chatId/messages") {
            withAuth(); json()
            setBody(SendMessageRequest(text, imageUrl, fileName, fileSize, fileUrl, forwardedFromId, forwardedFromName))
        }.body()

    /** Mark the chat as read. Returns the unread count reported by the server. */
    suspend fun markChatRead(chatId: String): Int =
        client.post("${ApiConfig.baseUrl}/api/chats/$chatId/read") { withAuth() }
            .body<MarkReadResponse>().unread

    // ---------- devices ----------
    suspend fun registerDevice(token: String) {
        // The response body is never decoded, so this returns Unit once the request completes.
        client.post("${ApiConfig.baseUrl}/api/devices/register") {
            withAuth(); json(); setBody(RegisterDeviceRequest(token))
        }
    }

    // ---------- calls ----------
    suspend fun getCallConfig(): CallConfig =
        client.get("${ApiConfig.baseUrl}/api/call/config") { withAuth() }.body()

    // ---------- media ----------
    /** Download a file from the given URL as raw bytes. */
    suspend fun downloadFile(url: String): ByteArray =
        client.get(url) { if (isApiUrl(url)) withAuth() }.body()

    /**
     * The part is always labelled image/jpeg, whatever format the bytes are actually in.
     */
    suspend fun uploadImage(bytes: ByteArray, filename: String, chatId: String? = null): String =
        uploadFile(bytes, filename, chatId, "image/jpeg")

    suspend fun uploadFile(
        bytes: ByteArray,
        filename: String,
        chatId: String? = null,
        contentType: String = "application/octet-stream"
    ): String {
        // Builds a multipart body with a file part and an optional chatId part, then attaches the
        // token in the request block.
        val resp: UploadResponse = client.submitFormWithBinaryData(
            url = "${ApiConfig.baseUrl}/api/upload",
            formData = formData {
                append("file", bytes, Headers.build {
                    append(HttpHeaders.ContentType, contentType)
                    // Content-Disposition carries the caller's filename, placed inside quotes.
                    append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
                })
                // When chatId is null, the chatId form field is left out rather than sent empty.
                if (chatId != null) append("chatId", chatId)
            }
        ) { withAuth() }.body()
        // Only the url field of the server's response reaches the caller.
        return resp.url
    }
}
