/*
 * Shows a message's text, choosing the text color and the code background by whether the message
 * is the user's own.
 */
package com.ellevik.mangochat.ui.screens.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.ui.theme.MangoDark

@Composable
internal fun MessageBubbleText(isMine: Boolean, message: Message) {
    // codeBg is passed to messageText, which builds the displayed text.
    val codeBg = if (isMine) Color(0xFF90CAF9)
    else Color(0xFF1565C0)
    Text(
        text = messageText(message.text, codeBg),
        color = if (isMine) MangoDark else Color.White
    )
}
