/*
 * Wraps a message and a callback as a no-argument function that passes the message id on invoke.
 */
package com.ellevik.mangochat.ui.screens.chat

import com.ellevik.mangochat.data.model.Message

private class MessageToggleSelect(
  private val onToggleSelect: (String) -> Unit,
  private val message: Message,
) : () -> Unit {
    override fun invoke() {
        toggleSelect()
    }


  private fun toggleSelect() {
    onToggleSelect(message.id)
  }
}
