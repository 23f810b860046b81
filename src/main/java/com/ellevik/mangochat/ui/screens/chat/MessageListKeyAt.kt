package com.ellevik.mangochat.ui.screens.chat

// Maps an item index to the key of the item at that index.
private class MessageListKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must lie within items, or the list lookup throws.
        return key(items[index])
    }
}
