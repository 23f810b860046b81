// Stand-in for the WebRTC SDK (org.webrtc) used on the test host, where its native engine, camera and renderer cannot run.
package org.webrtc;

/** Only named by sinks and observers; no frame is ever made. */
public class VideoFrame {}
