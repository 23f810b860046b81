/*
 * Edits the notification schedule and the interface sounds switch, reading both from the app
 * container. The schedule comes in as NotificationPrefs, and every change saves a modified copy in
 * a coroutine. The screen redraws when the stored prefs flow emits again, not from local state.
 * Start and end times are kept as minutes after midnight and edited in a 24-hour dialog. The
 * `picker` value decides whether that dialog is open and which end it edits. The sounds setting
 * reports failure through a Result, which is shown as an error line.
 */
package com.ellevik.mangochat.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ellevik.mangochat.MangoChatApp
import com.ellevik.mangochat.data.prefs.NotificationPrefs
import com.ellevik.mangochat.ui.components.ScreenBar
import kotlinx.coroutines.launch

/** The notification schedule and the interface sounds switch. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // The cast throws if the application object is not MangoChatApp.
    val container = (LocalContext.current.applicationContext as MangoChatApp).container
    val schedule = container.notificationSettings
    // `prefs` is collected with schedule.current as its starting value, so the first frame shows
    // the current settings before the flow emits.
    val prefs by schedule.prefs.collectAsState(schedule.current)
    val sounds by container.soundSettings.enabled.collectAsState()
    var soundsError by remember { mutableStateOf<String?>(null) }
    var picker by remember { mutableStateOf<PickerTarget?>(null) }
    val scope = rememberCoroutineScope()
    // Each save runs in the screen's coroutine scope and is not awaited. The trailing Unit makes
    // the lambda return Unit rather than the Job.
    val save = { p: NotificationPrefs -> scope.launch { schedule.save(p) }; Unit }
    Scaffold(topBar = { ScreenBar("Настройки", onBack) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(16.dp)) {
            SwitchRow("Уведомления по расписанию", prefs.enabled) { save(prefs.copy(enabled = it)) }
            if (prefs.enabled) {
                // The time rows show only while scheduling is on. Their values are minutes after
                // midnight.
                TimeRow("Начало", prefs.startMinutes) { picker = PickerTarget.Start }
                TimeRow("Конец", prefs.endMinutes) { picker = PickerTarget.End }
            }
            HorizontalDivider()
            SwitchRow("Звуки интерфейса", sounds) { on ->
                scope.launch {
                    // On success exceptionOrNull is null, so any earlier error message is cleared.
                    // On failure only a fixed message is kept, not the exception.
                    soundsError = container.soundSettings.set(on).exceptionOrNull()?.let { "Не удалось сохранить настройку звуков" }
                }
            }
            soundsError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
    // The dialog is composed only while `picker` is set, so each opening starts from the currently
    // stored time.
    picker?.let { target ->
        val minutes = if (target == PickerTarget.Start) prefs.startMinutes else prefs.endMinutes
        // Minutes are split into hour and minute, so 615 becomes 10:15. On confirm they are joined
        // back, so 22:30 becomes 1350.
        val state = rememberTimePickerState(minutes / 60, minutes % 60, is24Hour = true)
        AlertDialog(
            onDismissRequest = { picker = null },
            confirmButton = {
                TextButton(onClick = {
                    val picked = state.hour * 60 + state.minute
                    save(if (target == PickerTarget.Start) prefs.copy(startMinutes = picked) else prefs.copy(endMinutes = picked))
                    picker = null
                }) { Text("Готово") }
            },
            dismissButton = { TextButton(onClick = { picker = null }) { Text("Отмена") } },
            title = { Text(if (target == PickerTarget.Start) "Начало" else "Конец") },
            text = { TimeInput(state) },
        )
    }
}

/**
 * A labelled switch filling the row width, with the label taking the free space.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Formats minutes after midnight as two-digit hours and minutes, so 65 becomes "01:05" and 1350
 * becomes "22:30". A tap anywhere on the row calls onClick.
 */
@Composable
private fun TimeRow(label: String, minutes: Int, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp)) {
        Text(label, Modifier.weight(1f))
        Text("%02d:%02d".format(minutes / 60, minutes % 60), color = MaterialTheme.colorScheme.primary)
    }
}
