package com.ellevik.mangochat.notifications

import androidx.core.content.ContextCompat
import com.ellevik.mangochat.MangoChatApp
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch

/**
 * The push entry point: data pushes go to the code that handles them, and a new token is
 * registered with the server.
 */
class MangoMessagingService : FirebaseMessagingService() {
    private val container get() = (application as MangoChatApp).container

    /**
     * Runs on a worker thread. Call pushes go to the call manager on the main thread, where its socket
     * events run, so an invite arriving both ways is still seen as one.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        val calls = container.callManager
        when (d["type"]) {
            "message.new" -> PushNotificationHandler.handle(
                applicationContext, d["type"], d["messageId"], d["chatId"], d["senderName"], d["body"], d["unread"],
            )
            // An invite without chatId or callId is dropped; a missing callType means audio, as on the socket.
            "call.invite" -> {
                val chatId = d["chatId"] ?: return
                val callId = d["callId"] ?: return
                onMain { calls.onFcmCallInvite(chatId, callId, d["callType"] ?: "audio", d["callerName"].orEmpty()) }
            }
            "call.end" -> onMain { calls.onFcmCallEnd(d["chatId"], d["callId"]) }
        }
    }

    private fun onMain(block: () -> Unit) = ContextCompat.getMainExecutor(this).execute(block)

    override fun onNewToken(token: String) {
        container.scope.launch { container.registerDevice(token) }
    }
}
