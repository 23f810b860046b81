/*
 * Holds the call screen's button icons as composable lambdas, each created once in this object so
 * callers share the same instances. Each lambda draws one Material icon with a Russian
 * accessibility label. The fields are mutable Java fields, so reassigning one changes what every
 * later reader draws.
 */
package com.ellevik.mangochat.ui.screens.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCallScreen {
    /**
     * Reject uses the same end-call glyph as both end icons and differs from them only by its
     * label.
     */
    @JvmField
    var rejectIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CallEnd,
            contentDescription = "Отклонить",
        )
    }

    /**
     * Accept is the only icon here drawn with the plain Call glyph.
     */
    @JvmField
    var acceptIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Call,
            contentDescription = "Ответить",
        )
    }

    /**
     * Draws exactly what endActiveIcon draws; the fields are separate, so editing one leaves the other
     * unchanged.
     */
    @JvmField
    var endOutgoingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CallEnd,
            contentDescription = "Завершить",
        )
    }

    @JvmField
    var endActiveIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CallEnd,
            contentDescription = "Завершить",
        )
    }
}
