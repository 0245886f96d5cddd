// Plain stand-in for the WebRTC media engine (org.webrtc; the served SDK is native Android code that cannot run here):
// a video track hands its latest frame to every sink added to it, and black frames while it is disabled.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private volatile VideoFrame frame;

    VideoTrack(String id, VideoFrame frame) {
        super(id);
        this.frame = frame;
    }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) sinks.add(sink);
        if (frame != null) sink.onFrame(shown());
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public boolean setEnabled(boolean enable) {
        super.setEnabled(enable);
        if (frame != null) onFrame(frame);
        return true;
    }

    void onFrame(VideoFrame frame) {
        this.frame = frame;
        for (VideoSink sink : sinks) sink.onFrame(shown());
    }

    private VideoFrame shown() {
        return enabled() ? frame : new VideoFrame(frame.width, frame.height, null);
    }
}
