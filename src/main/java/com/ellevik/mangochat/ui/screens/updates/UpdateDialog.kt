/*
 * Shows the prompt for a new app version. What it shows depends only on the caller-supplied
 * install state, and the dialog keeps no state of its own, so the caller must observe that state
 * and recompose. onUpdate starts the download, and also retries it after a failure; onDismiss
 * closes the dialog. While Downloading, the dialog cannot be dismissed and the confirm button does
 * nothing. The body shows release notes followed by progress or an error, depending on the state.
 */
package com.ellevik.mangochat.ui.screens.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ellevik.mangochat.data.remote.AndroidUpdateInfo
import com.ellevik.mangochat.updater.AndroidInstallState

@Composable
fun UpdateDialog(
    info: AndroidUpdateInfo,
    state: AndroidInstallState,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = {
            // Dismissal is blocked while a download is in progress.
            if (state !is AndroidInstallState.Downloading) onDismiss()
        },
        confirmButton = {
            when (state) {
                // Idle and Failed both call onUpdate, so a retry goes through the same entry point
                // as the first attempt.
                AndroidInstallState.Idle ->
                    TextButton(onClick = onUpdate) { Text("Обновить") }
                is AndroidInstallState.Downloading ->
                    TextButton(onClick = {}) { Text("Скачиваем…") }
                is AndroidInstallState.Failed ->
                    TextButton(onClick = onUpdate) { Text("Ещё раз") }
                // In ReadyToInstall the confirm button has an empty handler, while "Позже" stays
                // available because only Downloading hides it.
                AndroidInstallState.ReadyToInstall ->
                    TextButton(onClick = {}) { Text("…") }
            }
        },
        dismissButton = {
            if (state !is AndroidInstallState.Downloading) {
                // Hidden during Downloading, matching the guard in onDismissRequest.
                TextButton(onClick = onDismiss) { Text("Позже") }
            }
        },
        title = { Text("Доступно обновление v${info.versionName}") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Blank notes add nothing. Other notes are capped at 200dp and scroll within that
                // height, so long notes do not push the progress or error rows away.
                if (info.notes.isNotBlank()) {
                    Text(
                        info.notes,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 200.dp)
                            .verticalScroll(rememberScrollState()),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                when (state) {
                    AndroidInstallState.Idle -> {}
                    is AndroidInstallState.Downloading -> {
                        // Progress is passed as a lambda, so the indicator reads the latest value
                        // each time it draws.
                        LinearProgressIndicator(
                            progress = { state.progress },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp),
                        )
                        // toInt truncates, so progress 0.457 becomes 45.7 and shows as "45%". 100%
                        // appears only when progress reaches 1.0.
                        Text(
                            "Скачивание: ${(state.progress * 100).toInt()}%",
                            modifier = Modifier.padding(top = 6.dp),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    is AndroidInstallState.Failed -> {
                        // The failure message is shown as given, in the theme's error color.
                        Text(
                            "Ошибка: ${state.message}",
                            modifier = Modifier.padding(top = 12.dp),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    AndroidInstallState.ReadyToInstall -> {}
                }
            }
        },
    )
}
