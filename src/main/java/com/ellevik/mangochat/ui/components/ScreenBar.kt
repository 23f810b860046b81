/*
 * Provides the shared top app bar in two overloads. The string overload wraps its title in Text
 * and calls the composable one. That one draws a Material 3 TopAppBar in the primary colour, with
 * on-primary title, navigation and action icons.
 */
package com.ellevik.mangochat.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The top bar of every screen: a title, a back arrow when [onBack] is given, and actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenBar(title: @Composable () -> Unit, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    // The navigation slot is always passed but stays empty when onBack is null, so no arrow shows.
    // The arrow's description is used by accessibility services.
    TopAppBar(
        title = title,
        navigationIcon = {
            if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary,
            navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
            actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
        ),
    )
}

/** A top bar with a plain text title. */
@Composable
fun ScreenBar(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) =
    ScreenBar({ Text(title) }, onBack, actions)
