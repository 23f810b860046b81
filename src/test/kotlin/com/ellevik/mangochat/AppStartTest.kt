package com.ellevik.mangochat

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.data.prefs.SessionState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @After
    fun stopApp() = stop(ApplicationProvider.getApplicationContext())

    @Test
    fun appStartsUnauthenticatedAndCachesMessagesInRoom() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<MangoChatApp>()
        assertEquals(SessionState.Unauthenticated, app.container.sessionManager.state.first())

        val sender = User(id = "u1", username = "anna", displayName = "Анна", avatarUrl = "")
        val repo = app.container.chatRepository
        repo.saveMessage(Message(id = "m1", chatId = "c1", senderId = "u1", sender = sender, text = "Привет", createdAt = "2026-01-01T10:00:00Z"))

        val cached = repo.getMessages("c1").single()
        assertEquals("Привет", cached.text)
        assertEquals("Анна", cached.sender?.displayName)
        assertEquals("2026-01-01T10:00:00Z", cached.createdAt)
    }
}
