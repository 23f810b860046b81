package com.ellevik.mangochat.ui.screens.chat

import com.ellevik.mangochat.data.model.Chat

/**
 * Click handler for a forward-dialog chat row; passes the chat's id to the pick callback.
 */
internal class ChatPickAction(
    private val onPick: (String) -> Unit,
    private val chat: Chat,
) : () -> Unit {
    /**
     * Only the chat's id reaches the callback, not the Chat object.
     */
    override fun invoke() = onPick(chat.id)
}
