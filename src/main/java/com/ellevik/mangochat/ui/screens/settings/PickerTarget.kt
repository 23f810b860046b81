package com.ellevik.mangochat.ui.screens.settings

/**
 * Private to this file, so nothing outside it can refer to it.
 */
private enum class PickerTarget { Start, End }
