package com.ellevik.mangochat.ui.screens.chat

// Maps an item index to the content type of the item at that index.
private class MessageListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index must lie within items; a null content type passes through unchanged.
        return contentType(items[index])
    }
}
