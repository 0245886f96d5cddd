// Plain stand-in for the WebRTC media engine (org.webrtc; the served SDK is native Android code that cannot run here):
// told the outcome of creating or setting a session description.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
