/*
 * Renders one tappable row in the forward-target list, showing the chat's avatar and title plus a
 * member-count line for group chats, and passes the chat back through onPick when tapped.
 */
package com.ellevik.mangochat.ui.screens.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.ui.components.UserAvatar
import com.ellevik.mangochat.ui.util.titleFor

@Composable
internal fun ForwardDialogItem(chat: Chat, onPick: (Chat) -> Unit, currentUserId: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onPick(chat) }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title depends on currentUserId and is used both as the avatar name and as the text
        // line.
        UserAvatar(name = chat.titleFor(currentUserId), avatarUrl = chat.avatarUrl, size = 34.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(chat.titleFor(currentUserId), style = MaterialTheme.typography.bodyLarge)
            // Only chats whose type is exactly "group" get the subtitle, which shows members.size,
            // so a group with 3 members shows 3.
            if (chat.type == "group") {
                Text(
                    "Группа · ${chat.members.size} участников",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
