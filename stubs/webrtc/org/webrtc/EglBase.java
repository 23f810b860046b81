// Stand-in for the WebRTC SDK (org.webrtc) used on the test host, where its native engine, camera and renderer cannot run.
package org.webrtc;

/** No EGL: the context is a token that renderers and helpers accept. */
public interface EglBase {
  interface Context {
    long getNativeEglContext();
  }

  static EglBase create() {
    Context context = () -> 0L;
    return () -> context;
  }

  Context getEglBaseContext();

  default void release() {}
}
