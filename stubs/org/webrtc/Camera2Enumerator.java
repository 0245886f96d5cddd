// Plain stand-in for the WebRTC media engine (org.webrtc; the served SDK is native Android code that cannot run here):
// the device has a "back" and a "front" camera; Camera2 is there from API 21.
package org.webrtc;

import android.content.Context;
import android.os.Build;

public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {}

    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= 21;
    }

    @Override
    public String[] getDeviceNames() {
        return CameraCapturer.NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return CameraCapturer.FRONT.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return CameraCapturer.open(deviceName);
    }
}
