package com.ellevik.mangochat.ui.screens.chat

/**
 * Returns null for every item, whatever it is, so no item gets its own key.
 */
object EmojiPickerDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
