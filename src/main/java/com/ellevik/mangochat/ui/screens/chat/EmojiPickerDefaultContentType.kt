package com.ellevik.mangochat.ui.screens.chat

/**
 * Returns null for every item, whatever it is, so all items share one content type.
 */
object EmojiPickerDefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
