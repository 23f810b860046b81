package com.ellevik.mangochat.ui.screens.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Icon lambdas are kept once as fields, so every composition reuses the same instances.
 */
internal object ComposableSingletonsCallScreen {
    @JvmField
    var lambda1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CallEnd,
            contentDescription = "Отклонить",
        )
    }

    @JvmField
    var lambda2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Call,
            contentDescription = "Ответить",
        )
    }

    /**
     * Draws exactly what lambda4 draws; the fields are separate, so editing one leaves the other
     * unchanged.
     */
    @JvmField
    var lambda3: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CallEnd,
            contentDescription = "Завершить",
        )
    }

    @JvmField
    var lambda4: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CallEnd,
            contentDescription = "Завершить",
        )
    }
}
