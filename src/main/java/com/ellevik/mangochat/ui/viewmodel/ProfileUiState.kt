/*
 * Flags and an optional error message describing a profile save's progress.
 */
package com.ellevik.mangochat.ui.viewmodel

data class ProfileUiState(
    val isSaving: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null
)
