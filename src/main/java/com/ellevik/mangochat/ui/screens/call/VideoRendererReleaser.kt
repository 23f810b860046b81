package com.ellevik.mangochat.ui.screens.call

import androidx.compose.runtime.DisposableEffectResult
import org.webrtc.SurfaceViewRenderer

/** Освобождает нативные ресурсы [SurfaceViewRenderer] при уходе composable из композиции. */
private class VideoRendererReleaser(
    private val renderer: SurfaceViewRenderer,
) : DisposableEffectResult {
    /**
     * Runs on leaving composition; the renderer needs init again before any further use.
     */
    override fun dispose() {
        renderer.release()
    }
}
