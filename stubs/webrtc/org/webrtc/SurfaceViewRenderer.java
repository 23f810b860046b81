// Stand-in for the WebRTC SDK (org.webrtc) used on the test host, where its native engine, camera and renderer cannot run.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A plain SurfaceView that takes frames and draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) { super(context); }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}
  public void setScalingType(RendererCommon.ScalingType scalingType) {}
  public void setMirror(boolean mirror) {}
  public void release() {}
  @Override public void onFrame(VideoFrame frame) {}
}
