/*
 * Draws one emoji from the list as a tappable text cell in a lazy grid, looking it up by index and
 * passing taps to the emoji callback.
 */
package com.ellevik.mangochat.ui.screens.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class EmojiGridItem(
    private val items: List<String>,
    private val onEmojiClick: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within the items list.
        val emoji = items[index]
        Text(
            text = emoji,
            fontSize = 26.sp,
            modifier = Modifier
                .clickable(
                    onClick = remember(onEmojiClick, emoji) {
                        // Remembered by callback and emoji, so recomposition reuses the same
                        // handler until either one changes.
                        EmojiClickAction(onEmojiClick, emoji)
                    },
                )
                .padding(4.dp),
        )
    }
}
