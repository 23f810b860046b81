/*
 * Wraps Compose content in a Material 3 theme that always uses the light brand colour scheme and
 * the default typography.
 */
package com.ellevik.mangochat.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The orange primary and green secondary carry white content, while the background and surface
 * carry the dark text colour.
 */
private val LightColors = lightColorScheme(
    primary = MangoOrange,
    onPrimary = Color.White,
    primaryContainer = MangoYellow,
    onPrimaryContainer = MangoDark,
    secondary = MangoGreen,
    onSecondary = Color.White,
    background = Color(0xFFF7F7F9),
    onBackground = MangoDark,
    surface = Color.White,
    onSurface = MangoDark
)

@Composable
fun MangoChatTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        typography = Typography(),
        content = content
    )
}
