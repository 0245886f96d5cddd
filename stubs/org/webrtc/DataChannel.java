// Plain stand-in for the WebRTC media engine (org.webrtc; the served SDK is native Android code that cannot run here):
// the type of a data channel (none is opened here).
package org.webrtc;

public class DataChannel {
    private DataChannel() {}
}
