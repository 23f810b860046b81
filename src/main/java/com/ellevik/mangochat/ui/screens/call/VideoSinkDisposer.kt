package com.ellevik.mangochat.ui.screens.call

import androidx.compose.runtime.DisposableEffectResult
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** Снимает [SurfaceViewRenderer] с [track] при уходе composable из композиции. */
private class VideoSinkDisposer(
    private val track: VideoTrack?,
    private val renderer: SurfaceViewRenderer,
) : DisposableEffectResult {
    /**
     * A null track means no sink was attached, so dispose then does nothing.
     */
    override fun dispose() {
        track?.removeSink(renderer)
    }
}
