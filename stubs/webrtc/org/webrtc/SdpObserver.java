// Stand-in for the WebRTC SDK (org.webrtc) used on the test host, where its native engine, camera and renderer cannot run.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);
  void onSetSuccess();
  void onCreateFailure(String error);
  void onSetFailure(String error);
}
