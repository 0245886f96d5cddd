// Plain stand-in for the WebRTC media engine (org.webrtc; the served SDK is native Android code that cannot run here):
// the factory makes sources, tracks and peer connections; each factory has its own signalling thread on which the
// peer connections call their observers, as the SDK does.
package org.webrtc;

import android.content.Context;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Builds peer connections, video and audio sources and tracks; a factory can be built only after
 * the static initialize has been called. Each factory owns one daemon single-thread executor, and
 * its connections' callbacks run on it through post. After dispose, posted tasks are silently
 * dropped and createPeerConnection throws.
 */
public class PeerConnectionFactory {
    private static volatile InitializationOptions initialized;
    private final DefaultVideoEncoderFactory encoderFactory;
    private final DefaultVideoDecoderFactory decoderFactory;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            /**
             * Field trials are ignored in this stub, unlike the SDK, which applies them when
             * initialize is called.
             */
            public Builder setFieldTrials(String fieldTrials) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private DefaultVideoEncoderFactory encoderFactory;
        private DefaultVideoDecoderFactory decoderFactory;

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
            encoderFactory = factory;
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
            decoderFactory = factory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initialized == null) throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            return new PeerConnectionFactory(encoderFactory, decoderFactory);
        }
    }

    private PeerConnectionFactory(DefaultVideoEncoderFactory encoderFactory, DefaultVideoDecoderFactory decoderFactory) {
        this.encoderFactory = encoderFactory;
        this.decoderFactory = decoderFactory;
    }

    public static void initialize(InitializationOptions options) {
        initialized = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints, PeerConnection.Observer observer) {
        if (signalingThread.isShutdown()) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        return new PeerConnection(this, observer);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return source.addTrack(new VideoTrack(id, null));
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    /**
     * The source is ignored here, unlike the SDK, whose track is backed by the given audio source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public void dispose() {
        signalingThread.shutdown();
    }

    /** Whether media of this kind ("audio"/"video") can be sent and received in this codec. */
    boolean supports(String kind, String codec) {
        codec = codec.toUpperCase(Locale.US);
        if (kind.equals("audio")) return Arrays.asList("OPUS", "G722", "PCMU", "PCMA").contains(codec);
        return kind.equals("video") && encoderFactory != null && decoderFactory != null
                && encoderFactory.codecs.contains(codec) && decoderFactory.codecs.contains(codec);
    }

    void post(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (RejectedExecutionException disposed) {
            // the factory was disposed: its connections no longer call back
        }
    }
}
