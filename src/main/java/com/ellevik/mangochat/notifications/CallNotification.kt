/*
 * Builds the call-service notifications on one shared channel. A common builder sets the peer
 * name, call category, ongoing flag and a tap intent to the launcher activity. Incoming calls add
 * high priority, ongoing calls alert only once, and cancel removes the notification at the fixed
 * id.
 */
package com.ellevik.mangochat.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ellevik.mangochat.R

/**
 * Notifications of the call service. Its channel is soundless, since CallRinger plays the ringtone.
 */
object CallNotification {
    /**
     * Once created, a channel keeps its sound and importance, so changing these here affects only
     * fresh installs.
     */
    private const val CHANNEL = "calls"

    /** The id CallService posts its foreground notification under. */
    private const val ID = 1000

    /**
     * Only callType video picks the video text; any other value reads as an audio call.
     */
    fun buildIncoming(context: Context, peerName: String, callType: String): Notification =
        builder(context, peerName, if (callType == "video") "Входящий видеозвонок" else "Входящий звонок")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

    /** Used for outgoing and active calls; updates do not alert again. */
    fun buildOngoing(context: Context, peerName: String): Notification =
        builder(context, peerName, "Идёт звонок").setOnlyAlertOnce(true).build()

    fun cancel(context: Context) = NotificationManagerCompat.from(context).cancel(ID)

    private fun builder(context: Context, peerName: String, text: String): NotificationCompat.Builder {
        // The channel is created again on every build; doing so with the same id is allowed.
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Звонки")
                .setSound(null, null)
                .build(),
        )
        // When there is no launcher intent this is null, and tapping does nothing.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(peerName.ifBlank { "Звонок" })
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(launch?.let {
                // Request code 1 keeps this PendingIntent apart from the message notifications,
                // which use 0.
                PendingIntent.getActivity(context, 1, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            })
    }
}
