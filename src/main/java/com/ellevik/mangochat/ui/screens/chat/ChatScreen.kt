package com.ellevik.mangochat.ui.screens.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.ui.components.ScreenBar
import com.ellevik.mangochat.ui.util.titleFor
import com.ellevik.mangochat.ui.viewmodel.ChatViewModel

/** One chat, opened by its id. */
@Composable
fun ChatScreen(chatId: String, me: User, onBack: () -> Unit, vm: ChatViewModel = viewModel(key = chatId)) {
    LaunchedEffect(chatId, me.id) { vm.init(chatId, me.id) }
    val chat by vm.chat.collectAsState()
    ScreenBar(chat?.titleFor(me.id).orEmpty(), onBack)
}
