// Plain stand-in for the WebRTC media engine (org.webrtc; the served SDK is native Android code that cannot run here):
// receives the reports of one getStats call.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
