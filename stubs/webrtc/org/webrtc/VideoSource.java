// Stand-in for the WebRTC SDK (org.webrtc) used on the test host, where its native engine, camera and renderer cannot run.
package org.webrtc;

public class VideoSource {
  private final CapturerObserver observer = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) {}
    @Override public void onCapturerStopped() {}
    @Override public void onFrameCaptured(VideoFrame frame) {}
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() { return observer; }
  public void dispose() {}
}
