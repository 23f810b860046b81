/*
 * Shows the signed-in user's chat list, with a top bar of actions and a button to start a new
 * chat. ChatListScreen reads two flows from ChatListViewModel: the chats and a loading flag. It
 * asks the view model to refresh on entry and when the user refreshes by hand. Navigation goes
 * back to the caller through the callbacks, while refresh and logout go straight to the view
 * model. Each chat is drawn by ChatRow, which builds its title from the current user's id.
 */
package com.ellevik.mangochat.ui.screens.chatlist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.ui.components.ScreenBar
import com.ellevik.mangochat.ui.components.UserAvatar
import com.ellevik.mangochat.ui.util.formatTime
import com.ellevik.mangochat.ui.util.titleFor
import com.ellevik.mangochat.ui.viewmodel.ChatListViewModel

/** The signed-in user's chats, newest data on every entry, with the ways to every other screen. */
@Composable
fun ChatListScreen(
    vm: ChatListViewModel,
    me: User,
    onOpen: (String) -> Unit,
    onNewChat: () -> Unit,
    onProfile: () -> Unit,
    onSettings: () -> Unit,
) {
    // Both values come from view model flows, so any new chat list or loading change recomposes
    // the screen.
    val chats by vm.chats.collectAsState()
    val loading by vm.isLoading.collectAsState()
    // The effect is keyed on the user id. It reloads on first display and again if another user
    // signs in, but not on every recomposition.
    LaunchedEffect(me.id) { vm.refresh() }
    Scaffold(
        topBar = {
            ScreenBar("MangoChat") {
                IconButton(onClick = vm::refresh) { Icon(Icons.Default.Refresh, "Обновить") }
                IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "Настройки") }
                IconButton(onClick = onProfile) { Icon(Icons.Default.Person, "Профиль") }
                // Logout goes directly to the view model. Any screen change after it is not
                // handled here.
                IconButton(onClick = vm::logout) { Icon(Icons.AutoMirrored.Filled.Logout, "Выйти") }
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNewChat) { Icon(Icons.Default.Add, "Новый чат") }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The progress bar sits above the list rather than replacing it, so old chats stay
            // visible while a refresh runs.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            LazyColumn {
                // Keying by chat id keeps each row's state attached to its chat when the order
                // changes. Ids must be unique in the list, because Compose rejects duplicate keys.
                items(chats, key = { it.id }) { chat ->
                    ChatRow(chat, me.id) { onOpen(chat.id) }
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * One chat entry: avatar, title, last-message preview, time and unread badge. A tap anywhere on
 * the row calls onClick.
 */
@Composable
private fun ChatRow(chat: Chat, myId: String, onClick: () -> Unit) {
    // The title depends on who is viewing, which is why the current user's id is passed in. The
    // same title also feeds the avatar's name.
    val title = chat.titleFor(myId)
    val last = chat.lastMessage
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(name = title, avatarUrl = chat.avatarUrl, size = 48.dp)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The preview picks a photo label first, then the text, then the file name. A message
            // with no photo, text or file name shows an empty line.
            if (last != null) {
                Text(
                    if (last.imageUrl.isNotBlank()) "Фото" else last.text.ifBlank { last.fileName },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The time shows only when there is a last message. The badge shows only for a count above
        // zero, so zero or a negative value hides it.
        Column(horizontalAlignment = Alignment.End) {
            if (last != null) Text(formatTime(last.createdAt), style = MaterialTheme.typography.labelSmall)
            if (chat.unreadCount > 0) Badge { Text("${chat.unreadCount}") }
        }
    }
}
