// Plain stand-in for the WebRTC media engine (org.webrtc; the served SDK is native Android code that cannot run here):
// the microphone source of a local audio track.
package org.webrtc;

public class AudioSource {
    AudioSource() {}
}
