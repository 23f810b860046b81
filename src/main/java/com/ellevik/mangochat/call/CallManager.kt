/*
 * Runs one-to-one WebRTC audio and video calls as a state machine held in _state, which moves
 * through Idle, Outgoing, Incoming and Active. Public methods and call.* messages collected from
 * wsClient.events drive the state. The caller builds the factory, ICE servers, local media and
 * peer connection, then sends call.invite. After call.accept arrives, the caller sends an offer,
 * the callee answers it, and both sides trade call.ice candidates. Every teardown path goes
 * through reset, which returns to Idle, while a second collector starts and stops CallService from
 * the foreground flag and the call state.
 */
package com.ellevik.mangochat.call

import android.content.Context
import android.media.AudioManager
import android.util.Log

import com.ellevik.mangochat.data.model.CandidatePayload
import com.ellevik.mangochat.data.model.IceServer
import com.ellevik.mangochat.data.model.SdpPayload
import com.ellevik.mangochat.data.model.WsMessage
import com.ellevik.mangochat.data.prefs.SessionManager
import com.ellevik.mangochat.data.prefs.SessionState
import com.ellevik.mangochat.data.prefs.SoundSettings
import com.ellevik.mangochat.data.remote.ApiService
import com.ellevik.mangochat.data.remote.WsClient
import com.ellevik.mangochat.notifications.AppForegroundState
import com.ellevik.mangochat.ui.util.CallRinger

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Оркестратор звонков. Владеет peer-connection, держит состояние,
 * шлет call.* сигналинг через [WsClient] и включает рингтон ([CallRinger]).
 */
class CallManager(
    private val context: Context,
    private val wsClient: WsClient,
    private val apiService: ApiService,
    private val sessionManager: SessionManager,
    private val soundSettings: SoundSettings,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, such as the long-lived WS
     * collector. Main.immediate runs the work inline when the caller is already on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val TAG = "MangoChatCall"

    /**
     * Leaves Idle only in startCall or handleIncomingInvite. Moves to Active only from Incoming in
     * acceptCall or from Outgoing in handleAccept. Returns to Idle only in reset.
     */
    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state.asStateFlow()

    /** Локальный видеотрек (есть только у видеозвонка). */
    val localVideoTrack = MutableStateFlow<VideoTrack?>(null)
    /** Удаленный поток — прилетает после установки соединения. */
    val remoteVideoTrack = MutableStateFlow<VideoTrack?>(null)

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()
    /**
     * Starts at true and is set back to true by reset, so each new call begins with the camera
     * enabled.
     */
    private val _isCameraOn = MutableStateFlow(true)
    val isCameraOn: StateFlow<Boolean> = _isCameraOn.asStateFlow()
    private val _isSpeakerOn = MutableStateFlow(false)
    val isSpeakerOn: StateFlow<Boolean> = _isSpeakerOn.asStateFlow()

    /**
     * Built lazily once by ensureFactory and kept across calls, because reset never disposes the
     * factory or eglBase.
     */
    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    /**
     * Null until the first call runs ensureFactory, and after that it stays set for the manager's
     * lifetime.
     */
    @Volatile var eglBaseContext: EglBase.Context? = null
        private set

    /**
     * Non-null only between createPeerConnection and reset. handleOffer, handleAnswer and
     * handleIce drop their message while it is null.
     */
    private var pc: PeerConnection? = null
    private var localAudio: org.webrtc.AudioTrack? = null
    private var localVideo: VideoTrack? = null
    private var videoSource: org.webrtc.VideoSource? = null

    /**
     * Replaced on every capturer start or restart. It is cleared by restartCapturer, retryCamera
     * and reset.
     */
    @Volatile private var videoCapturer: org.webrtc.VideoCapturer? = null
    private var surfaceTextureHelper: org.webrtc.SurfaceTextureHelper? = null
    /**
     * Cached after the first successful non-empty fetch, and later calls reuse it.
     */
    private var iceServers: List<IceServer> = emptyList()

    /**
     * Both collectors start at construction, so incoming call.* messages are handled without any
     * explicit start call.
     */
    init {
        observeWs()
        observeNotifications()
    }

    /** Сервис звонка держим только пока приложение в фоне. */
    private fun observeNotifications() {
        scope.launch {
            // Holds the foreground flag from the previous emission, which lets the Active branch
            // spot a move from background to foreground.
            var wasForeground = AppForegroundState.isForeground()
            combine(AppForegroundState.isForegroundFlow, _state) { foreground, s -> foreground to s }
                .collect { (foreground, s) ->
                    when (s) {
                        is CallState.Incoming -> if (foreground) CallService.stop(context) else CallService.start(context)
                        is CallState.Active -> {
                            if (foreground) {
                                CallService.stop(context)
                                // Example: during a video call the camera gave no frames while in
                                // the background, so cameraHasFrames is false. When the app
                                // returns, foreground is true and wasForeground is false, so the
                                // camera is retried once on that transition. Later state changes
                                // while in the foreground do not retry.
                                if (s.callType == "video" && !cameraHasFrames && !wasForeground) retryCamera()
                            } else {
                                CallService.ensure(context)
                            }
                        }
                        is CallState.Outgoing -> if (foreground) CallService.stop(context) else CallService.ensure(context)
                        // Idle always stops the service, whatever the foreground flag is.
                        CallState.Idle -> CallService.stop(context)
                    }
                    wasForeground = foreground
                }
        }
    }

    private fun observeWs() {
        scope.launch {
            wsClient.events.collect { msg ->
                Log.d(TAG, "ws msg: ${msg.type}")
                // call.reject, call.end and call.busy share one teardown path, and any other type
                // is ignored.
                when (msg.type) {
                    "call.invite" -> handleInvite(msg)
                    "call.accept" -> handleAccept(msg)
                    "call.offer" -> handleOffer(msg)
                    "call.answer" -> handleAnswer(msg)
                    "call.ice" -> handleIce(msg)
                    "call.reject" -> handleRemoteEnd(msg)
                    "call.end" -> handleRemoteEnd(msg)
                    "call.busy" -> handleRemoteEnd(msg)
                    else -> Unit
                }
            }
        }
    }

    /**
     * Refuses to start unless Idle. The callId is generated locally and is used for every later
     * message of this call.
     */
    fun startCall(chatId: String, callType: String, peerName: String) {
        if (_state.value !is CallState.Idle) return
        val callId = UUID.randomUUID().toString()
        scope.launch {
            val myName = myName()
            // The state is set before the media and peer connection are built, so currentChatId
            // and currentCallId already return this call's ids.
            _state.value = CallState.Outgoing(chatId, callId, callType, peerName)
            ensureFactory()
            loadIceServers()
            createLocalMedia(callType)
            createPeerConnection()
            wsClient.send(
                WsMessage(
                    type = "call.invite",
                    chatId = chatId,
                    callId = callId,
                    callType = callType,
                    callerName = myName,
                ),
                true,
            )
        }
    }

    /**
     * The peer connection exists before call.accept is sent. That way the caller's offer, which is
     * sent only after it receives the accept, finds pc non-null in handleOffer.
     */
    fun acceptCall() {
        val incoming = _state.value as? CallState.Incoming ?: return
        scope.launch {
            ensureFactory()
            loadIceServers()
            createLocalMedia(incoming.callType)
            createPeerConnection()
            _state.value = CallState.Active(incoming.chatId, incoming.callId, incoming.callType, incoming.peerName)
            CallRinger.stop()
            // Сообщаем собеседнику, что трубку взяли.
            wsClient.send(WsMessage(type = "call.accept", chatId = incoming.chatId, callId = incoming.callId), true)
            Log.d(TAG, "call.accept sent")
            // Дальше ждем offer и отвечаем на него (см. handleOffer).
        }
    }

    /**
     * From Outgoing this only resets locally and sends nothing. endCall sends call.end for the
     * same state.
     */
    fun rejectCall() {
        when (val s = _state.value) {
            is CallState.Incoming -> sendAndReset("call.reject", s.chatId, s.callId)
            is CallState.Outgoing -> reset()
            is CallState.Active -> endCall()
            is CallState.Idle -> Unit
        }
    }

    fun endCall() {
        when (val s = _state.value) {
            is CallState.Outgoing -> sendAndReset("call.end", s.chatId, s.callId)
            is CallState.Incoming -> sendAndReset("call.reject", s.chatId, s.callId)
            is CallState.Active -> sendAndReset("call.end", s.chatId, s.callId)
            CallState.Idle -> Unit
        }
    }

    /** Входящий звонок из FCM (вне foreground), когда WS еще не дошел. */
    fun onFcmCallInvite(chatId: String, callId: String, callType: String, callerName: String) {
        // Shares the WS invite path, so a later WS invite with the same callId is dropped as a
        // duplicate.
        handleIncomingInvite(chatId, callId, callType, callerName)
    }

    /**
     * Завершение звонка из FCM. Сбрасываем, если callId совпадает с текущим
     * или один из них неизвестен.
     */
    fun onFcmCallEnd(chatId: String?, callId: String?) {
        val active = currentCallId()
        // Example: active "a" with pushed "b" is ignored. A null on either side, or "a" with "a",
        // resets the call. While Idle, reset just re-applies the defaults.
        if (callId == null || active == null || callId == active) reset()
    }

    fun toggleMute() {
        // Does nothing before local audio exists. The track's enabled flag is always the inverse
        // of the muted flag.
        val a = localAudio ?: return
        val next = !_isMuted.value
        a.setEnabled(!next)
        _isMuted.value = next
    }

    fun toggleCamera() {
        // Does nothing in audio calls and when no camera was found, because localVideo stays null
        // in both cases.
        val v = localVideo ?: return
        val next = !_isCameraOn.value
        v.setEnabled(next)
        _isCameraOn.value = next
    }

    /**
     * Переключить громкоговоритель во время разговора. Ставим режим
     * MODE_IN_COMMUNICATION и setSpeakerphoneOn, а при включении выкручиваем
     * громкость разговора на максимум.
     */
    fun toggleSpeaker() {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val next = !_isSpeakerOn.value
        // The mode is forced to MODE_IN_COMMUNICATION on every toggle. reset later restores
        // MODE_NORMAL and turns the speakerphone off.
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = next
        if (next) {
            val max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0)
        }
        _isSpeakerOn.value = next
    }

    /**
     * Limits fallback restarts in restartCapturer to two per capture session. It is zeroed by
     * createLocalMedia, retryCamera and reset.
     */
    private var cameraRetryCount = 0
    @Volatile private var currentCameraName: String? = null
    /**
     * Set only by onFirstFrameAvailable, and read by the foreground observer to decide whether to
     * retry the camera.
     */
    @Volatile private var cameraHasFrames = false

    /**
     * The message is built from ids passed in before reset clears the state, so the teardown
     * cannot change what is sent.
     */
    private fun sendAndReset(type: String, chatId: String, callId: String) {
        scope.launch { wsClient.send(WsMessage(type = type, chatId = chatId, callId = callId)) }
        reset()
    }

    private fun handleInvite(m: WsMessage) {
        // An invite without chatId or callId is dropped. A missing type defaults to audio, and a
        // missing name becomes empty.
        val chatId = m.chatId ?: return
        val callId = m.callId ?: return
        val callType = m.callType ?: "audio"
        val callerName = m.callerName.orEmpty()
        handleIncomingInvite(chatId, callId, callType, callerName)
    }

    private fun handleIncomingInvite(chatId: String, callId: String, callType: String, callerName: String) {
        val current = _state.value
        // Дубль того же звонка (FCM + потом WS) — игнор.
        if (current is CallState.Incoming && current.callId == callId) return
        // Any other non-Idle state, including an Incoming with a different callId, answers
        // call.busy and keeps the current call.
        if (current !is CallState.Idle) {
            scope.launch { wsClient.send(WsMessage(type = "call.busy", chatId = chatId, callId = callId)) }
            return
        }
        _state.value = CallState.Incoming(chatId, callId, callType, callerName)
        // The state becomes Incoming even when sounds are off; only the ringer is skipped.
        if (soundSettings.enabled.value) CallRinger.start(context)
    }

    private fun handleAccept(m: WsMessage) {
        val out = _state.value as? CallState.Outgoing ?: return
        // A null callId counts as a match, and only an explicitly different id is ignored.
        if (m.callId != null && m.callId != out.callId) return
        _state.value = CallState.Active(out.chatId, out.callId, out.callType, out.peerName)
        // Only the caller creates an offer, and only after the callee has built its peer
        // connection and sent the accept.
        createOfferAndSend()
    }

    private fun handleOffer(m: WsMessage) {
        // The reply uses chatId and callId from the incoming message, not from _state. A payload
        // type other than "offer" is treated as ANSWER.
        val inc = m.sdp ?: return
        val pc = pc ?: return
        val offer = SessionDescription(
            if (inc.type == "offer") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER,
            inc.sdp,
        )
        pc.setRemoteDescription(SDP_PASSTHROUGH, offer)
        pc.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                pc.setLocalDescription(SDP_PASSTHROUGH, desc)
                scope.launch {
                    wsClient.send(WsMessage(type = "call.answer", chatId = m.chatId, callId = m.callId, sdp = SdpPayload(desc.type.canonicalForm(), desc.description)), true)
                }
            }
            override fun onCreateFailure(e: String) { Log.w(TAG, "createAnswer failed: $e") }
            override fun onSetSuccess() {}
            override fun onSetFailure(e: String) { Log.w(TAG, "setLocal answer failed: $e") }
        }, MediaConstraints())
    }

    private fun handleAnswer(m: WsMessage) {
        // The payload is always applied as an ANSWER, whatever its type field says.
        val inc = m.sdp ?: return
        val pc = pc ?: return
        pc.setRemoteDescription(SDP_PASSTHROUGH, SessionDescription(SessionDescription.Type.ANSWER, inc.sdp))
    }

    private fun handleIce(m: WsMessage) {
        val c = m.candidate ?: return
        // Candidates that arrive before the peer connection exists are discarded, not queued.
        val pc = pc ?: return
        pc.addIceCandidate(IceCandidate(c.sdpMid, c.sdpMLineIndex, c.candidate))
    }

    private fun handleRemoteEnd(m: WsMessage) {
        // Игнорируем end/reject/busy с чужим callId, чтобы сигнал от прошлого
        // звонка не оборвал текущий.
        val cur = _state.value
        val callId = m.callId
        // Example: while Active with callId "a", an end for "b" is ignored and one for "a" resets.
        // A null callId, or an Idle state, always resets.
        if (callId != null && cur !is CallState.Idle) {
            val active = when (cur) {
                is CallState.Outgoing -> cur.callId
                is CallState.Incoming -> cur.callId
                is CallState.Active -> cur.callId
                is CallState.Idle -> null
            }
            if (active != callId) return
        }
        reset()
    }

    private fun ensureFactory() {
        // Only the first call initializes WebRTC and creates the EGL context. The encoder, decoder
        // and every capture helper share that context.
        if (factory != null) return
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        val egl = EglBase.create()
        eglBase = egl
        eglBaseContext = egl.eglBaseContext
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    private suspend fun loadIceServers() {
        if (iceServers.isNotEmpty()) return
        // On failure this falls back to an empty list, and because the cache stays empty, the next
        // call fetches again.
        iceServers = runCatching { apiService.getCallConfig().iceServers }.getOrDefault(emptyList())
    }

    private fun createLocalMedia(callType: String) {
        val factory = factory ?: return
        val audioSource = factory.createAudioSource(MediaConstraints())
        // An audio track is created for every call type. Video is added only when callType is
        // exactly "video".
        localAudio = factory.createAudioTrack("audio0", audioSource)
        if (callType == "video") {
            cameraRetryCount = 0
            cameraHasFrames = false
            val source = factory.createVideoSource(false)
            videoSource = source
            // Relies on ensureFactory having run first, because eglBaseContext is null until then.
            surfaceTextureHelper = org.webrtc.SurfaceTextureHelper.create("CaptureThread", eglBaseContext!!)
            val enumerator = org.webrtc.Camera2Enumerator(context)
            val names = enumerator.deviceNames
            // With no cameras the method returns before creating a video track. localVideo then
            // stays null and no video is sent.
            if (names.isEmpty()) return
            val front = names.firstOrNull { enumerator.isFrontFacing(it) }
            val back = names.firstOrNull { enumerator.isBackFacing(it) }
            // Prefers the first front camera, then the first back camera, then whichever device is
            // listed first.
            val cameraName = front ?: back ?: names.first()
            startCapturer(cameraName)
            val track = factory.createVideoTrack("video0", source)
            localVideo = track
            localVideoTrack.value = track
        }
    }

    private fun startCapturer(name: String) {
        val enumerator = org.webrtc.Camera2Enumerator(context)
        val names = enumerator.deviceNames
        // Needs the video source and helper that createLocalMedia or a restart has just set up,
        // and otherwise starts nothing.
        val source = videoSource ?: return
        val helper = surfaceTextureHelper ?: return
        if (names.isEmpty()) return

        val front = names.firstOrNull { enumerator.isFrontFacing(it) }
        val back = names.firstOrNull { enumerator.isBackFacing(it) }
        // Example: with front "0" and back "1", starting "0" falls back to "1" and starting "1"
        // falls back to "0". With only a front camera, the fallback for it is null, so there is no
        // restart.
        val fallback = if (name == front) back else front

        val capturer = enumerator.createCapturer(name, object : org.webrtc.CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(errorDescription: String) {
                Log.w(TAG, "camera error: $errorDescription")
                // Error, disconnect and freeze all try the same fallback, subject to the limits in
                // restartCapturer.
                restartCapturer(fallback)
            }
            override fun onCameraDisconnected() {
                Log.w(TAG, "camera disconnected")
                restartCapturer(fallback)
            }
            override fun onCameraFreezed(errorDescription: String) {
                Log.w(TAG, "camera freezed: $errorDescription")
                restartCapturer(fallback)
            }
            override fun onCameraOpening(cameraName: String) = Unit
            // The first delivered frame marks capture as working. This stops the foreground
            // observer from retrying the camera later.
            override fun onFirstFrameAvailable() { cameraHasFrames = true }
            override fun onCameraClosed() = Unit
        })
        videoCapturer = capturer
        currentCameraName = name
        Log.d(TAG, "starting capturer with camera: $name")
        capturer.initialize(helper, context, source.capturerObserver)
        // Requests 1280x720 at 30 fps from the camera.
        capturer.startCapture(1280, 720, 30)
    }

    private fun restartCapturer(fallbackName: String?) {
        if (_state.value is CallState.Idle) return
        // Example: front fails and switches to back, making the count 1. Back fails and switches
        // to front, making it 2. A third failure stops because the count has reached 2. Restarts
        // are also skipped once the call is Idle.
        if (fallbackName == null || fallbackName.isBlank() || fallbackName == currentCameraName || cameraRetryCount >= 2) return
        cameraRetryCount++
        Log.d(TAG, "restarting capturer with fallback camera: $fallbackName")
        // Stop and dispose are each wrapped in runCatching, so a failure in one still lets the
        // other run.
        videoCapturer?.apply { runCatching { stopCapture() }; runCatching { dispose() } }
        videoCapturer = null
        // Each restart gets a new capture helper rather than reusing the previous one, which is
        // disposed first.
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = org.webrtc.SurfaceTextureHelper.create("CaptureThread2", eglBaseContext!!)
        startCapturer(fallbackName)
    }

    internal fun retryCamera() {
        // Does nothing unless a video call has set up its source, so audio calls are never
        // touched.
        if (videoSource == null) return
        Log.d(TAG, "retrying camera in foreground")
        videoCapturer?.apply { runCatching { stopCapture() }; runCatching { dispose() } }
        videoCapturer = null
        // Clears the current camera and the retry count so that the fresh capturer gets its full
        // two fallback restarts again.
        currentCameraName = null
        cameraRetryCount = 0
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = org.webrtc.SurfaceTextureHelper.create("CaptureThreadFg", eglBaseContext!!)
        val enumerator = org.webrtc.Camera2Enumerator(context)
        val names = enumerator.deviceNames
        if (names.isEmpty()) return
        val front = names.firstOrNull { enumerator.isFrontFacing(it) }
        val back = names.firstOrNull { enumerator.isBackFacing(it) }
        // Chooses the camera with the same front, back, first order used in createLocalMedia.
        startCapturer(front ?: back ?: names.first())
    }

    private fun createPeerConnection() {
        val factory = factory ?: return
        // Entries with no URLs are skipped. Username and credential are set only when present, and
        // an empty list gives a configuration with no servers.
        val servers = iceServers.mapNotNull { s ->
            if (s.urls.isEmpty()) return@mapNotNull null
            PeerConnection.IceServer.builder(s.urls).apply {
                s.username?.let { setUsername(it) }
                s.credential?.let { setPassword(it) }
            }.createIceServer()
        }
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val observer = object : PeerConnection.Observer {
            // The ids are read when the coroutine runs, so a candidate produced after reset is
            // dropped.
            override fun onIceCandidate(c: IceCandidate) {
                scope.launch {
                    val chatId = currentChatId() ?: return@launch
                    val callId = currentCallId() ?: return@launch
                    wsClient.send(WsMessage(type = "call.ice", chatId = chatId, callId = callId, candidate = CandidatePayload(c.sdp, c.sdpMid, c.sdpMLineIndex)), true)
                }
            }
            override fun onAddTrack(receiver: org.webrtc.RtpReceiver, streams: Array<out org.webrtc.MediaStream>) {
                val t = receiver.track()
                // Only remote video tracks are published. Remote audio is not surfaced here.
                if (t is VideoTrack) remoteVideoTrack.value = t
            }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                Log.d(TAG, "ice: $state")
                // A failed or closed ICE connection tears the call down the same way as a remote
                // end.
                if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.CLOSED) reset()
            }
            override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
            override fun onAddStream(stream: org.webrtc.MediaStream) = Unit
            override fun onRemoveStream(stream: org.webrtc.MediaStream) = Unit
            override fun onDataChannel(channel: org.webrtc.DataChannel) = Unit
            override fun onRenegotiationNeeded() = Unit
            override fun onRemoveTrack(receiver: org.webrtc.RtpReceiver) = Unit
        }
        // When the factory returns null, the method exits before any tracks are added.
        pc = factory.createPeerConnection(config, observer) ?: return
        // Audio and video are added under the same stream id, and the track that is missing in an
        // audio call is skipped.
        localAudio?.let { pc!!.addTrack(it, listOf("stream0")) }
        localVideo?.let { pc!!.addTrack(it, listOf("stream0")) }
    }

    private fun createOfferAndSend() {
        // Called only by the caller after call.accept. The offer goes out with the current state's
        // ids, or is dropped if the call has already ended.
        val pc = pc ?: return
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                pc.setLocalDescription(SDP_PASSTHROUGH, desc)
                scope.launch {
                    val chatId = currentChatId() ?: return@launch
                    val callId = currentCallId() ?: return@launch
                    wsClient.send(WsMessage(type = "call.offer", chatId = chatId, callId = callId, sdp = SdpPayload(desc.type.canonicalForm(), desc.description)), true)
                }
            }
            override fun onCreateFailure(e: String) { Log.w(TAG, "createOffer failed: $e") }
            override fun onSetSuccess() {}
            override fun onSetFailure(e: String) { Log.w(TAG, "setLocal offer failed: $e") }
        }, MediaConstraints())
    }

    private fun reset() {
        // Cleanup is posted to the main scope. Capturer, source and helper are released first,
        // then track references and the peer connection.
        scope.launch(Dispatchers.Main.immediate) {
            CallRinger.stop()
            videoCapturer?.apply { runCatching { stopCapture() } }
            videoCapturer?.apply { runCatching { dispose() } }
            videoCapturer = null
            currentCameraName = null
            videoSource?.dispose()
            videoSource = null
            surfaceTextureHelper?.dispose()
            surfaceTextureHelper = null
            cameraRetryCount = 0
            cameraHasFrames = false
            localVideoTrack.value = null
            remoteVideoTrack.value = null
            localVideo = null
            localAudio = null
            // close is wrapped in runCatching, so a failure while closing still lets the rest of
            // the reset run.
            pc?.let { runCatching { it.close() } }
            pc = null
            _isMuted.value = false
            _isCameraOn.value = true
            _isSpeakerOn.value = false
            (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.apply {
                isSpeakerphoneOn = false
                mode = AudioManager.MODE_NORMAL
            }
            // Idle is published last, so observers see Idle only after every resource and toggle
            // has been cleared.
            _state.value = CallState.Idle
        }
    }

    /**
     * Both id helpers return null only while Idle, and the ICE and offer callbacks rely on that to
     * drop late sends.
     */
    private fun currentChatId(): String? = when (val s = _state.value) {
        is CallState.Outgoing -> s.chatId
        is CallState.Incoming -> s.chatId
        is CallState.Active -> s.chatId
        CallState.Idle -> null
    }

    private fun currentCallId(): String? = when (val s = _state.value) {
        is CallState.Outgoing -> s.callId
        is CallState.Incoming -> s.callId
        is CallState.Active -> s.callId
        CallState.Idle -> null
    }

    private suspend fun myName(): String {
        val s = runCatching { sessionManager.state.first() }.getOrNull()
        val me = (s as? SessionState.Authenticated)?.user
        // Uses the display name when it is not blank, otherwise the username. If there is no
        // authenticated user or the session cannot be read, it uses the literal fallback.
        return me?.displayName?.ifBlank { null } ?: me?.username ?: "Я"
    }

    companion object {
        /** Пустой SdpObserver для вызовов setLocal/setRemote, где результат не нужен. */
        private val SDP_PASSTHROUGH = object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) = Unit
            override fun onSetSuccess() = Unit
            override fun onCreateFailure(err: String) = Unit
            override fun onSetFailure(err: String) = Unit
        }
    }
}
