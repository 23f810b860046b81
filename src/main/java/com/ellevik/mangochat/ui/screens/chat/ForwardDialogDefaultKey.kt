package com.ellevik.mangochat.ui.screens.chat

/**
 * Every item gets a null key, whatever the item is.
 */
object ForwardDialogDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
