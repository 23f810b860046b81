/*
 * Posts one message notification per sender name. On API 33 and up it returns early without the
 * POST_NOTIFICATIONS grant. Otherwise it picks and creates the normal or silent channel and builds
 * a notification that opens the launcher activity and is removed when tapped. A SecurityException
 * from posting is logged, not thrown.
 */
package com.ellevik.mangochat.notifications

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ellevik.mangochat.R

/**
 * System notification about a new message. Silent ones go to a channel without sound or
 * vibration; without notification permission nothing is posted.
 */
object NotificationHelper {
    private const val CHANNEL = "messages"
    /**
     * Silence needs its own channel, because a channel's sound cannot be changed after it is
     * created.
     */
    private const val CHANNEL_SILENT = "messages_silent"

    /** One notification per sender: a newer message from the same sender replaces it. */
    fun post(context: Context, senderName: String, body: String, unread: Int, silent: Boolean) {
        // Below API 33 there is no runtime grant to check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val manager = NotificationManagerCompat.from(context)
        val channel = if (silent) CHANNEL_SILENT else CHANNEL
        // The channel is created on every post; the same id keeps its first settings.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(channel, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(if (silent) "Сообщения без звука" else "Сообщения")
                .apply { if (silent) setSound(null, null).setVibrationEnabled(false) }
                .build(),
        )
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // setNumber always gets the unread count, but the subtext shows only above 1: 3 gives a
        // count line, 1 gives none.
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(senderName.ifBlank { "Новое сообщение" })
            .setContentText(body)
            .setNumber(unread)
            .setSubText(if (unread > 1) "Непрочитанных: $unread" else null)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(launch?.let {
                // Request code 0 with FLAG_UPDATE_CURRENT, so all message notifications share one
                // PendingIntent that is refreshed on each post.
                PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            })
            .build()
        try {
            // The id is the name's hash, so a later message from the same name, or from a name
            // with an equal hash, replaces the notification.
            manager.notify(senderName.hashCode(), notification)
        } catch (e: SecurityException) {
            // The notification is dropped and a warning is logged under the MangoChat tag.
            Log.w("MangoChat", "notification not posted: ${e.message}")
        }
    }
}
