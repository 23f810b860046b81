// Stand-in for the WebRTC SDK (org.webrtc) used on the test host, where its native engine, camera and renderer cannot run.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer connection without a network. Descriptions are plain text with one "m=audio"/"m=video" section per added
 * track. Once the local description is set it reports one host candidate; once both are set it adds a track for
 * each remote section (onAddTrack) and reports ICE and the connection CONNECTED; close() reports CLOSED. Every
 * callback runs on the factory's worker thread, in call order.
 */
public class PeerConnection {
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  /** Servers are taken and never contacted. */
  public static class IceServer {
    private IceServer() {}

    /**
     * The URL list, and the username and password set below, are dropped here, unlike WebRTC,
     * whose builder keeps them on the server it creates.
     */
    public static Builder builder(List<String> urls) { return new Builder(); }

    public static class Builder {
      private Builder() {}

      public Builder setUsername(String username) { return this; }
      public Builder setPassword(String password) { return this; }
      public IceServer createIceServer() { return new IceServer(); }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    default void onConnectionChange(PeerConnectionState newState) {}
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    default void onRemoveTrack(RtpReceiver receiver) {}
  }

  private static final AtomicInteger PORTS = new AtomicInteger(50000);
  private final Observer observer;
  private final List<String> sections = new ArrayList<>();
  private final int port = PORTS.getAndIncrement();
  private SessionDescription local;
  private SessionDescription remote;
  private volatile boolean closed;

  PeerConnection(Observer observer) { this.observer = observer; }

  /**
   * No onRenegotiationNeeded is raised here, unlike WebRTC, which signals it after a track is
   * added.
   */
  public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    sections.add("m=" + track.kind() + " 9 UDP/TLS/RTP/SAVPF 0\r\na=msid:" + (streamIds.isEmpty() ? "-" : streamIds.get(0)) + " " + track.id());
    return new RtpSender(track);
  }

  private synchronized String sdp() {
    StringBuilder b = new StringBuilder("v=0\r\no=- " + port + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    for (int i = 0; i < sections.size(); i++) b.append(sections.get(i)).append("\r\na=mid:").append(i).append("\r\n");
    return b.toString();
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    PeerConnectionFactory.WORKER.execute(() -> {
      if (closed) sdpObserver.onCreateFailure("closed");
      else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    PeerConnectionFactory.WORKER.execute(() -> {
      if (closed || remote == null || remote.type != SessionDescription.Type.OFFER) sdpObserver.onCreateFailure("no remote offer");
      else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
    });
  }

  /**
   * No onSignalingChange fires from either set call here, unlike WebRTC, which reports each
   * signaling state change.
   */
  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    PeerConnectionFactory.WORKER.execute(() -> {
      boolean answer = sdp.type == SessionDescription.Type.ANSWER;
      if (closed || answer != (remote != null && remote.type == SessionDescription.Type.OFFER)) {
        sdpObserver.onSetFailure("called in wrong state");
        return;
      }
      boolean first = local == null;
      local = sdp;
      sdpObserver.onSetSuccess();
      if (first) observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
      if (first && remote != null) connected();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    PeerConnectionFactory.WORKER.execute(() -> {
      boolean answer = sdp.type == SessionDescription.Type.ANSWER;
      if (closed || answer != (local != null && local.type == SessionDescription.Type.OFFER)) {
        sdpObserver.onSetFailure("called in wrong state");
        return;
      }
      boolean first = remote == null;
      remote = sdp;
      sdpObserver.onSetSuccess();
      if (first && local != null) connected();
    });
  }

  /** Runs once, when both descriptions are first set: one receiver per remote media section, then CONNECTED. */
  private void connected() {
    int n = 0;
    for (String line : remote.description.split("\r?\n")) {
      if (line.startsWith("m=audio")) observer.onAddTrack(new RtpReceiver(new AudioTrack("remote" + n++)), new MediaStream[0]);
      if (line.startsWith("m=video")) observer.onAddTrack(new RtpReceiver(new VideoTrack("remote" + n++)), new MediaStream[0]);
    }
    // WebRTC passes through CHECKING and CONNECTING before CONNECTED; here CONNECTED is the first
    // state reported.
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
  }

  /**
   * The candidate is dropped and only the open state is returned, unlike WebRTC, which applies it
   * to the connection.
   */
  public boolean addIceCandidate(IceCandidate candidate) { return !closed; }

  public void close() {
    if (closed) return;
    closed = true;
    PeerConnectionFactory.WORKER.execute(() -> {
      observer.onIceConnectionChange(IceConnectionState.CLOSED);
      observer.onConnectionChange(PeerConnectionState.CLOSED);
    });
  }
}
