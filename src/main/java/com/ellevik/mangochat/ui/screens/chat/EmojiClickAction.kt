package com.ellevik.mangochat.ui.screens.chat

/**
 * Click handler for a single emoji cell; passes the emoji to the click callback.
 */
internal class EmojiClickAction(
    private val onEmojiClick: (String) -> Unit,
    private val emoji: String,
) : () -> Unit {
    /**
     * Fixed to one emoji, so a remembered instance always reports the cell it was built for.
     */
    override fun invoke() = onEmojiClick(emoji)
}
