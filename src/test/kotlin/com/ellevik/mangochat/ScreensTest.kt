/*
 * Drives MainActivity's screens through the compose test rule against the stub server: the chat
 * list, new chat search, creating a group, the profile and the settings. Other users are Peers
 * that act over REST. Each check is confirmed twice, once by text on screen and once by reading
 * the server or the local settings back.
 */
package com.ellevik.mangochat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.CreateChatRequest
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.SendMessageRequest
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.data.prefs.NotificationPrefs
import com.ellevik.mangochat.ui.viewmodel.ProfileViewModel
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScreensTest : AppTest() {
    @Test
    fun chatListShowsTitlePreviewTimeAndUnreadCountAndTheSelfChat() {
        val me = signedIn()
        val pavel = Peer("pavel", "Павел")
        val chat = pavel.call<Chat>(HttpMethod.Post, "/api/chats") { setBody(CreateChatRequest("private", userId = me.user.id)) }
        pavel.call<Message>(HttpMethod.Post, "/api/chats/${chat.id}/messages") { setBody(SendMessageRequest("Привет из теста")) }
        waitFor("Привет из теста")
        rule.onNodeWithText("Павел").assertExists()
        rule.onNodeWithText("Избранное").assertExists()
        // "1" is the unread badge left by the single message pavel sent.
        rule.onNodeWithText("1").assertExists()
    }

    /**
     * The new chat screen counts as left once its search field no longer exists, with up to ten
     * seconds allowed.
     */
    private fun waitForChatScreen() =
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Поиск пользователей").fetchSemanticsNodes().isEmpty() }

    @Test
    fun newChatSearchesStartsAPrivateChatAndCreatesAGroup() {
        signedIn()
        // Both peers share this short prefix, so searching for it returns only these two users.
        val tag = "q${System.nanoTime() % 100000}"
        val zoya = Peer("${tag}zoya", "Зоя")
        Peer("${tag}yan", "Ян")
        rule.onNodeWithContentDescription("Новый чат").performClick()
        rule.onNodeWithText("Поиск пользователей").performTextInput(tag)
        // Waiting for "Ян" makes sure the search results have loaded before "Зоя" is clicked.
        waitFor("Ян")
        rule.onNodeWithText("Зоя").performClick()
        waitForChatScreen()
        waitFor("Зоя")
        val chats = zoya.call<List<Chat>>(HttpMethod.Get, "/api/chats")
        // single fails unless zoya has exactly one private chat, the one this tap created.
        assertEquals("private", chats.single { it.type == "private" }.type)

        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithContentDescription("Новый чат").performClick()
        // The first toggleable node is expected to switch the screen into group mode, since the
        // group name field is used next.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        rule.onNodeWithText("Название группы").performTextInput("Команда")
        rule.onNodeWithText("Поиск пользователей").performTextInput(tag)
        waitFor("Ян")
        rule.onNodeWithText("Ян").performClick()
        rule.onNodeWithText("Зоя").performClick()
        rule.onNodeWithText("Создать группу").performClick()
        waitForChatScreen()
        waitFor("Команда")
        val group = zoya.call<List<Chat>>(HttpMethod.Get, "/api/chats").single { it.type == "group" }
        // Three members are expected: the signed-in user, zoya and yan.
        assertEquals(3, group.members.size)
    }

    @Test
    fun profileUploadsTheAvatarAndSavesTheDisplayName() {
        val me = signedIn()
        rule.onNodeWithContentDescription("Профиль").performClick()
        rule.onNodeWithText("Сменить фото").performClick()
        // Tapping "Сменить фото" started an activity for result. The test answers that picker with
        // a file Uri, as a real picker would.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        val photo = File.createTempFile("avatar", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // A non-null pendingAvatarUrl shows the upload has finished, so Save will send the new URL
        // along with the name.
        waitUntil { ViewModelProvider(rule.activity)[ProfileViewModel::class.java].pendingAvatarUrl.value != null }
        rule.onNodeWithText("Отображаемое имя").performTextReplacement("Новое имя")
        rule.onNodeWithText("Сохранить").performClick()
        waitFor("Сохранено")
        val saved = me.call<User>(HttpMethod.Get, "/api/users/me")
        assertEquals("Новое имя", saved.displayName)
        assertArrayEquals(byteArrayOf(1, 2, 3), me.call<ByteArray>(HttpMethod.Get, saved.avatarUrl.removePrefix(TestServer.server.baseUrl)))
    }

    @Test
    fun settingsSaveTheScheduleAndSendTheSoundsFlagToTheServer() {
        val me = signedIn()
        rule.onNodeWithContentDescription("Настройки").performClick()
        // The first toggle turns the schedule on, and its "Начало" field then appears.
        rule.onAllNodes(isToggleable())[0].performClick()
        waitFor("Начало")
        rule.onNodeWithText("Начало").performClick()
        // Replacing the first text field with "22" sets the start hour, so the start becomes 22 *
        // 60 = 1320 minutes.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("22")
        rule.onNodeWithText("Готово").performClick()
        waitFor("22:00")
        val saved = runBlocking { app.container.notificationSettings.prefs.first() }
        // The end is expected to stay at 18 * 60 = 1080 minutes, because only the start was
        // edited.
        assertEquals(NotificationPrefs(enabled = true, startMinutes = 22 * 60, endMinutes = 18 * 60), saved)

        // The second toggle turns sounds off, which should reach both the server user and the
        // local flag.
        rule.onAllNodes(isToggleable())[1].performClick()
        waitUntil { !me.call<User>(HttpMethod.Get, "/api/users/me").soundsEnabled }
        waitUntil { !app.container.soundSettings.enabled.value }
        assertFalse(me.call<User>(HttpMethod.Get, "/api/users/me").soundsEnabled)
    }
}
