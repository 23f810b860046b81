// Stand-in for the WebRTC SDK (org.webrtc) used on the test host, where its native engine, camera and renderer cannot run.
package org.webrtc;

/** Only named by PeerConnection.Observer; onAddTrack reports no streams. */
public class MediaStream {}
