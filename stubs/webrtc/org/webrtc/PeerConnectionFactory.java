// Stand-in for the WebRTC SDK (org.webrtc) used on the test host, where its native engine, camera and renderer cannot run.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Makes plain sources, tracks and peer connections; their callbacks run on one worker thread, as the engine's do. */
public class PeerConnectionFactory {
  /**
   * Builds sources, tracks and peer connections once initialize sets a flag, ignoring the codec
   * factories, constraints and RTC configuration the SDK uses.
   */
  static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "webrtc-stand-in");
    t.setDaemon(true);
    return t;
  });
  private static volatile boolean initialized;

  public static class InitializationOptions {
    public static class Builder {
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }

    public static Builder builder(Context applicationContext) { return new Builder(); }
  }

  public static class Builder {
    public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }
    public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      return new PeerConnectionFactory();
    }
  }

  private PeerConnectionFactory() {}

  /**
   * Only sets that flag; the SDK also loads its native library here.
   */
  public static void initialize(InitializationOptions options) { initialized = true; }
  public static Builder builder() { return new Builder(); }

  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }
}
