package com.ellevik.mangochat

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ellevik.mangochat.data.prefs.SessionState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    private fun session() = runBlocking { app.container.sessionManager.state.first() }

    @Test
    fun registerFromTheLoginScreenOpensTheChatListWithTheSocketConnected() {
        waitFor("Войти")
        rule.onNodeWithText("Нет аккаунта? Регистрация").performClick()
        rule.onNodeWithText("Имя пользователя").performTextInput("olga${System.nanoTime()}")
        rule.onNodeWithText("Отображаемое имя").performTextInput("Ольга")
        rule.onNodeWithText("Email").performTextInput("olga${System.nanoTime()}@test.local")
        rule.onNodeWithText("Пароль").performTextInput("secret1")
        rule.onNodeWithText("Зарегистрироваться").performClick()
        waitFor("Новый чат", byDescription = true)
        val user = (session() as SessionState.Authenticated).user
        assertEquals("Ольга", user.displayName)
        waitUntil { TestServer.server.socketCount(user.id) > 0 }
    }

    @Test
    fun registeringATakenEmailShowsTheError() {
        val taken = Peer("taken")
        waitFor("Войти")
        rule.onNodeWithText("Нет аккаунта? Регистрация").performClick()
        rule.onNodeWithText("Имя пользователя").performTextInput("fresh${System.nanoTime()}")
        rule.onNodeWithText("Email").performTextInput("${taken.username}@test.local")
        rule.onNodeWithText("Пароль").performTextInput("secret1")
        rule.onNodeWithText("Зарегистрироваться").performClick()
        waitFor("Не удалось зарегистрироваться. Возможно, имя или email уже заняты")
        assertEquals(SessionState.Unauthenticated, session())
    }

    @Test
    fun wrongPasswordShowsTheErrorAndAnEmptyFieldIsRefusedByTheServer() {
        val kate = Peer("kate")
        waitFor("Войти")
        rule.onNodeWithText("Email").performTextInput("${kate.username}@test.local")
        rule.onNodeWithText("Пароль").performTextInput("wrong")
        rule.onNodeWithText("Войти").performClick()
        waitFor("Неверный email или пароль")
        rule.onNodeWithText("Пароль").performTextReplacement("")
        rule.onNodeWithText("Войти").performClick()
        waitFor("Войти")
        waitFor("Неверный email или пароль")
        assertEquals(SessionState.Unauthenticated, session())
        rule.onNodeWithText("Пароль").performTextReplacement("secret1")
        rule.onNodeWithText("Войти").performClick()
        waitFor("Новый чат", byDescription = true)
    }

    @Test
    fun logoutFromTheChatListAndFromTheProfileStopsTheSocketAndReturnsToLogin() {
        val first = signedIn()
        waitUntil { TestServer.server.socketCount(first.user.id) > 0 }
        rule.onNodeWithContentDescription("Выйти").performClick()
        waitFor("Нет аккаунта? Регистрация")
        waitUntil { TestServer.server.socketCount(first.user.id) == 0 }
        signedIn()
        rule.onNodeWithContentDescription("Профиль").performClick()
        rule.onNodeWithText("Выйти").performClick()
        waitFor("Нет аккаунта? Регистрация")
        assertTrue(session() is SessionState.Unauthenticated)
    }
}
