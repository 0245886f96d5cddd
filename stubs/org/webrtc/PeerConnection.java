// Plain stand-in for the WebRTC media engine (org.webrtc; the served SDK is native Android code that cannot run here):
// a connection to one remote peer. A remote offer adds its streams (onAddStream, one video and one audio track each,
// as its SDP describes them); createAnswer answers each offered media section with a local track of that kind and the
// codecs both sides support; setLocalDescription gathers one host candidate (onIceCandidate); once both descriptions
// are set and a remote candidate is added, ICE is connected. Observers are called on the factory's signalling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Each public call is queued through post onto the factory's thread, so observers hear results
 * later and in call order, and no queued task runs once close has set the flag; signalling and ICE
 * state live in plain fields touched from those queued tasks.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        private IceServer() {
        }

        /**
         * The uri here, the username and the password are all dropped in this stub, unlike the
         * library, whose ICE servers keep them for reaching STUN and TURN servers.
         */
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {
            }

            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One media section of a session description. */
    private static final class Media {
        String kind;
        String mid;
        String stream = "default";
        String track;
        String direction = "sendrecv";
        final List<String> rtpmaps = new ArrayList<>();
    }

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final Map<MediaStreamTrack, String> senders = new LinkedHashMap<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceCandidate localCandidate;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private volatile boolean closed;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        post(() -> {
            senders.put(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
            observer.onRenegotiationNeeded();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            List<Media> media = parse(sdp.description);
            if (media.isEmpty() || sdp.type != SessionDescription.Type.OFFER && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type + " sdp: " + (media.isEmpty() ? "no media section" : "called in wrong state " + signalingState));
                return;
            }
            remoteDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            Map<String, MediaStream> added = new LinkedHashMap<>();
            for (Media m : media) {
                if (!m.direction.startsWith("send") || remoteStreams.containsKey(m.stream)) continue;
                MediaStream stream = added.computeIfAbsent(m.stream, s -> new MediaStream());
                String id = m.track != null ? m.track : m.kind + m.mid;
                // Remote video tracks hold one fixed 640x480 frame labelled with the stream id,
                // not decoded video.
                if (m.kind.equals("video")) stream.videoTracks.add(new VideoTrack(id, new VideoFrame(640, 480, m.stream)));
                else if (m.kind.equals("audio")) stream.audioTracks.add(new AudioTrack(id));
            }
            remoteStreams.putAll(added);
            for (MediaStream stream : added.values()) observer.onAddStream(stream);
            connectIfReady();
        });
    }

    /**
     * The constraints are ignored in this stub; the library reads them, for instance whether to
     * offer to receive audio or video.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                return;
            }
            StringBuilder sdp = new StringBuilder("v=0\r\no=- " + hashCode() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            List<MediaStreamTrack> unused = new ArrayList<>(senders.keySet());
            for (Media m : parse(remoteDescription.description)) {
                List<String> codecs = new ArrayList<>();
                for (String rtpmap : m.rtpmaps) {
                    String[] parts = rtpmap.split("[ /]");
                    if (parts.length > 1 && factory.supports(m.kind, parts[1])) codecs.add(rtpmap);
                }
                MediaStreamTrack track = null;
                for (MediaStreamTrack t : unused) if (track == null && m.kind.equals(t instanceof VideoTrack ? "video" : "audio")) track = t;
                boolean send = track != null && !codecs.isEmpty() && (m.direction.equals("sendrecv") || m.direction.equals("recvonly"));
                boolean receive = !codecs.isEmpty() && m.direction.startsWith("send");
                sdp.append("m=").append(m.kind).append(codecs.isEmpty() ? " 0" : " 9").append(" UDP/TLS/RTP/SAVPF");
                for (String rtpmap : codecs) sdp.append(' ').append(rtpmap.split(" ")[0]);
                sdp.append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(m.mid).append("\r\na=")
                        .append(send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive")).append("\r\n");
                if (send) {
                    unused.remove(track);
                    sdp.append("a=msid:").append(senders.get(track)).append(' ').append(track.id()).append("\r\n");
                }
                for (String rtpmap : codecs) sdp.append("a=rtpmap:").append(rtpmap).append("\r\n");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            List<Media> media = parse(sdp.description);
            if (media.isEmpty() || sdp.type != SessionDescription.Type.OFFER && signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type + " sdp: " + (media.isEmpty() ? "no media section" : "called in wrong state " + signalingState));
                return;
            }
            localDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (localCandidate == null) {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                // The only candidate is a loopback host address with a random port from 49152 to
                // 65535; no network interface is probed.
                int port = ThreadLocalRandom.current().nextInt(49152, 65536);
                localCandidate = new IceCandidate(media.get(0).mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0");
                observer.onIceCandidate(localCandidate);
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            connectIfReady();
        });
    }

    /**
     * This stub returns true even with no remote description; the queued task then drops the
     * candidate and reports nothing, whereas the library reports such a candidate as failed.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (candidate == null || closed) return false;
        post(() -> {
            if (remoteDescription == null) return; // a candidate needs the remote description it belongs to
            remoteCandidates.add(candidate);
            connectIfReady();
        });
        return true;
    }

    /** Reports the senders' and receivers' ssrc streams and, once connected, the active candidate pair. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        post(() -> {
            List<StatsReport> reports = new ArrayList<>();
            int ssrc = 0;
            List<MediaStreamTrack> tracks = new ArrayList<>(senders.keySet());
            for (MediaStream stream : remoteStreams.values()) {
                tracks.addAll(stream.videoTracks);
                tracks.addAll(stream.audioTracks);
            }
            for (MediaStreamTrack t : tracks) {
                if (track != null && track != t) continue;
                String direction = senders.containsKey(t) ? "send" : "recv";
                reports.add(report("ssrc_" + ++ssrc + "_" + direction, "ssrc", "googTrackId", t.id(),
                        "mediaType", t instanceof VideoTrack ? "video" : "audio", "transportId", "Channel-0-1"));
            }
            if (iceState == IceConnectionState.CONNECTED) {
                String[] remote = remoteCandidates.get(0).sdp.split(" ");
                String[] local = localCandidate.sdp.split(" ");
                reports.add(report("Conn-0-1-0", "googCandidatePair", "googActiveConnection", "true",
                        "googLocalAddress", local[4] + ":" + local[5], "googRemoteAddress", remote.length > 5 ? remote[4] + ":" + remote[5] : "",
                        "googLocalCandidateType", "local", "googRemoteCandidateType", remote.length > 7 ? remote[7] : "", "googTransportType", "udp"));
            }
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
        return true;
    }

    /**
     * Only the flag is set, and tasks still queued are skipped; no state change is reported to the
     * observer, unlike the library's close, which ends the connection and reports its closed
     * state.
     */
    public void close() {
        closed = true;
    }

    private void post(Runnable task) {
        factory.post(() -> {
            if (!closed) task.run();
        });
    }

    private void setSignalingState(SignalingState state) {
        if (state == signalingState) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    /**
     * ICE goes from NEW through CHECKING to CONNECTED at once, with no connectivity checks, and
     * this stub never reports a failed or disconnected state.
     */
    private void connectIfReady() {
        if (iceState != IceConnectionState.NEW || localDescription == null || remoteDescription == null || remoteCandidates.isEmpty()) return;
        iceState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(iceState);
        observer.onIceConnectionReceivingChange(true);
        iceState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(iceState);
    }

    private static StatsReport report(String id, String type, String... namesAndValues) {
        StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++) values[i] = new StatsReport.Value(namesAndValues[2 * i], namesAndValues[2 * i + 1]);
        return new StatsReport(id, type, values);
    }

    private static List<Media> parse(String sdp) {
        List<Media> media = new ArrayList<>();
        Media m = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                m = new Media();
                m.kind = line.substring(2).split(" ")[0];
                m.mid = String.valueOf(media.size());
                media.add(m);
            } else if (m == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                m.mid = line.substring(6);
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                m.stream = ids[0];
                if (ids.length > 1) m.track = ids[1];
            } else if (line.startsWith("a=rtpmap:")) {
                m.rtpmaps.add(line.substring(9));
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                m.direction = line.substring(2);
            }
        }
        return media;
    }
}
