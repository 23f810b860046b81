/*
 * Edits the signed-in user's display name and avatar, and offers logout. A new avatar is picked
 * through the system content chooser, read into bytes off the main thread and passed to
 * ProfileViewModel.uploadAvatar. The view model then exposes a pending avatar URL, which is shown
 * and saved in place of the current one. Saving sends the trimmed name and that URL. The view
 * model's state supplies the error text, the saved flag and the busy flag.
 */
package com.ellevik.mangochat.ui.screens.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.ui.components.ScreenBar
import com.ellevik.mangochat.ui.components.UserAvatar
import com.ellevik.mangochat.ui.viewmodel.ProfileViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Display name and avatar of the signed-in user, and logout. */
@Composable
fun ProfileScreen(me: User, onBack: () -> Unit, vm: ProfileViewModel = viewModel()) {
    val state by vm.state.collectAsState()
    val pendingAvatar by vm.pendingAvatarUrl.collectAsState()
    // The name field is seeded from me.displayName only once. It is not reset if `me` changes
    // while the screen stays composed.
    var name by remember { mutableStateOf(me.displayName) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A cancelled pick gives a null uri and does nothing. Reading runs on the IO dispatcher. A
    // failed read or a null stream gives null, so nothing is uploaded, and uploadAvatar is called
    // on that IO thread.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                ?.let(vm::uploadAvatar)
        }
    }
    Scaffold(topBar = { ScreenBar("Профиль", onBack) }) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The pending URL wins over the stored one, so a freshly uploaded photo shows before
            // Save is pressed.
            UserAvatar(name = name.ifBlank { me.username }, avatarUrl = pendingAvatar ?: me.avatarUrl, size = 96.dp)
            TextButton(onClick = { pickImage.launch("image/*") }) { Text("Сменить фото") }
            Text("@${me.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Each edit to the name also calls vm.consumeSaved.
            OutlinedTextField(name, { name = it; vm.consumeSaved() }, Modifier.fillMaxWidth(), label = { Text("Отображаемое имя") }, singleLine = true)
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.saved) Text("Сохранено", color = MaterialTheme.colorScheme.secondary)
            // The button is disabled while a save is running. It sends the pending avatar if there
            // is one, otherwise the current avatar.
            Button(
                onClick = { vm.save(name.trim(), pendingAvatar ?: me.avatarUrl) },
                enabled = !state.isSaving,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Сохранить") }
            OutlinedButton(onClick = vm::logout, modifier = Modifier.fillMaxWidth()) { Text("Выйти") }
        }
    }
}
