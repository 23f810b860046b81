package com.ellevik.mangochat

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ellevik.mangochat.data.prefs.SessionState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    @Test
    fun registerFromTheLoginScreenOpensTheChatListWithTheSocketConnected() {
        waitFor("Войти")
        rule.onNodeWithText("Нет аккаунта? Регистрация").performClick()
        rule.onNodeWithText("Имя пользователя").performTextInput("olga")
        rule.onNodeWithText("Отображаемое имя").performTextInput("Ольга")
        rule.onNodeWithText("Email").performTextInput("olga@test.local")
        rule.onNodeWithText("Пароль").performTextInput("secret1")
        rule.onNodeWithText("Зарегистрироваться").performClick()
        waitFor("Новый чат", byDescription = true)
        val session = runBlocking { app.container.sessionManager.state.first() }
        assertTrue(session is SessionState.Authenticated)
        waitUntil { TestServer.server.socketCount((session as SessionState.Authenticated).user.id) > 0 }
    }
}
