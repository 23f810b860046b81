/*
 * Stores the notification schedule in a preferences DataStore and decides whether a notification
 * may be shown now. The prefs flow reads stored keys with the same defaults. shouldNotify reads
 * the volatile current snapshot instead, so it never suspends. That snapshot starts at defaults
 * and changes only through updateSnapshot, which save calls after its write.
 */
package com.ellevik.mangochat.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.notificationDataStore: DataStore<Preferences> by preferencesDataStore(name = "mangochat_notifications")

class NotificationSettings(private val context: Context) {

    val prefs: Flow<NotificationPrefs> = context.notificationDataStore.data.map { prefs ->
        NotificationPrefs(
            enabled = prefs[KEY_ENABLED] ?: false,
            startMinutes = prefs[KEY_START] ?: (9 * 60),
            endMinutes = prefs[KEY_END] ?: (18 * 60)
        )
    }

    /** Synchronous snapshot for fast checks. Updated on every save. */
    @Volatile
    var current: NotificationPrefs = NotificationPrefs()
        private set

    fun updateSnapshot(value: NotificationPrefs) {
        this.current = value
    }

    /**
     * When the schedule is enabled, notifications are allowed only inside [start, end);
     * a start after the end makes the window wrap past midnight.
     */
    fun shouldNotify(): Boolean {
        val cur = current
        // A disabled schedule places no limit, so every notification passes.
        if (!cur.enabled) return true
        val now = LocalTime.now()
        val nowMinutes = now.hour * 60 + now.minute
        // An equal start and end gives an empty window here, so nothing passes.
        return if (cur.startMinutes <= cur.endMinutes) {
            nowMinutes in cur.startMinutes until cur.endMinutes
        } else {
            // Example: start 1320 and end 360 allow 1410 (23:30) and 300 (05:00), but block 720
            // (noon).
            nowMinutes >= cur.startMinutes || nowMinutes < cur.endMinutes
        }
    }

    suspend fun save(prefs: NotificationPrefs) {
        context.notificationDataStore.edit {
            it[KEY_ENABLED] = prefs.enabled
            it[KEY_START] = prefs.startMinutes
            it[KEY_END] = prefs.endMinutes
        }
        // The snapshot updates only after the edit returns, so a failed write leaves current
        // unchanged.
        updateSnapshot(prefs)
    }

    private companion object {
        /**
         * These strings are the stored key names, so renaming them drops saved values.
         */
        val KEY_ENABLED = booleanPreferencesKey("schedule_enabled")
        val KEY_START = intPreferencesKey("schedule_start_minutes")
        val KEY_END = intPreferencesKey("schedule_end_minutes")
    }
}
