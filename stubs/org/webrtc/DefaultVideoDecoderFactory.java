// Plain stand-in for the WebRTC media engine (org.webrtc; the served SDK is native Android code that cannot run here):
// the video codecs this device can decode.
package org.webrtc;

import java.util.Arrays;
import java.util.List;

public class DefaultVideoDecoderFactory {
    final List<String> codecs = Arrays.asList("VP8", "VP9", "H264");

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
