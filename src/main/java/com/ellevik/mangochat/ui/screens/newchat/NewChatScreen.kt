/*
 * Searches users and starts either a private chat or a new group. Typing sends each query to
 * NewChatViewModel and shows its results. In normal mode a tap on a user asks the view model for a
 * private chat. In group mode a tap only adds or removes that user's id in a local set, and a
 * separate button creates the group. When the view model reports a created chat id, the screen
 * opens it and then tells the view model the id was used.
 */
package com.ellevik.mangochat.ui.screens.newchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ellevik.mangochat.ui.components.ScreenBar
import com.ellevik.mangochat.ui.components.UserAvatar
import com.ellevik.mangochat.ui.viewmodel.NewChatViewModel

/** Search users: a tap starts a private chat, or in group mode picks members for a new group. */
@Composable
fun NewChatScreen(onOpen: (String) -> Unit, onBack: () -> Unit, vm: NewChatViewModel = viewModel()) {
    // Four view model flows drive the screen: search results, two busy flags and the id of a chat
    // that was just created.
    val results by vm.searchResults.collectAsState()
    val searching by vm.isSearching.collectAsState()
    val creating by vm.creating.collectAsState()
    val created by vm.createdChatId.collectAsState()
    // This form state is remembered only across recompositions. `picked` holds user ids and is
    // kept when group mode is switched off and on again.
    var query by remember { mutableStateOf("") }
    var group by remember { mutableStateOf(false) }
    var groupName by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf(setOf<String>()) }
    // The effect runs whenever the created id changes and does nothing while it is null. onOpen
    // runs before consumeCreatedChatId, so navigation gets the id before the view model is told it
    // was used.
    LaunchedEffect(created) {
        created?.let { onOpen(it); vm.consumeCreatedChatId() }
    }
    Scaffold(topBar = { ScreenBar("Новый чат", onBack) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Группа", Modifier.weight(1f))
                Switch(checked = group, onCheckedChange = { group = it })
            }
            if (group) {
                OutlinedTextField(groupName, { groupName = it }, Modifier.fillMaxWidth(), label = { Text("Название группы") }, singleLine = true)
                // The button needs a non-blank name, at least one member and no create already
                // running. Since the name is checked with isNotBlank, the trimmed name sent is
                // never empty.
                Button(
                    onClick = { vm.createGroup(groupName.trim(), picked.toList()) },
                    enabled = groupName.isNotBlank() && picked.isNotEmpty() && !creating,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Создать группу") }
            }
            // Every keystroke updates the field and calls vm.search with the full current text,
            // including an empty string after clearing.
            OutlinedTextField(query, { query = it; vm.search(it) }, Modifier.fillMaxWidth(), label = { Text("Поиск пользователей") }, singleLine = true)
            // One bar serves both busy states, so it stays up while either a search or a create is
            // running.
            if (searching || creating) LinearProgressIndicator(Modifier.fillMaxWidth())
            LazyColumn {
                items(results, key = { it.id }) { user ->
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // In group mode the tap toggles the id: tapping a picked user removes
                            // them, and tapping again adds them back. Outside group mode it starts
                            // a private chat instead and changes nothing in `picked`.
                            if (group) picked = if (user.id in picked) picked - user.id else picked + user.id
                            else vm.startPrivateChat(user)
                        }.padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A blank display name falls back to the username, both for the avatar and
                        // for the first line.
                        UserAvatar(name = user.displayName.ifBlank { user.username }, avatarUrl = user.avatarUrl, size = 40.dp)
                        Column(Modifier.weight(1f)) {
                            Text(user.displayName.ifBlank { user.username })
                            Text("@${user.username}")
                        }
                        // The checkbox has no handler of its own and only mirrors `picked`. The
                        // row's click does the toggling.
                        if (group) Checkbox(checked = user.id in picked, onCheckedChange = null)
                    }
                }
            }
        }
    }
}
