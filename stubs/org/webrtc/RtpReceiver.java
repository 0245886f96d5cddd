// Plain stand-in for the WebRTC media engine (org.webrtc; the served SDK is native Android code that cannot run here):
// the type of an RTP receiver.
package org.webrtc;

public class RtpReceiver {
    private RtpReceiver() {}
}
