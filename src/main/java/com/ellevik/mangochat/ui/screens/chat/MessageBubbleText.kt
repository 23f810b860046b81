package com.ellevik.mangochat.ui.screens.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ellevik.mangochat.data.model.Message

@Composable
internal fun MessageBubbleText(isMine: Boolean, message: Message) {
    // codeBg only colours the code spans built by messageText, and it switches with isMine just as
    // the text colour does.
    val codeBg = if (isMine) androidx.compose.ui.graphics.Color(0xFF90CAF9)
    else androidx.compose.ui.graphics.Color(0xFF1565C0)
    Text(
        text = messageText(message.text, codeBg),
        color = if (isMine) androidx.compose.ui.graphics.Color(0xFF212121) else androidx.compose.ui.graphics.Color.White
    )
}
