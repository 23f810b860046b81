/*
 * UI tests for the chat screen, run under Robolectric and the Compose test rule against the shared
 * stub server. Two peers, Anna and "me", are registered on the server when each test instance is
 * built. openChat creates Anna's private chat and her messages over REST, signs the app in as
 * "me", opens the chat and waits until the history and the app's socket are ready. Each test then
 * drives the screen and checks the result in one of four places: the server's in-memory store, the
 * frames Anna's socket receives, the semantics tree, or the activities Robolectric recorded as
 * started.
 */
package com.ellevik.mangochat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.CreateChatRequest
import com.ellevik.mangochat.data.model.MarkReadResponse
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.SendMessageRequest
import com.ellevik.mangochat.data.model.WsMessage
import com.ellevik.mangochat.ui.util.ActiveChatTracker
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatScreenTest : AppTest() {
    /**
     * A getter, so each read goes to the one stub server that the whole test run shares.
     */
    private val store get() = TestServer.server.store
    /**
     * Peer registers a new server user when it is constructed, and JUnit builds a new instance for
     * each test, so every test gets fresh users. The serial and time suffix in the username keeps
     * repeated registrations from colliding.
     */
    private val anna = Peer("anna", "Анна")
    private val me = Peer("me", "Я")

    /**
     * The request carries the receiving peer's token, so that peer creates the private chat with
     * "me".
     */
    private fun Peer.chatWithMe(): Chat = call(HttpMethod.Post, "/api/chats") { setBody(CreateChatRequest("private", userId = me.user.id)) }
    /**
     * This message goes over REST rather than the socket, and the server pushes it to the open
     * sockets of the chat's members.
     */
    private fun Peer.say(chatId: String, text: String): Message = call(HttpMethod.Post, "/api/chats/$chatId/messages") { setBody(SendMessageRequest(text)) }

    /**
     * Anna's chat with me, where she has said [lines] ("Привет" when none), opened from the chat list once the app's
     * socket is up and the history is shown. The app signs in after every chat exists, so the chat list's first loads
     * already hold them all.
     */
    private fun openChat(vararg lines: String): Chat = anna.chatWithMe().also { chat ->
        val said = lines.ifEmpty { arrayOf("Привет") }
        said.forEach { anna.say(chat.id, it) }
        runBlocking { app.container.sessionManager.save(me.auth.token, me.user) }
        waitFor("Анна")
        rule.onNodeWithText("Анна").performClick()
        waitFor("Аудиозвонок", byDescription = true)
        // The history is loaded: a live message from now on is not overwritten by it.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(said.last()) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Returns once the socket is connected, so nothing sent is dropped; the server ignores the frame.
        runBlocking { app.container.wsClient.send(WsMessage(type = "ping"), waitForConnection = true) }
    }

    /**
     * onNode needs exactly one node with a set-text action, so the screen must show a single input
     * field when this is called.
     */
    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Отправить").performClick()
    }

    /** Hands [file] to the picker the screen has just started. */
    private fun pick(file: File) {
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun openingAChatShowsItsHistoryAndMarksItRead() {
        anna.connect()
        val chat = openChat("Привет", "Как дела?")
        waitFor("Привет")
        waitFor("Как дела?")
        // waitUntil runs the main looper between tries, so the app's mark-read call can complete
        // while it polls.
        waitUntil { store.chat(me.user.id, chat.id).unreadCount == 0 }
        assertEquals(chat.id, anna.expect("message.read").chatId)
        assertEquals(chat.id, ActiveChatTracker.currentChatId)
        rule.onNodeWithContentDescription("Назад").performClick()
        waitFor("Новый чат", byDescription = true)
        assertNull(ActiveChatTracker.currentChatId)
    }

    @Test
    fun aSentTextArrivesAndABlankOneSendsNothing() {
        val chat = openChat()
        anna.connect()
        val frames = Collections.synchronizedList(mutableListOf<WsMessage>())
        val events = app.container.wsClient.events
        // UNDISPATCHED runs the coroutine right away up to its first suspension, so the collector
        // is already subscribed before anything is sent below.
        val job = app.container.scope.launch(start = CoroutineStart.UNDISPATCHED) { events.collect { frames += it } }
        send("   ")
        send("Добрый день")
        assertEquals("Добрый день", anna.expect("message.new").message?.text)
        // The app's own message.new echo arrives after any error frame the blank send would have
        // caused, so once it is here the check below is meaningful.
        waitUntil { frames.any { it.type == "message.new" } }
        job.cancel()
        // The server answers a blank message with an error frame, which would come before the echo.
        assertTrue(frames.none { it.type == "error" })
        // Only openChat's default "Привет" and the sent text are stored. The blank input added
        // nothing.
        assertEquals(listOf("Привет", "Добрый день"), store.messages(chat.id).map { it.text })
    }

    @Test
    fun aLiveMessageAndTheReadMarkOnMyMessageShow() {
        val chat = openChat("Привет")
        waitFor("Привет")
        anna.say(chat.id, "Живое сообщение")
        waitFor("Живое сообщение")
        send("Моё")
        // waitFor matches substrings, so "✓" would also match "✓✓". The next line checks that only
        // the single mark is shown.
        waitFor("✓")
        rule.onAllNodes(hasText("✓✓", substring = true)).assertCountEquals(0)
        // Anna's read call makes the server push message.read to "me", which turns the single mark
        // into "✓✓".
        anna.call<MarkReadResponse>(HttpMethod.Post, "/api/chats/${chat.id}/read")
        waitFor("✓✓")
    }

    @Test
    fun typingShowsBothWays() {
        anna.connect()
        val chat = openChat()
        // Peer.send waits for the socket that connect opened, so connect has to come first.
        anna.send(WsMessage(type = "typing", chatId = chat.id, typing = true))
        waitFor("Анна печатает")
        // One typed character is enough for the app to send typing=true, and Anna receives it.
        rule.onNode(hasSetTextAction()).performTextInput("п")
        assertEquals(true, anna.expect("typing").typing)
    }

    @Test
    fun aPhotoIsSentAndOpensFullScreenRotatesAndCloses() {
        val chat = openChat()
        rule.onNodeWithContentDescription("Фото").performClick()
        // The three bytes are not a real image. The test only needs the upload to succeed and a
        // message with an imageUrl to be stored.
        pick(File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        waitUntil { store.messages(chat.id).any { it.imageUrl.isNotBlank() } }
        // The attach button has the same "Фото" description, so the Button role is excluded to
        // reach the picture inside the message.
        val photo = hasContentDescription("Фото") and !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        rule.waitUntil(10_000) { rule.onAllNodes(photo).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(photo).performClick()
        // The viewer reports its rotation through StateDescription. A single "Повернуть" takes it
        // from "0°" to "90°".
        val angle = { a: String -> SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, a) }
        rule.onNodeWithContentDescription("Просмотр фото").assert(angle("0°"))
        rule.onNodeWithContentDescription("Повернуть").performClick()
        rule.onNodeWithContentDescription("Просмотр фото").assert(angle("90°"))
        rule.onNodeWithContentDescription("Закрыть").performClick()
        rule.onNodeWithContentDescription("Просмотр фото").assertDoesNotExist()
    }

    @Test
    fun aFileIsSentAndOpensThroughTheFileProvider() {
        val chat = openChat()
        rule.onNodeWithContentDescription("Файл").performClick()
        pick(File.createTempFile("notes", ".txt").apply { writeText("заметки") })
        waitUntil { store.messages(chat.id).any { it.fileUrl.isNotBlank() } }
        // single() fails unless exactly one file message exists. Its stored fileName is the text
        // the message row shows.
        val name = store.messages(chat.id).single { it.fileUrl.isNotBlank() }.fileName
        waitFor(name)
        rule.onNodeWithText(name).performClick()
        // The file is opened asynchronously after tapping, so the test polls until an ACTION_VIEW
        // start has been recorded.
        waitUntil { shadowOf(rule.activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val view = shadowOf(rule.activity).nextStartedActivity
        // The file is handed over as a content Uri under the app's FileProvider authority, with
        // read permission granted.
        assertEquals("content://${app.packageName}.fileprovider", "${view.data?.scheme}://${view.data?.authority}")
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The opened file is cached as cacheDir/files/<name> and must hold the uploaded text.
        assertEquals("заметки", File(app.cacheDir, "files/$name").readText())
    }

    @Test
    fun twoSelectedMessagesAreForwardedToAnotherChat() {
        // Pyotr's chat is created before openChat signs the app in, so it is already in the list
        // that forwarding offers.
        val other = Peer("petr", "Пётр").chatWithMe()
        val chat = openChat("Первое", "Второе")
        waitFor("Второе")
        // A long press starts selection mode. The plain click on the second message then adds it,
        // which gives "Выбрано: 2".
        rule.onNodeWithText("Первое").performTouchInput { longClick() }
        rule.onNodeWithText("Второе").performClick()
        waitFor("Выбрано: 2")
        rule.onNodeWithContentDescription("Переслать").performClick()
        waitFor("Пётр")
        rule.onNodeWithText("Пётр").performClick()
        waitUntil { store.messages(other.id).size == 2 }
        val forwards = store.messages(other.id)
        assertEquals(listOf("Первое", "Второе"), forwards.map { it.text })
        // Each forward points at its source in the same order; the source chat holds exactly these
        // two messages.
        assertEquals(store.messages(chat.id).map { it.id }, forwards.map { it.forwardedFromId })
        // After the forward the app is on a chat screen again.
        waitFor("Аудиозвонок", byDescription = true)
    }

    @Test
    fun anEmojiLandsInTheField() {
        openChat()
        rule.onNodeWithContentDescription("Эмодзи").performClick()
        rule.onNodeWithText("👍").performClick()
        // Choosing from the emoji panel puts the emoji into the input field.
        rule.onNode(hasSetTextAction()).assert(hasText("👍"))
    }
}
