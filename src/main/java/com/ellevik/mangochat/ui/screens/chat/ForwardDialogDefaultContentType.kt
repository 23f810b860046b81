package com.ellevik.mangochat.ui.screens.chat

/**
 * Every item gets a null content type, whatever the item is.
 */
object ForwardDialogDefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
