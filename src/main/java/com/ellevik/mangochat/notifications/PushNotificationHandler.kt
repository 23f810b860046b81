/*
 * Handles an incoming push for a new message: it drops other push types, skips while the app is in
 * the foreground, and drops pushes without an id or with an id seen before, using
 * RecentMessageTracker. The chat's cache is then cleared in the background whether or not a
 * notification follows. If the schedule allows it, a notification is posted on the container
 * scope, with sound set from the current session user.
 */
package com.ellevik.mangochat.notifications

import android.content.Context
import android.util.Log
import com.ellevik.mangochat.MangoChatApp
import com.ellevik.mangochat.data.prefs.SessionState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Обработка входящего push о новом сообщении: дедуп, сброс кэша чата
 * и показ уведомления, если приложение в фоне и расписание это позволяет.
 */
object PushNotificationHandler {

    fun handle(
        context: Context,
        type: String?,
        messageId: String?,
        chatId: String?,
        senderName: String?,
        body: String?,
        unreadStr: String?,
    ) {
        // A null or unknown type ends handling with no side effects.
        if (type != "message.new") return
        // В foreground сообщение обрабатывает WS
        if (AppForegroundState.isForeground()) {
            Log.d("MangoChat", "push message while foreground, WS handles it")
            return
        }
        // Пуш без messageId или с уже виденным messageId пропускается как дубликат
        if (messageId == null || !RecentMessageTracker.markSeen(messageId)) {
            Log.d("MangoChat", "push duplicate message, skip: $messageId")
            return
        }

        val app = context.applicationContext as? MangoChatApp ?: return
        if (chatId != null) {
            app.container.scope.launch {
                // runCatching swallows any failure, so a failed cache clear is not rethrown from
                // the launched coroutine.
                runCatching { app.container.chatRepository.clearChatCache(chatId) }
            }
        }
        if (!app.container.notificationSettings.shouldNotify()) {
            Log.d("MangoChat", "push message suppressed by schedule")
            return
        }

        // A missing or non-numeric count such as "abc" falls back to 1, while "5" gives 5.
        val unread = unreadStr?.toIntOrNull() ?: 1
        app.container.scope.launch {
            val soundsEnabled = runCatching {
                // first() reads the current session once; if the user is not authenticated, or an
                // error occurs, sound stays on.
                val s = app.container.sessionManager.state.first()
                (s as? SessionState.Authenticated)?.user?.soundsEnabled ?: true
            }.getOrDefault(true)
            NotificationHelper.post(
                context = context,
                senderName = senderName.orEmpty(),
                body = body.orEmpty(),
                unread = unread,
                silent = !soundsEnabled,
            )
        }
    }
}
