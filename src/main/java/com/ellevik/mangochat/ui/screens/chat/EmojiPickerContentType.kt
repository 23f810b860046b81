/*
 * Turns a grid index into its item, then returns that item's content type.
 */
package com.ellevik.mangochat.ui.screens.chat

class EmojiPickerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
