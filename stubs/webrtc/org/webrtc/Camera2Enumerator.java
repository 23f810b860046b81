// Stand-in for the WebRTC SDK (org.webrtc) used on the test host, where its native engine, camera and renderer cannot run.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Lists the cameras Android's CameraManager reports (in Robolectric none, unless a test adds some with
 * ShadowCameraManager). Its capturers open no device: they report opening and a first frame, and deliver no frames.
 */
public class Camera2Enumerator {
  private final CameraManager manager;

  public Camera2Enumerator(Context context) {
    manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  public String[] getDeviceNames() {
    try {
      return manager.getCameraIdList();
    } catch (CameraAccessException e) {
      return new String[0];
    }
  }

  public boolean isFrontFacing(String deviceName) { return facing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT; }
  public boolean isBackFacing(String deviceName) { return facing(deviceName) == CameraCharacteristics.LENS_FACING_BACK; }

  private int facing(String deviceName) {
    try {
      Integer f = manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
      return f == null ? -1 : f;
    } catch (CameraAccessException | IllegalArgumentException e) {
      return -1;
    }
  }

  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraVideoCapturer() {
      private CapturerObserver observer;

      @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
      }

      @Override public void startCapture(int width, int height, int framerate) {
        PeerConnectionFactory.WORKER.execute(() -> {
          eventsHandler.onCameraOpening(deviceName);
          observer.onCapturerStarted(true);
          eventsHandler.onFirstFrameAvailable();
        });
      }

      @Override public void stopCapture() {
        PeerConnectionFactory.WORKER.execute(() -> {
          observer.onCapturerStopped();
          eventsHandler.onCameraClosed();
        });
      }

      @Override public void dispose() {}
    };
  }
}
