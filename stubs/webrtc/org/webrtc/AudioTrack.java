// Stand-in for the WebRTC SDK (org.webrtc) used on the test host, where its native engine, camera and renderer cannot run.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }
}
