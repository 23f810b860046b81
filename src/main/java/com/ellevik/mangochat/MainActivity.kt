/*
 * Hosts the whole Compose UI in one activity. onCreate takes the container from the application
 * object and asks for notification permission on API 33 and up. It then renders the screen picked
 * by the session flow. The call overlay and the update dialog are drawn after that screen in the
 * same Box, so they sit above it. SignedIn does its own routing with a saveable route string:
 * list, new, profile and settings each map to a screen, chat:ID opens a chat, and back returns to
 * the list.
 */
package com.ellevik.mangochat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.data.prefs.SessionState
import com.ellevik.mangochat.ui.screens.auth.AuthScreen
import com.ellevik.mangochat.ui.screens.call.CallOverlay
import com.ellevik.mangochat.ui.screens.chat.ChatScreen
import com.ellevik.mangochat.ui.screens.chatlist.ChatListScreen
import com.ellevik.mangochat.ui.screens.newchat.NewChatScreen
import com.ellevik.mangochat.ui.screens.profile.ProfileScreen
import com.ellevik.mangochat.ui.screens.settings.SettingsScreen
import com.ellevik.mangochat.ui.screens.updates.UpdateDialog
import com.ellevik.mangochat.ui.theme.MangoChatTheme
import com.ellevik.mangochat.ui.viewmodel.ChatListViewModel

/**
 * The app's only Activity: follows the session (login or the chat screens), with the call overlay
 * and the update dialog above every screen.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the application class to be MangoChatApp; anything else throws
        // ClassCastException.
        val container = (application as MangoChatApp).container
        // Asks only on API 33 and up, and only when the permission is not yet granted. The answer
        // is not read here; NotificationHelper checks the grant again before each post.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        setContent {
            MangoChatTheme {
                Box(Modifier.fillMaxSize()) {
                    // Starts at Loading, and shows nothing under the overlays until the session
                    // flow emits.
                    val session by container.sessionManager.state.collectAsState(SessionState.Loading)
                    when (val s = session) {
                        SessionState.Loading -> Unit
                        SessionState.Unauthenticated -> AuthScreen()
                        is SessionState.Authenticated -> SignedIn(s.user)
                    }
                    // Drawn after the session screen in the same Box, so it covers it.
                    CallOverlay(container.callManager)
                    val update by container.updateManager.update.collectAsState()
                    val installState by container.updateManager.installState.collectAsState()
                    // The dialog is shown only while update is non-null. The download and dismiss
                    // actions are passed as method references on the same manager.
                    update?.let {
                        UpdateDialog(it, installState, container.updateManager::download, container.updateManager::dismiss)
                    }
                }
            }
        }
    }
}

/** The signed-in screens; a route of "chat:ID" opens that chat. */
@Composable
private fun SignedIn(me: User) {
    // Activity-scoped, so message alerts keep running while other screens are open.
    val chatList: ChatListViewModel = viewModel()
    // rememberSaveable keeps the route across rotation. It is dropped when SignedIn leaves
    // composition, so the next sign-in starts at list.
    var route by rememberSaveable { mutableStateOf("list") }
    val open = { chatId: String -> route = "chat:$chatId" }
    val back = { route = "list" }
    // Back is taken over only away from the list; on the list it reaches the activity.
    BackHandler(enabled = route != "list", onBack = back)
    // Any route other than the four fixed names is treated as a chat: removePrefix turns chat:42
    // into 42.
    when (route) {
        "list" -> ChatListScreen(chatList, me, open, onNewChat = { route = "new" },
            onProfile = { route = "profile" }, onSettings = { route = "settings" })
        "new" -> NewChatScreen(onOpen = open, onBack = back)
        "profile" -> ProfileScreen(me, onBack = back)
        "settings" -> SettingsScreen(onBack = back)
        else -> ChatScreen(route.removePrefix("chat:"), me, onBack = back)
    }
}
