// Stand-in for the WebRTC SDK (org.webrtc) used on the test host, where its native engine, camera and renderer cannot run.
package org.webrtc;

import android.os.HandlerThread;

/** Owns the capture thread, as the SDK's helper does; it draws into no texture. */
public class SurfaceTextureHelper {
  private final HandlerThread thread;

  private SurfaceTextureHelper(String threadName) {
    thread = new HandlerThread(threadName);
    thread.start();
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public void dispose() { thread.quitSafely(); }
}
