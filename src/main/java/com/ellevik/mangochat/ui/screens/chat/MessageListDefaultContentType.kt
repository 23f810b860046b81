package com.ellevik.mangochat.ui.screens.chat

// Default content type for every item: none.
private object MessageListDefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for any item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
