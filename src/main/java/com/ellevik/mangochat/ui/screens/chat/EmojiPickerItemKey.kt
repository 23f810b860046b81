/*
 * Turns a grid index into its item and returns that item's key.
 */
package com.ellevik.mangochat.ui.screens.chat

class EmojiPickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
