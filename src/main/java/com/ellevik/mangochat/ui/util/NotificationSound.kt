/*
 * Plays a one-shot notification sound from a bundled raw resource, and stops the sound from the
 * previous call first so the sounds don't stack.
 */
package com.ellevik.mangochat.ui.util

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import com.ellevik.mangochat.R

object NotificationSound {
    private var ringtone: Ringtone? = null

    fun play(context: Context) {
        try {
            val resolvedUri = Uri.parse(
                "android.resource://${context.packageName}/${R.raw.notification_pixies}",
            )
            // The field keeps the last ringtone so that the next call can stop it.
            ringtone?.stop()
            ringtone = RingtoneManager.getRingtone(context.applicationContext, resolvedUri).apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                play()
            }
            Log.d("MangoChat", "Notification sound playing: $resolvedUri")
        } catch (e: Exception) {
            // Errors are logged with their stack trace and swallowed. If getRingtone or play
            // throws, the field still points to the earlier ringtone, which has already been
            // stopped.
            Log.w("MangoChat", "Failed to play notification sound", e)
        }
    }
}
