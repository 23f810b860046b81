// Stand-in for the WebRTC SDK (org.webrtc) used on the test host, where its native engine, camera and renderer cannot run.
package org.webrtc;

public class RtpSender {
  private final MediaStreamTrack track;

  RtpSender(MediaStreamTrack track) { this.track = track; }

  public MediaStreamTrack track() { return track; }
}
