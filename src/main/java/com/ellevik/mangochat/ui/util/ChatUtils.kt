/*
 * Titles a chat: a named group keeps its name, and any other chat shows the first other member's
 * non-blank display name, then that member's username, or the chat name if there is no other
 * member.
 */
package com.ellevik.mangochat.ui.util

import com.ellevik.mangochat.data.model.Chat

fun Chat.titleFor(currentUserId: String): String {
    if (type != "group" || name.isBlank()) {
        val peer = members.firstOrNull { it.id != currentUserId }
        peer?.displayName?.takeIf { it.isNotBlank() }?.let { return it }
        return members.firstOrNull { it.id != currentUserId }?.username ?: name
    }
    return name
}
