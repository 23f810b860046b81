/*
 * Notification schedule: an enabled flag plus a window in minutes after midnight, 540 to 1080 by
 * default.
 */
package com.ellevik.mangochat.data.prefs

data class NotificationPrefs(
    val enabled: Boolean = false,
    val startMinutes: Int = 9 * 60,
    val endMinutes: Int = 18 * 60
)
