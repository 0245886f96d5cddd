// Stand-in for the class room's signalling server (the app's own server is not in the tree): a small working
// replacement on Java-WebSocket's WebSocketServer that speaks WebRtcClient's protocol. It gives each connection its id,
// keeps rooms of up to four participants and introduces them to each other both ways, answers createEndpoint with an
// SDP offer of that participant's media (and, after the answer, its endpoint's ICE candidate), relays mute and leave,
// and settles a second device of the same uid (sameUid, then replaceUid cancels the old one).
package co.alvelia.server.signalling;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class SignallingServer extends WebSocketServer {
    /** A host and three others: the app has three remote tiles. */
    public static final int ROOM_SIZE = 4;
    private final CountDownLatch listening = new CountDownLatch(1);
    private final Map<String, List<Member>> rooms = new HashMap<>();
    private volatile Exception failure;
    private int connections;

    private static final class Member {
        final WebSocket socket;
        final String id;
        String room;
        String uid;
        final Map<String, String> answers = new HashMap<>(); // by the peer's uid

        Member(WebSocket socket, String id) {
            this.socket = socket;
            this.id = id;
        }
    }

    /** A server for 127.0.0.1 at this port; 0 takes any free port, which getPort() tells once start() returns. */
    public SignallingServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts listening and returns once the port is bound. */
    @Override
    public void start() {
        super.start();
        try {
            if (!listening.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("signalling server did not start");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure != null) throw new IllegalStateException(failure);
    }

    /** The URL for the app's "signalingUrl" setting. */
    public String getUrl() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** The uids in a room, in the order they joined. */
    public List<String> uids(String room) {
        synchronized (rooms) {
            List<String> uids = new ArrayList<>();
            for (Member m : members(room)) uids.add(m.uid);
            return uids;
        }
    }

    /** The SDP answer that participant uid sent for peerUid's media, or null. */
    public String answer(String room, String uid, String peerUid) {
        synchronized (rooms) {
            for (Member m : members(room)) if (m.uid.equals(uid)) return m.answers.get(peerUid);
            return null;
        }
    }

    @Override
    public void onStart() {
        listening.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        synchronized (rooms) {
            Member m = new Member(socket, "p" + ++connections);
            socket.setAttachment(m);
            send(m, "id", "response", m.id);
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        synchronized (rooms) {
            Member m = socket.getAttachment();
            if (m != null) leave(m);
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        if (socket != null) return;
        failure = e;
        listening.countDown();
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        synchronized (rooms) {
            try {
                handle(socket.getAttachment(), new JSONObject(text));
            } catch (JSONException e) {
                // not a message of the protocol: dropped
            }
        }
    }

    private void handle(Member m, JSONObject in) throws JSONException {
        Member to = null;
        for (Member o : members(m.room)) if (o != m && o.id.equals(in.optString("to"))) to = o;
        switch (in.getString("id")) {
            case "createOrJoin":
                join(m, in.getString("room"), in.getString("uid"), false);
                break;
            case "replaceUid":
                join(m, in.getString("room"), in.getString("uid"), true);
                break;
            case "createEndpoint":
                if (to != null) send(m, "offer", "to", to.id, "payload", new JSONObject().put("type", "offer").put("sdp", offer(to)));
                break;
            case "answer":
                if (to == null) break;
                m.answers.put(to.uid, in.getString("sdp"));
                send(m, "iceCandidate", "to", to.id, "candidate", new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
                        .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + getPort() + " typ host generation 0"));
                break;
            case "mute": // to the one named in "to", else to the whole room (the sender too); "to" then names the sender
                for (Member o : members(m.room)) if (!in.has("to") || o == to) send(o, "mute", "to", m.id, "type", in.getString("type"));
                break;
            case "leave":
                leave(m);
                break;
        }
    }

    private void join(Member m, String room, String uid, boolean replace) {
        if (m.room != null) return;
        List<Member> members = rooms.computeIfAbsent(room, r -> new ArrayList<>());
        Member same = null;
        for (Member o : members) if (o.uid.equals(uid)) same = o;
        if (same != null && !replace) {
            send(m, "sameUid");
            return;
        }
        if (same != null) {
            members.remove(same);
            same.room = null;
            send(same, "cancelDevice", "response", same.id);
            for (Member o : members) send(o, "cancelDevice", "response", same.id);
        } else if (members.size() >= ROOM_SIZE) {
            send(m, "full");
            return;
        }
        m.room = room;
        m.uid = uid;
        for (Member o : members) {
            send(o, "newParticipantArrived", "participantId", m.id);
            send(m, "newParticipantArrived", "participantId", o.id);
        }
        members.add(m);
    }

    private void leave(Member m) {
        List<Member> members = members(m.room);
        if (members.remove(m)) for (Member o : members) send(o, "leave", "response", m.id);
        m.room = null;
    }

    private List<Member> members(String room) {
        List<Member> members = room == null ? null : rooms.get(room);
        return members != null ? members : new ArrayList<>();
    }

    /** The offer of the server's endpoint that forwards p's camera and microphone (stream id = p's uid). */
    private static String offer(Member p) {
        return "v=0\r\no=- " + (p.id.hashCode() & 0x7fffffff) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0 1\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96 102\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendrecv\r\na=msid:" + p.uid + " " + p.id + "v0\r\n"
                + "a=rtpmap:96 VP8/90000\r\na=rtpmap:102 H264/90000\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=sendrecv\r\na=msid:" + p.uid + " " + p.id + "a0\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n";
    }

    private static void send(Member to, String id, Object... fields) {
        try {
            JSONObject out = new JSONObject().put("id", id);
            for (int i = 0; i < fields.length; i += 2) out.put((String) fields[i], fields[i + 1]);
            if (to.socket.isOpen()) to.socket.send(out.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
