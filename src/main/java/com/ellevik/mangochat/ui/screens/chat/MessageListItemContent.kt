/*
 * Renders the message at a lazy-list index as a MessageBubble, passing the image and file
 * callbacks through unchanged and binding the selection toggle to that message's id.
 */
package com.ellevik.mangochat.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ellevik.mangochat.data.model.Message

internal class MessageListItemContent(
    private val items: List<Message>,
    private val currentUserId: String,
    private val onImageClick: (String) -> Unit,
    private val onFileClick: (String) -> Unit,
    private val selectionMode: Boolean,
    private val selectedIds: Set<String>,
    private val onToggleSelect: (String) -> Unit,
) : @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val msg = items[index]
        // Own only when the sender id equals the current user id exactly.
        val isOwn = msg.senderId == currentUserId
        MessageBubble(
            message = msg,
            isOwn = isOwn,
            onImageClick = onImageClick,
            onFileClick = onFileClick,
            selectionMode = selectionMode,
            selected = msg.id in selectedIds,
            onToggleSelect = { onToggleSelect(msg.id) },
        )
    }
}
