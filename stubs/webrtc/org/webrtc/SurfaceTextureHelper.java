// Stand-in for the WebRTC SDK (org.webrtc) used on the test host, where its native engine, camera and renderer cannot run.
package org.webrtc;

public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {}

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }
}
