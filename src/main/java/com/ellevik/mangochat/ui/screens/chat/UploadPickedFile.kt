/*
 * Looks up a picked file's display name and bytes, then uploads both through the view model.
 */
package com.ellevik.mangochat.ui.screens.chat

import android.net.Uri
import android.provider.OpenableColumns

import com.ellevik.mangochat.ui.viewmodel.ChatViewModel

/** Отправить выбранный файл: имя + содержимое. */
internal suspend fun uploadPickedFile(vm: ChatViewModel, context: android.content.Context, uri: Uri) {
    // A failed query, null cursor, missing column or empty cursor all fall back to the name
    // "file".
    val name = runCatching {
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && c.moveToFirst()) c.getString(idx) else "file"
        }
    }.getOrNull() ?: "file"
    // Unlike the name, unreadable content stops the upload entirely.
    val bytes = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull() ?: return
    vm.uploadAndSendFile(bytes, name)
}
