package com.ellevik.mangochat.ui.screens.settings

/**
 * Which time picker of the settings screen is open; internal to the settings screen's module.
 */
internal enum class PickerTarget { Start, End }
