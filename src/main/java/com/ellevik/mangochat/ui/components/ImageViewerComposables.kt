/*
 * Holds two white icon composables, close and rotate, kept as lambdas so they can be passed as
 * content slots for image viewer buttons.
 */
package com.ellevik.mangochat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The content descriptions are screen-reader labels in Russian.
 */
internal val closeIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Закрыть",
        tint = Color.White,
    )
}

internal val rotateIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.RotateRight,
        contentDescription = "Повернуть",
        tint = Color.White,
    )
}
