// Plain stand-in for the WebRTC media engine (org.webrtc; the served SDK is native Android code that cannot run here):
// a camera capturer: each start or switch delivers one frame that names the camera and the capture size.
package org.webrtc;

import android.content.Context;
import java.util.Arrays;

class CameraCapturer implements CameraVideoCapturer {
    static final String FRONT = "front";
    static final String[] NAMES = {"back", FRONT};
    private String deviceName;
    private CapturerObserver observer;
    private int width;
    private int height;
    private boolean capturing;

    private CameraCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    static CameraCapturer open(String deviceName) {
        return Arrays.asList(NAMES).contains(deviceName) ? new CameraCapturer(deviceName) : null;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (observer == null) throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
        this.width = width;
        this.height = height;
        capturing = true;
        deliver();
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        deviceName = NAMES[(Arrays.asList(NAMES).indexOf(deviceName) + 1) % NAMES.length];
        if (capturing) deliver();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void dispose() {
        capturing = false;
        observer = null;
    }

    private void deliver() {
        observer.onFrameCaptured(new VideoFrame(width, height, deviceName + " camera " + width + "x" + height));
    }
}
