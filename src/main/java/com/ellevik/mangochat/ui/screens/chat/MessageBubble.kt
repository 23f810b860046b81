/*
 * Draws a single chat message as a bubble and turns inline backtick spans into monospace text.
 * MessageBubble stacks up to six parts in a fixed order: sender name, forward label, photo, file
 * row, text and time. Each part appears only when its field is non-blank, except the time, which
 * always shows. A single local `tap` builder gives the same click rules to the whole row, the
 * photo and the file row. `messageText` and `formatSize` are pure string helpers with no shared
 * state.
 */
package com.ellevik.mangochat.ui.screens.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.ui.theme.ChatBubbleIn
import com.ellevik.mangochat.ui.theme.ChatBubbleOut
import com.ellevik.mangochat.ui.theme.MangoDark
import com.ellevik.mangochat.ui.util.formatTime

/**
 * One message: own ones on the right in [ChatBubbleOut], others on the left in [ChatBubbleIn] with
 * the sender's name. A long press toggles selection; in selection mode every tap does, instead of
 * opening the photo or file.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    message: Message,
    isOwn: Boolean,
    onImageClick: (String) -> Unit,
    onFileClick: (String) -> Unit,
    selectionMode: Boolean,
    selected: Boolean,
    onToggleSelect: () -> Unit,
) {
    // Builds a click modifier for one area. A long press always calls onToggleSelect. A short tap
    // calls onToggleSelect in selection mode and otherwise runs `action`. The outer row uses an
    // empty action, so in normal mode a plain tap there does nothing but a long press still
    // selects. The photo and the file row carry their own copy, so a tap on them opens the item.
    val tap = { action: () -> Unit ->
        Modifier.combinedClickable(onLongClick = onToggleSelect) { if (selectionMode) onToggleSelect() else action() }
    }
    // The text colour is chosen to contrast with the bubble: dark on own bubbles and white on
    // others. The secondary lines reuse it with lower alpha.
    val fg = if (isOwn) MangoDark else Color.White
    // The background and click modifiers come before the padding, so the selection tint and the
    // touch area cover the padded edges too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.Transparent)
            .then(tap {})
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
    ) {
        // Clip comes before background so the fill takes the rounded shape. The bubble is capped
        // at 300 dp wide and shrinks to fit shorter content.
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (isOwn) ChatBubbleOut else ChatBubbleIn)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // A missing sender becomes an empty string, so the name line is skipped for own
            // messages and for senders with no name.
            val senderName = message.sender?.displayName.orEmpty()
            if (!isOwn && senderName.isNotBlank()) {
                Text(senderName, color = fg, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            }
            if (message.forwardedFromName.isNotBlank()) {
                Text(
                    "Переслано от ${message.forwardedFromName}",
                    color = fg.copy(alpha = 0.8f),
                    fontStyle = FontStyle.Italic,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The photo is cropped to the bubble width and at most 260 dp tall. It is clipped
            // before the tap modifier, so the click feedback follows the rounded corners.
            if (message.imageUrl.isNotBlank()) {
                AsyncImage(
                    model = message.imageUrl,
                    contentDescription = "Фото",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .padding(vertical = 4.dp)
                        .fillMaxWidth()
                        .heightIn(max = 260.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .then(tap { onImageClick(message.imageUrl) }),
                )
            }
            if (message.fileUrl.isNotBlank()) {
                Row(
                    modifier = tap { onFileClick(message.fileUrl) }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("📎", modifier = Modifier.padding(end = 6.dp))
                    Column {
                        // A blank file name falls back to a generic label. The size line only
                        // shows for a positive byte count.
                        Text(message.fileName.ifBlank { "Файл" }, color = fg, fontWeight = FontWeight.Medium)
                        if (message.fileSize > 0) {
                            Text(formatSize(message.fileSize), color = fg.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            if (message.text.isNotBlank()) MessageBubbleText(isOwn, message)
            // Only own messages get ticks. A status of exactly "read" gives two ticks and any
            // other status gives one, so "sent" shows "12:30 ✓".
            Text(
                formatTime(message.createdAt) + if (isOwn) (if (message.status == "read") " ✓✓" else " ✓") else "",
                color = fg.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.align(Alignment.End),
            )
        }
    }
}

/** Text with `code` spans: backticks dropped, code in monospace on [codeBg]; an unclosed backtick stays as typed. */
fun messageText(text: String, codeBg: Color): AnnotatedString = buildAnnotatedString {
    // Splitting on backticks puts code at the odd indices. For example, "a `b` c" gives ["a ",
    // "b", " c"], and "b" is styled. With an odd number of backticks the last part has an odd
    // index. So "x `y" gives ["x ", "y"] and appends "`y" plainly. Empty text yields one empty
    // part and an empty result.
    val parts = text.split('`')
    parts.forEachIndexed { i, part ->
        when {
            i % 2 == 0 -> append(part)
            i == parts.lastIndex -> append("`$part")
            else -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg)) { append(part) }
        }
    }
}

/**
 * Sizes of 1 MiB and up use one decimal in the default locale, so 1572864 becomes "1.5 МБ".
 * Kilobytes use integer division, so 1536 becomes "1 КБ" and 1048575 becomes "1023 КБ".
 */
private fun formatSize(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> "%.1f МБ".format(bytes / (1024.0 * 1024))
    bytes >= 1024 -> "${bytes / 1024} КБ"
    else -> "$bytes Б"
}
