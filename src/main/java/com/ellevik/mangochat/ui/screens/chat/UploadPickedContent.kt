/*
 * Reads every byte behind a picked URI and hands them to the view model for upload.
 */
package com.ellevik.mangochat.ui.screens.chat

import android.net.Uri

import com.ellevik.mangochat.ui.viewmodel.ChatViewModel

/** Отправить выбранный URI: читаем байты из ContentResolver. */
internal suspend fun uploadPickedContent(vm: ChatViewModel, context: android.content.Context, uri: Uri) {
    // A thrown error or a null stream yields null, and the function returns without uploading.
    val bytes = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull() ?: return
    vm.uploadAndSend(bytes)
}
