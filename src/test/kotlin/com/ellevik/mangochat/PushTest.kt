/*
 * Tests how MangoMessagingService handles push data and new tokens by calling its
 * onMessageReceived and onNewToken directly on a Robolectric-built service, then reading posted
 * notifications from the shadow NotificationManager. Each push gets a fresh google.message_id,
 * while message and chat IDs embed a per-instance tag, so only a repeated messageId counts as a
 * duplicate. The process lifecycle is moved by hand, and @After returns it to the background. Two
 * tests instead send real messages from a Peer through the stub server, so the app receives them
 * over its own WebSocket rather than as a push.
 */
package com.ellevik.mangochat

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.net.Uri
import androidx.core.os.bundleOf
import com.ellevik.mangochat.call.CallState
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.CreateChatRequest
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.SendMessageRequest
import com.ellevik.mangochat.data.model.WsMessage
import com.ellevik.mangochat.data.prefs.NotificationPrefs
import com.ellevik.mangochat.notifications.MangoMessagingService
import com.ellevik.mangochat.ui.util.ActiveChatTracker
import com.google.firebase.messaging.RemoteMessage
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Google's push service is played by calling the service's callbacks directly. */
class PushTest : AppTest() {
    private val service by lazy { Robolectric.buildService(MangoMessagingService::class.java).create().get() }
    /**
     * nanoTime gives each test instance its own prefix, so message and chat IDs never match those
     * of an earlier test in the same process.
     */
    private val tag = "t${System.nanoTime()}"
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * toString on a missing title gives the text "null" instead of failing, so a notification
     * without a title still shows up in the list.
     */
    private fun titles() = shadowOf(manager).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    /**
     * A new google.message_id on every call means two pushes with the same data still reach the
     * service as separate deliveries.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(bundleOf("google.message_id" to "g${System.nanoTime()}", *data)))

    /**
     * The sender becomes the notification title, and the fixed body "Привет" and unread "3" are
     * what the assertions below compare against.
     */
    private fun messagePush(id: String, sender: String) = push(
        "type" to "message.new", "messageId" to "$tag$id", "chatId" to "c$tag", "senderName" to sender,
        "body" to "Привет", "unread" to "3",
    )

    /**
     * Without this, a test that ended in RESUMED would make the next test's pushes look like they
     * arrived in the foreground.
     */
    @After
    fun leaveTheProcessInTheBackground() = foreground(false)

    private fun setSchedule(prefs: NotificationPrefs) = runBlocking { app.container.notificationSettings.save(prefs) }

    @Test
    fun aMessagePushNotifiesInTheBackgroundOnceAndOutsideQuietHours() {
        signedIn()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        foreground(true)
        // Only "Оля" is in the list checked below, which proves this foreground push posted
        // nothing.
        messagePush("fg", "Фёдор") // in the foreground the socket handles it
        foreground(false)
        messagePush("a", "Оля")
        waitUntil { titles().isNotEmpty() }
        assertEquals(listOf("Оля"), titles())
        val n = shadowOf(manager).allNotifications.single()
        assertEquals("Привет", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The unread value "3" becomes both Notification.number and the sub text.
        assertEquals(3, n.number)
        assertEquals("Непрочитанных: 3", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())

        // The same message delivered again shows nothing; the next one does.
        manager.cancelAll()
        messagePush("a", "Оля")
        messagePush("b", "Петя")
        waitUntil { titles().isNotEmpty() }
        // The sleep gives a late duplicate for "a" time to be posted, so the assertion really
        // shows it was skipped.
        Thread.sleep(300) // posting runs on a worker thread
        assertEquals(listOf("Петя"), titles())

        // Quiet hours: a window an hour from now.
        manager.cancelAll()
        // Minutes since midnight, for example 23:30 gives 23 * 60 + 30 = 1410.
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        // The window is where notifications are allowed, and here it lies an hour ahead, so the
        // current time falls outside it. For now = 1410 it runs from (1410 + 60) % 1440 = 30 to
        // 90.
        setSchedule(NotificationPrefs(enabled = true, startMinutes = (now + 60) % 1440, endMinutes = (now + 120) % 1440))
        messagePush("c", "Ваня")
        Thread.sleep(300)
        // The default schedule is saved again before the assertion, so a failing assertion cannot
        // leave the window in place for later tests.
        setSchedule(NotificationPrefs())
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun aLiveMessageInTheBackgroundPostsASilentNotificationWhenSoundsAreOff() {
        val me = signedIn()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // getOrThrow makes a failed save fail the test here instead of later at the channel check.
        runBlocking { app.container.soundSettings.set(false).getOrThrow() }
        // The socket check makes sure the message comes in over the app's live connection and not
        // as a push.
        waitUntil { !app.container.soundSettings.enabled.value && TestServer.server.socketCount(me.user.id) > 0 }
        val olga = Peer("olga", "Оля")
        val chat: Chat = olga.call(HttpMethod.Post, "/api/chats") { setBody(CreateChatRequest("private", userId = me.user.id)) }
        olga.call<Message>(HttpMethod.Post, "/api/chats/${chat.id}/messages") { setBody(SendMessageRequest("в фоне")) }
        waitUntil { titles() == listOf("Оля") }
        // With sounds off, the notification is expected on the messages_silent channel instead of
        // the normal one.
        assertEquals("messages_silent", shadowOf(manager).allNotifications.single().channelId)
    }

    @Test
    fun callPushesRingAndEndTheCall() {
        val calls = app.container.callManager
        push("type" to "call.invite", "chatId" to "c$tag", "callId" to tag, "callType" to "video", "callerName" to "Оля")
        // call.invite should become CallState.Incoming holding chatId, callId, call type and
        // caller name, in that order.
        waitUntil { calls.state.value == CallState.Incoming("c$tag", tag, "video", "Оля") }
        push("type" to "call.end", "chatId" to "c$tag", "callId" to tag)
        // A call.end with the same callId should return the call manager to Idle.
        waitUntil { calls.state.value == CallState.Idle }
    }

    @Test
    fun aNewTokenReachesTheServer() {
        val me = signedIn()
        service.onNewToken("token-$tag")
        waitUntil { "token-$tag" in TestServer.server.deviceTokens(me.user.id) }
    }

    @Test
    fun aLiveMessageSoundsOutsideTheOpenChatOnly() {
        // The ringtone plays through a MediaPlayer, which Robolectric lets play once it knows the sound.
        val sound = DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.notification_pixies}"))
        // An empty MediaInfo for this data source lets ShadowMediaPlayer prepare and start the
        // ringtone.
        ShadowMediaPlayer.addMediaInfo(sound, ShadowMediaPlayer.MediaInfo())
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every player the app creates is recorded, so the test can both find the one that started
        // and count how many were made.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val me = signedIn()
        // Robolectric starts the notification volume at 0.
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        foreground(true)
        waitUntil { TestServer.server.socketCount(me.user.id) > 0 }
        val olga = Peer("olga", "Оля").connect()
        val chat: Chat = olga.call(HttpMethod.Post, "/api/chats") { setBody(CreateChatRequest("private", userId = me.user.id)) }

        olga.send(WsMessage(type = "message.send", chatId = chat.id, text = "первое сообщение"))
        waitFor("первое сообщение")
        assertTrue(players.any { it.dataSource == sound && it.state == ShadowMediaPlayer.State.STARTED })

        // The count taken before the chat is opened is the baseline for the final check.
        val made = players.size
        // Marking the chat as open should silence its messages. The finally block clears it again,
        // so later tests don't inherit an open chat.
        ActiveChatTracker.currentChatId = chat.id
        try {
            olga.send(WsMessage(type = "message.send", chatId = chat.id, text = "второе сообщение"))
            waitFor("второе сообщение")
        } finally {
            ActiveChatTracker.currentChatId = null
        }
        // An unchanged count means the message in the open chat created no new player.
        assertEquals(made, players.size)
    }
}
