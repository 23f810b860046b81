/*
 * Renders one chat through a ChatViewModel keyed by chatId, so each chat id gets its own view
 * model. Chat info, messages and typing users come from its flows. Remembered local state covers
 * the draft, the emoji panel, selected message ids, the forward dialog and the full-screen photo.
 * Picked attachments upload on the IO dispatcher. File taps download into the cache and open in
 * another app. The call buttons go to the container's call manager. While any message is selected,
 * the top bar becomes a selection bar with a forward action.
 */
package com.ellevik.mangochat.ui.screens.chat

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ellevik.mangochat.MangoChatApp
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.ui.components.ScreenBar
import com.ellevik.mangochat.ui.components.closeIconContent
import com.ellevik.mangochat.ui.components.rotateIconContent
import com.ellevik.mangochat.ui.util.ActiveChatTracker
import com.ellevik.mangochat.ui.util.titleFor
import com.ellevik.mangochat.ui.viewmodel.ChatViewModel
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The emoji panel's fixed set, shown in this order; a tap appends one to the draft.
 */
private val EMOJI = listOf("😀", "😂", "😍", "😉", "😢", "😡", "👍", "👎", "🙏", "👏", "🔥", "❤️", "🎉", "🤔", "😎", "🥭")

/**
 * One chat, opened by its id: the messages (newest at the bottom), typing and read marks, the input with
 * emoji and attachments, a photo viewer, and forwarding of messages selected with a long press.
 */
@Composable
fun ChatScreen(chatId: String, me: User, onBack: () -> Unit, vm: ChatViewModel = viewModel(key = chatId)) {
    val context = LocalContext.current
    val container = (context.applicationContext as MangoChatApp).container
    val scope = rememberCoroutineScope()
    // Runs again when the chat id or the user id changes, and passes both to init.
    LaunchedEffect(chatId, me.id) { vm.init(chatId, me.id) }
    // Records this chat as the one on screen. The value returned by ChatIdDisposableEffect is what
    // the effect runs on dispose.
    DisposableEffect(chatId) {
        ActiveChatTracker.currentChatId = chatId
        ChatIdDisposableEffect(chatId)
    }
    val chat by vm.chat.collectAsState()
    // A plain list, not a state read: the lazy list's item count then always matches `content`'s list.
    val messages = vm.messages.collectAsState().value
    val typing by vm.typingUsers.collectAsState()
    // These use remember, not rememberSaveable, so the draft, panels and selection reset on
    // rotation.
    var text by remember { mutableStateOf("") }
    var showEmoji by remember { mutableStateOf(false) }
    // Ids of selected messages; any non-empty set turns on selection mode.
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var forwarding by remember { mutableStateOf(false) }
    var viewing by remember { mutableStateOf<String?>(null) }
    // Empty until the chat loads.
    val title = chat?.titleFor(me.id).orEmpty()
    val listState = rememberLazyListState()
    // Keyed on the count, so any change in size jumps to the last message: 20 to 21 scrolls to
    // index 20. Edits that keep the size do not scroll.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }
    // Back clears the selection first; the next back reaches SignedIn's handler.
    BackHandler(selected.isNotEmpty()) { selected = emptySet() }
    // Typing is reported once when the field becomes non-empty and once when it is emptied.
    val edit = { new: String ->
        if (new.isEmpty() != text.isEmpty()) vm.sendTyping(new.isNotEmpty())
        text = new
    }
    // A cancelled picker gives null and nothing happens. Uploads run in the composition's scope,
    // so leaving the screen cancels them.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { uploadPickedContent(vm, context, uri) }
    }
    // Same flow as photos, for any MIME type.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { uploadPickedFile(vm, context, uri) }
    }
    // Built anew on each composition from the current messages and selection. For a file tap, the
    // name comes from the first message with that URL and is empty if none is found.
    val content = MessageListItemContent(
        messages, me.id,
        onImageClick = { viewing = it },
        onFileClick = { url ->
            val name = messages.firstOrNull { it.fileUrl == url }?.fileName.orEmpty()
            scope.launch { openFile(context, vm, url, name) }
        },
        selectionMode = selected.isNotEmpty(),
        selectedIds = selected,
        onToggleSelect = { id -> selected = if (id in selected) selected - id else selected + id },
    )
    Scaffold(
        topBar = {
            if (selected.isNotEmpty()) {
                // Title shows the count. Back clears the selection, and the action opens the chat
                // picker.
                ScreenBar("Выбрано: ${selected.size}", onBack = { selected = emptySet() }) {
                    IconButton(onClick = { forwarding = true }) { Icon(Icons.AutoMirrored.Filled.Forward, "Переслать") }
                }
            } else {
                // A second line lists the typing users' names joined by commas, so two users give
                // "A, B" before the typing word.
                ScreenBar({
                    Column {
                        Text(title)
                        if (typing.isNotEmpty()) {
                            Text("${typing.values.joinToString()} печатает…", style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }, onBack) {
                    // Both call kinds pass the chat title as the peer name and differ only in the
                    // type string.
                    IconButton(onClick = { container.callManager.startCall(chatId, "audio", title) }) {
                        Icon(Icons.Default.Call, "Аудиозвонок")
                    }
                    IconButton(onClick = { container.callManager.startCall(chatId, "video", title) }) {
                        Icon(Icons.Default.Videocam, "Видеозвонок")
                    }
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            LazyColumn(Modifier.weight(1f), listState) {
                // Keys are message ids, so rows keep their state when the list changes around
                // them.
                items(messages.size, key = { messages[it].id }) { index -> content(this, index) }
            }
            if (showEmoji) {
                // Appending goes through edit, so an emoji in an empty draft also reports typing.
                val cell = EmojiGridItem(EMOJI) { edit(text + it) }
                // Columns are at least 44dp wide, and the panel is capped at 180dp so the message
                // list keeps room.
                LazyVerticalGrid(GridCells.Adaptive(44.dp), Modifier.heightIn(max = 180.dp)) {
                    items(EMOJI.size) { index -> cell.invoke(this, index) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { showEmoji = !showEmoji }) { Icon(Icons.Default.EmojiEmotions, "Эмодзи") }
                IconButton(onClick = { pickPhoto.launch("image/*") }) { Icon(Icons.Default.Image, "Фото") }
                IconButton(onClick = { pickFile.launch("*/*") }) { Icon(Icons.Default.AttachFile, "Файл") }
                OutlinedTextField(text, edit, Modifier.weight(1f), placeholder = { Text("Сообщение") })
                // Sends the current draft, then clears it through edit. That reports typing
                // stopped when the draft was not empty.
                IconButton(onClick = { vm.sendText(text); edit("") }) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить") }
            }
        }
    }
    // Full-screen viewer for the tapped photo. The angle is remembered per URL, so another photo
    // starts at 0.
    viewing?.let { url ->
        var angle by remember(url) { mutableIntStateOf(0) }
        Dialog(onDismissRequest = { viewing = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                AsyncImage(
                    model = url,
                    contentDescription = "Просмотр фото",
                    modifier = Modifier.fillMaxSize().rotate(angle.toFloat()).semantics { stateDescription = "$angle°" },
                )
                Row(Modifier.align(Alignment.TopEnd)) {
                    // Turns in 90-degree steps and wraps 270 back to 0.
                    IconButton(onClick = { angle = (angle + 90) % 360 }, content = rotateIconContent)
                    IconButton(onClick = { viewing = null }, content = closeIconContent)
                }
            }
        }
    }
    // The chat list loads once each time the dialog opens; a failed load leaves it empty.
    if (forwarding) {
        var chats by remember { mutableStateOf(emptyList<Chat>()) }
        LaunchedEffect(Unit) { chats = runCatching { container.chatRepository.getChats() }.getOrDefault(emptyList()) }
        AlertDialog(
            onDismissRequest = { forwarding = false },
            confirmButton = { TextButton(onClick = { forwarding = false }) { Text("Отмена") } },
            title = { Text("Переслать в…") },
            text = {
                LazyColumn {
                    // Forwards the selected messages in list order to the picked chat, then closes
                    // the dialog and clears the selection.
                    items(chats, key = { it.id }) { target ->
                        ForwardDialogItem(target, currentUserId = me.id, onPick = { picked ->
                            vm.forwardMessages(messages.filter { it.id in selected }, picked.id)
                            forwarding = false
                            selected = emptySet()
                        })
                    }
                }
            },
        )
    }
}

/** Fetches the file into the cache folder and opens it with ACTION_VIEW through the FileProvider; a failure shows a toast. */
private suspend fun openFile(context: Context, vm: ChatViewModel, url: String, fileName: String) {
    // A null download becomes an error, so it ends in the toast like any other failure.
    // Cancellation is caught without a toast.
    runCatching {
        val bytes = vm.downloadFile(url) ?: error("download failed")
        // Only the last path segment of the name is used, so the file stays inside cache/files.
        val file = File(context.cacheDir, "files/" + File(fileName).name.ifBlank { "file" })
        // Written on the IO dispatcher; a file with the same name from an earlier open is
        // overwritten.
        withContext(Dispatchers.IO) { file.parentFile?.mkdirs(); file.writeBytes(bytes) }
        // If no provider path covers cache/files, getUriForFile throws and the toast shows.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        // Grants the viewer read access to the URI. With no app able to view it, startActivity
        // throws and the toast shows.
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }.onFailure { if (it !is CancellationException) Toast.makeText(context, "Не удалось открыть файл", Toast.LENGTH_SHORT).show() }
}
