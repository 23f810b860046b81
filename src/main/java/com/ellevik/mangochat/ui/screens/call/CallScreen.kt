/*
 * Draws a full-screen call overlay that follows CallManager's state flow: CallOverlay collects the
 * state and picks one of three screens, or draws nothing while idle. The incoming and outgoing
 * screens share a dark backdrop, an initial-letter avatar and round buttons whose clicks only call
 * back into CallManager (accept, reject, end). The active screen also collects CallManager's mute,
 * camera, speaker and video-track flows, and shows WebRTC video through a SurfaceViewRenderer
 * hosted in AndroidView. Each renderer adds itself as a sink of its track and removes itself when
 * the track changes or the view leaves composition; the tracks themselves are never disposed here.
 */
package com.ellevik.mangochat.ui.screens.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ellevik.mangochat.call.CallManager
import com.ellevik.mangochat.call.CallState
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Call UI overlay.
 *
 * Three states:
 *   Incoming  → red and green call buttons
 *   Outgoing  → "Звонок…" text + red end button
 *   Active    → remote video + local picture-in-picture + speaker/mic/camera/end buttons
 */
@Composable
fun CallOverlay(callManager: CallManager) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so a
    // state change made in the background is picked up when the screen is visible again.
    val callState by callManager.state.collectAsStateWithLifecycle()
    // Binding s to the read value gives each branch a smart-cast state object, so each screen can
    // read that subtype's peerName and callType.
    when (val s = callState) {
        is CallState.Incoming -> IncomingCallScreen(s, callManager)
        is CallState.Outgoing -> OutgoingCallScreen(s, callManager)
        is CallState.Active   -> ActiveCallScreen(s, callManager)
        // Idle emits no layout at all, so the overlay takes no space and intercepts no touches.
        CallState.Idle        -> Unit
    }
}

// ── Incoming ──────────────────────────────────────────────────────────────────

@Composable
private fun IncomingCallScreen(state: CallState.Incoming, callManager: CallManager) {
    CallBackground {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(64.dp))
            InitialAvatar(name = state.peerName)
            Spacer(Modifier.height(16.dp))
            Text(
                state.peerName,
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            // callType is compared with the literal "video"; any other value, including a
            // different casing, gets the voice-call label.
            Text(
                if (state.callType == "video") "Видеозвонок" else "Голосовой звонок",
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The weighted spacer makes the Column take the full height of the backdrop and pushes
            // the buttons toward the bottom, leaving the fixed 64dp margin under them.
            Spacer(Modifier.weight(1f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(48.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The button only forwards the click; the screen changes once CallManager emits a
                // new state, not on the click itself.
                CallButton(
                    icon = ComposableSingletonsCallScreen.rejectIcon,
                    color = Color(0xFFE53935),
                    onClick = { callManager.rejectCall() },
                )
                CallButton(
                    icon = ComposableSingletonsCallScreen.acceptIcon,
                    color = Color(0xFF43A047),
                    onClick = { callManager.acceptCall() },
                )
            }
            Spacer(Modifier.height(64.dp))
        }
    }
}

// ── Outgoing ──────────────────────────────────────────────────────────────────

@Composable
private fun OutgoingCallScreen(state: CallState.Outgoing, callManager: CallManager) {
    CallBackground {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(64.dp))
            InitialAvatar(name = state.peerName)
            Spacer(Modifier.height(16.dp))
            Text(
                state.peerName,
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Звонок…",
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.weight(1f))
            // An unanswered outgoing call is cancelled through the same endCall used by the active
            // screen.
            CallButton(
                icon = ComposableSingletonsCallScreen.endOutgoingIcon,
                color = Color(0xFFE53935),
                onClick = { callManager.endCall() },
            )
            Spacer(Modifier.height(64.dp))
        }
    }
}

// ── Active ────────────────────────────────────────────────────────────────────

@Composable
private fun ActiveCallScreen(active: CallState.Active, manager: CallManager) {
    // Button icons and the preview's visibility follow these flows rather than local state, so a
    // toggle appears in the UI only after CallManager updates the matching flow.
    val isMuted by manager.isMuted.collectAsStateWithLifecycle()
    val isCameraOn by manager.isCameraOn.collectAsStateWithLifecycle()
    val isSpeakerOn by manager.isSpeakerOn.collectAsStateWithLifecycle()
    val remoteVideo by manager.remoteVideoTrack.collectAsStateWithLifecycle()
    val localVideo by manager.localVideoTrack.collectAsStateWithLifecycle()

    // Box children stack in order: remote video or avatar first, then the local preview, then the
    // controls, so later children draw on top.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Remote video (fullscreen)
        if (remoteVideo != null && active.callType == "video") {
            // Both conditions are needed: a voice call that somehow has a remote track still shows
            // the avatar, and a video call shows the avatar until the remote track arrives.
            VideoView(
                track = remoteVideo,
                eglContext = manager.eglBaseContext,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // No remote video — show avatar
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    InitialAvatar(name = active.peerName)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        active.peerName,
                        color = Color.White,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    // On the avatar view the status line doubles as the mute indicator, showing
                    // the microphone-off text while isMuted is true.
                    Text(
                        if (isMuted) "Микрофон выключен" else "Соединено",
                        color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // Local video (picture-in-picture, top-right)
        if (localVideo != null && isCameraOn) {
            // The preview is hidden whenever isCameraOn is false, even if the local track still
            // exists. overlay = true puts its surface above the remote surface.
            VideoView(
                track = localVideo,
                eglContext = manager.eglBaseContext,
                mirror = true,
                overlay = true,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .size(120.dp),
            )
        }

        // Bottom controls
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(vertical = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Speaker
            CallButton(
                icon = { Icon(if (isSpeakerOn) Icons.Default.VolumeUp else Icons.Default.VolumeOff, "Громкая связь") },
                color = Color(0xFF616161),
                onClick = { manager.toggleSpeaker() },
            )
            // Mic
            CallButton(
                icon = { Icon(if (isMuted) Icons.Default.MicOff else Icons.Default.Mic, "Микрофон") },
                color = Color(0xFF616161),
                onClick = { manager.toggleMute() },
            )
            // Camera (video calls only)
            if (active.callType == "video") {
                // The camera toggle exists only for "video" calls, so a voice call shows three
                // buttons and a video call four.
                CallButton(
                    icon = { Icon(if (isCameraOn) Icons.Default.Videocam else Icons.Default.VideocamOff, "Камера") },
                    color = Color(0xFF616161),
                    onClick = { manager.toggleCamera() },
                )
            }
            // End
            CallButton(
                icon = ComposableSingletonsCallScreen.endActiveIcon,
                color = Color(0xFFE53935),
                onClick = { manager.endCall() },
            )
        }
    }
}

// ── Building blocks ───────────────────────────────────────────────────────────

@Composable
private fun CallBackground(content: @Composable () -> Unit) {
    // Full-screen dark backdrop that centres its content, shared by the incoming and outgoing
    // screens.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF101418)),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Round action button: the colour is painted by the outer Box, while the nested IconButton handles
 * the click.
 */
@Composable
private fun CallButton(
    icon: @Composable () -> Unit,
    color: Color,
    onClick: () -> Unit,
) {
    // The 64dp circle is only a background; clicks are caught by the IconButton inside, so the
    // tappable area is the IconButton's own size, not necessarily the whole circle.
    Box(
        modifier = Modifier
            .size(64.dp)
            .background(color, CircleShape)
            .padding(0.dp),
        contentAlignment = Alignment.Center,
    ) {
        IconButton(onClick = onClick) { icon() }
    }
}

@Composable
private fun InitialAvatar(name: String) {
    // Trimming skips leading spaces, so "  anna" gives "A"; an empty or all-blank name has no
    // first character and falls back to "?". Kotlin's uppercase() is locale-independent.
    val initial = name.trim().firstOrNull()?.toString()?.uppercase() ?: "?"
    Box(
        modifier = Modifier
            .size(96.dp)
            .background(Color(0xFF2E7D32), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            initial,
            color = Color.White,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Shows one VideoTrack in a WebRTC SurfaceViewRenderer; with a null track no sink is attached and
 * the surface stays empty.
 */
@Composable
private fun VideoView(
    track: VideoTrack?,
    eglContext: EglBase.Context?,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    overlay: Boolean = false,
) {
    val context = LocalContext.current
    // The renderer is remembered without keys, so mirror, overlay and eglContext are read only on
    // first composition; later changes to any of them are not applied to this view.
    val renderer = remember {
        // init runs only when an EGL context is supplied; with a null context the renderer is
        // created and configured but init is skipped.
        SurfaceViewRenderer(context).also { r ->
            eglContext?.let { r.init(it, null) }
            // SCALE_ASPECT_FIT keeps the whole frame visible and letterboxes when the frame's
            // aspect ratio differs from the view's.
            r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            r.setMirror(mirror)
            // A preview drawn over another video needs the media-overlay layer, or it may stay
            // beneath that video's surface.
            r.setZOrderMediaOverlay(overlay)
        }
    }
    // Keyed on the track: when the flow delivers a different track, onDispose detaches the
    // renderer from the old one before the new effect attaches it. As a result a renderer never
    // gets frames from two tracks at once.
    DisposableEffect(track) {
        track?.addSink(renderer)
        onDispose { track?.removeSink(renderer) }
    }
    // Keyed on Unit, so the release runs once when VideoView leaves composition and not on every
    // track change; a track change only swaps sinks.
    DisposableEffect(Unit) {
        onDispose { renderer.release() }
    }
    // factory returns the already remembered renderer, so AndroidView hosts the same instance the
    // sink effects attach to and release later.
    AndroidView(
        factory = { renderer },
        modifier = modifier,
    )
}
