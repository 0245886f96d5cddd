// Plain stand-in for the WebRTC media engine (org.webrtc; the served SDK is native Android code that cannot run here):
// a video source passes the frames its capturer delivers to the tracks made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile VideoFrame frame;
    private final CapturerObserver capturerObserver = captured -> {
        frame = captured;
        for (VideoTrack track : tracks) track.onFrame(captured);
    };

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    VideoTrack addTrack(VideoTrack track) {
        tracks.add(track);
        if (frame != null) track.onFrame(frame);
        return track;
    }
}
