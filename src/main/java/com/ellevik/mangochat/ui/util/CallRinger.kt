/*
 * Plays a looping ringtone from a bundled raw resource until it is stopped, and keeps at most one
 * ringtone referenced. start calls stop first, and stop both halts the ringtone and clears the
 * reference.
 */
package com.ellevik.mangochat.ui.util

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import com.ellevik.mangochat.R

object CallRinger {
    private var ringtone: Ringtone? = null

    fun start(context: Context) {
        stop()
        try {
            val uri = Uri.parse("android.resource://${context.packageName}/${R.raw.pleasant_ringtone}")
            ringtone = RingtoneManager.getRingtone(context.applicationContext, uri).apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                isLooping = true
                play()
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, and ringtone stays null because the assignment
            // only happens after apply completes.
            Log.w("MangoChat", "Call ringer failed: ${e.message}")
        }
    }

    fun stop() {
        runCatching { ringtone?.stop() }
        ringtone = null
    }
}
