// Plain stand-in for the WebRTC media engine (org.webrtc; the served SDK is native Android code that cannot run here):
// a frame is described by its size and what it shows (a camera, or a remote stream); a null label is a black frame.
package org.webrtc;

public class VideoFrame {
    final int width;
    final int height;
    final String label;

    VideoFrame(int width, int height, String label) {
        this.width = width;
        this.height = height;
        this.label = label;
    }
}
