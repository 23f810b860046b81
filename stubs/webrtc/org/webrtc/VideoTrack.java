// Stand-in for the WebRTC SDK (org.webrtc) used on the test host, where its native engine, camera and renderer cannot run.
package org.webrtc;

/** Takes sinks and sends them no frames. */
public class VideoTrack extends MediaStreamTrack {
  VideoTrack(String id) { super(id, VIDEO_TRACK_KIND); }

  public void addSink(VideoSink sink) {}
  public void removeSink(VideoSink sink) {}
}
