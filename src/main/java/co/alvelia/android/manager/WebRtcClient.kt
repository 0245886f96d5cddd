/*
 * Runs a WebRTC video call for one room. Construction sets up the peer connection factory, opens a
 * camera (front-facing first) and the microphone as local tracks, and hands the local video track
 * to the listener. start() sets the TURN server and opens a blocking WebSocket to the signaling
 * server, whose JSON messages, keyed by "id", drive everything else: joining the room, creating a
 * Peer for each offer, answering it through CreateAnswerCommand and feeding in ICE candidates.
 * Each Peer sends its own candidates and answer back over the same socket, takes one of three
 * remote video slots in StreamingActivity and uploads connection stats to Firestore every five
 * seconds. The peers map, the pending candidates and the mute flags are shared by socket callbacks
 * and peer callbacks.
 */
package co.alvelia.android.manager

import android.content.Context
import android.util.Log
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.StreamingActivity
import co.alvelia.android.model.TurnServer
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.net.URI
import java.net.URISyntaxException
import java.util.Timer
import java.util.TimerTask
import org.java_websocket.client.WebSocketClient
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.StatsObserver
import org.webrtc.StatsReport
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoTrack

/**
 * mListener is cast to Context in init, createVideoTrack and createVideoCapturer, so the object
 * passed in must also be a Context or construction throws ClassCastException.
 */
class WebRtcClient(private val mListener: RtcListener, private val eglBaseContext: EglBase.Context, private val mRoom: String) {
    private val factory: PeerConnectionFactory
    /**
     * Assigned inside connectWebSocket before connecting and again from start's return value.
     * disconnect checks isInitialized, but setAudioEnable, setVideoEnable and replaceUid send
     * through it unchecked, so they need start() first.
     */
    private lateinit var mWebSocketClient: WebSocketClient
    private val videoCapturer: VideoCapturer
    /**
     * ICE candidates that arrived for a peer id with no Peer yet, kept in arrival order until that
     * peer's next candidate comes in.
     */
    private val candidates: HashMap<String, MutableList<IceCandidate>>
    private val localVideoTrack: VideoTrack
    private val localAudioTrack: AudioTrack
    /**
     * Server-assigned id from the "id" reply, used to tell whether cancelDevice or mute messages
     * concern this client.
     */
    private var localId: String? = null
    /**
     * Added to sdpMediaConstraints as mandatory constraints before each answer is created.
     */
    private val mediaConstrains = listOf(
        MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"),
        MediaConstraints.KeyValuePair(
            "OfferToReceiveVideo", "true"
        )
    )
    /**
     * Keyed by remote participant id; only addPeer stores entries, and it always stores a non-null
     * Peer.
     */
    private val peers = HashMap<String, Peer?>()
    /**
     * Starts empty. init sets Unified Plan and continual gathering, and start adds the ICE server,
     * so every Peer built later from socket messages uses all three.
     */
    private var config = PeerConnection.RTCConfiguration(null)
    private var sdpMediaConstraints = MediaConstraints()
    /**
     * Local mute state, kept so that peers whose streams arrive later can be told about it in
     * onAddStream.
     */
    private var audioEnabled = true
    private var videoEnabled = true
    /**
     * Represents one remote participant and is both the SDP observer for its own answer and the
     * observer of its connection. Construction starts a stats timer at once, so removePeer or
     * disconnect has to cancel it.
     */
    private inner class Peer(private val id: String) : SdpObserver, PeerConnection.Observer {
        val pc: PeerConnection
        val pcConstraints = MediaConstraints()
        var timer = Timer()
        /**
         * Slot in StreamingActivity.remoteVideoSetList, from 0 to 2, set when the remote stream
         * arrives.
         */
        var index: Int = 0
        /**
         * Keeps only reports of type VideoBwe, ssrc or googCandidatePair, flattening each into a
         * name-to-value map plus id and type. Of the candidate pairs, only the last one is kept,
         * appended after the other stats. For example, [VideoBwe, ssrc, pairA, pairB] gives
         * [VideoBwe, ssrc, pairB]. With no candidate pair, nothing is written even if other stats
         * were found.
         */
        internal fun saveStats(reports: Array<StatsReport>) {
            val statsArray = arrayOf("VideoBwe", "ssrc", "googCandidatePair")
            val statsArrayList = arrayListOf(*statsArray)
            var logs: MutableList<Any?> = ArrayList()
            var candidateLogs: MutableList<Any?> = ArrayList()

            for (report in reports) {
                if (statsArrayList.indexOf(report.type) != -1) {
                    val stat = HashMap<String, String>()
                    for (value in report.values) {
                        val field = value.name
                        val statValue = value.value
                        stat[field] = statValue
                    }
                    stat["id"] = report.id
                    stat["type"] = report.type

                    if (report.type == "googCandidatePair") {
                        candidateLogs.add(stat)
                    } else {
                        logs.add(stat)
                    }
                }
            }

            if (candidateLogs.size > 0) {
                logs.add(candidateLogs[candidateLogs.size - 1])
                val data = HashMap<String, Any>()
                // A null MainActivity.uid throws here, inside the stats callback.
                data["userId"] = MainActivity.uid!!
                data["room"] = mRoom
                data["data"] = logs
                data["platform"] = "android"
                // Firestore replaces this placeholder with the server's write time.
                data["timestamp"] = FieldValue.serverTimestamp()

                val firestore = FirebaseFirestore.getInstance()

                val collection: CollectionReference = firestore.collection("streamingLogs")
                // Each call adds a new document with a generated id; the result is not awaited.
                collection.add(data)
            }
        }

        init {
            pcConstraints.optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))
            // createPeerConnection can return null; the !! turns that into an exception, so
            // addPeer fails before the peer is stored.
            pc = factory.createPeerConnection(config, pcConstraints, this)!!
            val timerTask: TimerTask = object : TimerTask() {
                override fun run() {
                    pc.getStats(object : StatsObserver {
                        override fun onComplete(reports: Array<StatsReport>) {
                            saveStats(reports)
                        }
                    }, null)
                }
            }

            // First stats run with no delay, then every 5000 ms on the Timer's own background
            // thread.
            timer.scheduleAtFixedRate(timerTask, 0, 5000L)
        }

        override fun onCreateFailure(s: String) {}

        override fun onSetFailure(s: String) {}

        override fun onSetSuccess() {}

        override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {}

        /**
         * On DISCONNECTED, the client asks the server to create the endpoint for this peer again,
         * using the same message as newParticipantArrived. On FAILED, the peer is torn down and
         * its slot is freed. Other states are ignored.
         */
        override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState) {
            when (iceConnectionState) {
                PeerConnection.IceConnectionState.DISCONNECTED -> {
                    try {
                        val message =
                            JSONObject().put("id", "createEndpoint").put("to", id).toString()
                        mWebSocketClient.send(message)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                PeerConnection.IceConnectionState.FAILED ->
                    removePeer(id)
                else -> {}
            }
        }

        override fun onIceConnectionReceivingChange(b: Boolean) {}

        override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState) {}

        /**
         * Each locally gathered candidate is sent to the server addressed to this peer. With
         * continual gathering, this can keep firing as the network changes.
         */
        override fun onIceCandidate(candidate: IceCandidate) {
            try {
                val payload = JSONObject()
                payload.put("sdpMLineIndex", candidate.sdpMLineIndex)
                payload.put("sdpMid", candidate.sdpMid)
                payload.put("candidate", candidate.sdp)
                val message = JSONObject().put("id", "onIceCandidate")
                    .put("to", id)
                    .put("candidate", payload)
                    .toString()
                mWebSocketClient.send(message)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>) {}

        override fun onAddStream(stream: MediaStream) {
            // Takes the first free slot among 0, 1 and 2. With slots [true, false, false], index
            // becomes 1 and slot 1 is marked taken. If all three are taken, nothing is shown or
            // sent.
            for (i in 0..2) {
                if (!StreamingActivity.remoteVideoSetList[i]) {
                    StreamingActivity.remoteVideoSetList[i] = true
                    index = i
                    mListener.onRemoteStreamAdded(stream, i)

                    // These mute messages carry "to", so only this new peer learns the current
                    // state, unlike emitMuteAudio and emitMuteVideo, which address the whole room.
                    if (!audioEnabled) {
                        try {
                            val message = JSONObject().put("id", "mute")
                                .put("room", mRoom)
                                .put("to", id)
                                .put("type", "audio")
                                .toString()

                            mWebSocketClient.send(message)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    if (!videoEnabled) {
                        try {
                            val message = JSONObject().put("id", "mute")
                                .put("room", mRoom)
                                .put("to", id)
                                .put("type", "video")
                                .toString()
                            mWebSocketClient.send(message)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    break
                }
            }
        }

        override fun onRemoveStream(stream: MediaStream) {}

        override fun onDataChannel(dataChannel: DataChannel) {}

        override fun onRenegotiationNeeded() {}

        override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {}

        /**
         * Only createAnswer is called on a Peer, so every description created here is sent as an
         * "answer", after it is set as the local description.
         */
        override fun onCreateSuccess(sdp: SessionDescription) {
            try {
                pc.setLocalDescription(this, sdp)
                val payload = JSONObject().put("id", "answer")
                    .put("to", id)
                    .put("sdp", sdp.description)
                    .toString()
                mWebSocketClient.send(payload)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Maps a signaling message id to its handler; init registers only "offer".
     */
    private val commandMap: HashMap<String, Command?>
    /**
     * Builds a single ICE server from the TurnServer, then connects. connectWebSocket blocks the
     * calling thread until the handshake ends, and a malformed URL makes it return null, which the
     * !! turns into an exception.
     */
    fun start(turnServer: TurnServer) {
        val iceServer = PeerConnection.IceServer.builder(turnServer.url)
            .setUsername(turnServer.username)
            .setPassword(turnServer.password)
            .createIceServer()

        config.iceServers = listOf(iceServer)
        mWebSocketClient = connectWebSocket(AppPreference.getInstance().getString("signalingUrl", "wss://signaling.example/ws"))!!
    }

    /**
     * Both local tracks are attached under stream id "stream" before the peer is stored. The offer
     * handler calls this before setRemoteDescription, so the answer includes local media.
     */
    private fun addPeer(id: String) {
        val peer = Peer(id)
        peer.pc.addTrack(localVideoTrack, listOf("stream"))
        peer.pc.addTrack(localAudioTrack, listOf("stream"))
        peers[id] = peer
    }

    /**
     * Does nothing for an unknown id. Otherwise it closes the connection, stops the stats timer,
     * drops the peer, and frees its slot after telling the listener. It is reached from socket
     * messages (leave, cancelDevice) and from the ICE FAILED callback.
     */
    private fun removePeer(id: String) {
        peers[id]?.let {
            it.pc.close()
            it.timer.cancel()
            peers.remove(id)
            mListener.onRemoteStreamRemoved(it.index)
            StreamingActivity.remoteVideoSetList[it.index] = false
        }
    }

    /**
     * The capturer is initialized with a SurfaceTextureHelper on its own "CaptureThread" that
     * shares the EGL context. Capturing itself starts later, in init.
     */
    private fun createVideoTrack(): VideoTrack {
        val surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext)
        val videoSource = factory.createVideoSource(videoCapturer.isScreencast)
        videoCapturer.initialize(
            surfaceTextureHelper,
            mListener as Context?,
            videoSource.capturerObserver
        )
        val track = factory.createVideoTrack("ARDAMSv0", videoSource)
        track.setEnabled(true)
        return track
    }

    private fun createAudioTrack(): AudioTrack {
        val audioSource = factory.createAudioSource(MediaConstraints())
        val track = factory.createAudioTrack("ARDAMSa0", audioSource)
        track.setEnabled(true)
        return track
    }

    /**
     * Uses Camera2 where supported, otherwise Camera1. All front-facing devices are tried first,
     * then the rest. Returns null only if no device yields a capturer.
     */
    private fun createVideoCapturer(): VideoCapturer? {
        val enumerator: CameraEnumerator =
            if (Camera2Enumerator.isSupported(mListener as Context?)) {
                Camera2Enumerator(mListener)
            } else {
                Camera1Enumerator(false)
            }

        //run the camera facing the front
        for (name in enumerator.deviceNames) {
            if (enumerator.isFrontFacing(name)) {
                val videoCapturer: VideoCapturer? = enumerator.createCapturer(name, null)
                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }
        for (name in enumerator.deviceNames) {
            if (!enumerator.isFrontFacing(name)) {
                val videoCapturer = enumerator.createCapturer(name, null)
                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }
        return null
    }

    /**
     * The capturer always comes from a camera enumerator, so the cast holds. The null handler
     * means no completion callback.
     */
    fun switchCameraInternal() {
        (videoCapturer as CameraVideoCapturer).switchCamera(null)
    }

    /**
     * Disabling the track stops local audio from being sent, and the flag is kept for peers that
     * join later. The room is sent a "mute" message on both enable and disable, and the message
     * carries no on/off value.
     */
    fun setAudioEnable(enable: Boolean) {
        localAudioTrack.setEnabled(enable)
        audioEnabled = enable
        emitMuteAudio()
    }

    fun setVideoEnable(enable: Boolean) {
        localVideoTrack.setEnabled(enable)
        videoEnabled = enable
        emitMuteVideo()
    }

    /**
     * forceLeave skips the "leave" message. Peer connections and their timers are closed, but the
     * peers map and the slot flags are left as they are. The capturer is disposed before the
     * factory, and the socket is closed last with GOING_AWAY.
     */
    fun disconnect(forceLeave: Boolean) {
        if (!forceLeave && ::mWebSocketClient.isInitialized)
            if (mWebSocketClient.isOpen()) {
                try {
                    val message = JSONObject().put("id", "leave")
                        .put("room", mRoom)
                        .put("uid", MainActivity.uid)
                        .toString()
                    mWebSocketClient.send(message)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

        for (peer in peers.values) {
            peer!!.pc.close()
            peer.timer.cancel()
        }

        videoCapturer.dispose()
        factory.dispose()
        if (::mWebSocketClient.isInitialized) mWebSocketClient.closeConnection(CloseFrame.GOING_AWAY, "Page is closed")
    }

    interface RtcListener {
        fun onReadyToCall()
        fun onFull()
        fun onCancelDevice()
        fun onSameUid()
        fun onRemoteStreamAdded(stream: MediaStream, index: Int)
        fun onRemoteStreamRemoved(index: Int)
        fun onMuteAudio(index: Int)
        fun onMuteVideo(index: Int)
        fun onReceiveLocalVideoTrack(videoTrack: VideoTrack)
    }

    private interface Command {
        @Throws(JSONException::class)
        fun execute(peerId: String, payload: JSONObject)
    }

    /**
     * Expects the peer to exist already, since the offer handler adds it first. It sets the remote
     * offer and then requests an answer, which arrives in Peer.onCreateSuccess.
     */
    private inner class CreateAnswerCommand : Command {
        @Throws(JSONException::class)
        override fun execute(peerId: String, payload: JSONObject) {
            val peer = peers[peerId]

            val sdp = SessionDescription(
                SessionDescription.Type.fromCanonicalForm(payload.getString("type")),
                payload.getString("sdp")
            )

            peer!!.pc.setRemoteDescription(peer, sdp)
            sdpMediaConstraints.mandatory.addAll(mediaConstrains)
            peer.pc.createAnswer(peer, sdpMediaConstraints)
        }
    }

    /**
     * Returns null on a bad URI. mWebSocketClient is assigned before connectBlocking, so handlers
     * that use it find it set. Messages are handled on the socket library's own thread.
     */
    private fun connectWebSocket(url: String): WebSocketClient? {
        val uri: URI? = try {
            URI(url)
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            return null
        }

        val webSocket: WebSocketClient = object : WebSocketClient(uri) {
            override fun onOpen(handshakedata: ServerHandshake) {
                Log.i("Websocket", "Opened")
            }

            override fun onMessage(message: String) {
                try {
                    val json = JSONObject(message)
                    val id = json.getString("id")

                    when (id) {
                        "id" -> {
                            // The server's "id" reply stores the local id, then sends the join
                            // request, then reports ready to the listener.
                            localId = json.getString("response")
                            val message = JSONObject().put("id", "createOrJoin")
                                .put("room", mRoom)
                                .put("uid", MainActivity.uid)
                                .toString()
                            send(message)
                            mListener.onReadyToCall()
                        }
                        "leave" -> {
                            val peerId = json.getString("response")
                            removePeer(peerId)
                        }
                        "newParticipantArrived" -> {
                            // Only asks the server to create the endpoint. The Peer is created
                            // when the resulting offer arrives.
                            val peerId = json.getString("participantId")
                            val message = JSONObject().put("id", "createEndpoint")
                                .put("to", peerId)
                                .toString()
                            mWebSocketClient.send(message)
                        }
                        "offer" -> {
                            // In offer and iceCandidate messages, the remote peer's id is read
                            // from "to".
                            val peerId = json.getString("to")
                            val payload = json.getJSONObject("payload")

                            if (!peers.containsKey(peerId)) addPeer(peerId)

                            val command =
                                commandMap["offer"]
                            command!!.execute(peerId, payload)
                        }
                        "iceCandidate" -> {
                            val peerId = json.getString("to")
                            val candidate = json.getJSONObject("candidate")
                            val peer = peers[peerId]

                            val iceCandidate = IceCandidate(
                                candidate.getString("sdpMid"),
                                candidate.getInt("sdpMLineIndex"),
                                candidate.getString("candidate")
                            )

                            // Candidates that arrive before their peer exists are kept under that
                            // peer's id. They are drained, in arrival order, into that peer when its
                            // next candidate arrives, and only then is the new candidate added.
                            if (peer != null) {
                                // Early candidates are added before the new one so that arrival
                                // order is kept.
                                val early = candidates.remove(peerId)
                                if (early != null) {
                                    for (c in early) {
                                        peer.pc.addIceCandidate(c)
                                    }
                                }

                                peer.pc.addIceCandidate(iceCandidate)
                            } else {
                                // No peer yet, so the candidate is held under its id.
                                candidates.getOrPut(peerId) { ArrayList() }.add(iceCandidate)
                            }
                        }
                        "full" -> mListener.onFull()
                        "cancelDevice" -> {
                            // If the message names this client, the listener handles it; any other
                            // id removes that peer.
                            val peerId = json.getString("response")
                            if (peerId == localId)
                                mListener.onCancelDevice()
                            else
                                removePeer(peerId)
                        }
                        "sameUid" -> mListener.onSameUid()
                        "mute" -> {
                            val peerId = json.getString("to")
                            val type = json.getString("type")
                            // This client's own mutes, unknown peers and types other than audio or
                            // video are ignored.
                            if (peerId != localId) {
                                val peer = peers[peerId]

                                if (peer != null) {
                                    if (type == "audio") {
                                        mListener.onMuteAudio(peer.index)
                                    } else if (type == "video") {
                                        mListener.onMuteVideo(peer.index)
                                    }
                                }
                            }
                        }
                        else -> Log.i("onMessage", "Server not emitted messages!")
                    }

                } catch (e: JSONException) {
                    // A message that is malformed or missing a key is logged and dropped; later
                    // messages are still handled.
                    e.printStackTrace()
                }
            }

            override fun onClose(code: Int, reason: String, remote: Boolean) {
                Log.i("Websocket", "Closed $reason")
            }

            override fun onError(ex: Exception) {
                Log.i("Websocket", "Error " + ex.message)
            }
        }
        mWebSocketClient = webSocket
        webSocket.connectBlocking()

        return webSocket
    }

    /**
     * Sends the current MainActivity.uid for this room.
     */
    fun replaceUid() {
        try {
            val message = JSONObject().put("id", "replaceUid")
                .put("room", mRoom)
                .put("uid", MainActivity.uid)
                .toString()
            mWebSocketClient.send(message)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun emitMuteAudio() {
        try {
            val message = JSONObject().put("id", "mute")
                .put("room", mRoom)
                .put("type", "audio")
                .toString()
            mWebSocketClient.send(message)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun emitMuteVideo() {
        try {
            val message = JSONObject().put("id", "mute")
                .put("room", mRoom)
                .put("type", "video")
                .toString()

            mWebSocketClient.send(message)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Order matters here. The global initialize must come before the factory is built, and the
     * factory must exist before the tracks are made. videoCapturer must be assigned before
     * createVideoTrack initializes it, and capture starts only after that. With no camera, the !!
     * throws and construction fails.
     */
    init {
        //Initialize PeerConnectionFactory globals.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(mListener as Context?)
                .setFieldTrials("WebRTC-IntelVP8/Enabled")
                .createInitializationOptions()
        )

        // The two flags enable the Intel VP8 encoder and H.264 High Profile.
        val encoderFactory = DefaultVideoEncoderFactory(eglBaseContext, true, true)
        val decoderFactory = DefaultVideoDecoderFactory(eglBaseContext)

        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()

        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY

        candidates = HashMap()
        commandMap = HashMap()
        commandMap["offer"] = CreateAnswerCommand()

        videoCapturer = createVideoCapturer()!!
        localVideoTrack = createVideoTrack()
        localAudioTrack = createAudioTrack()
        // Requests 1920x1080 at 30 fps; the capturer picks the closest format the camera supports.
        videoCapturer.startCapture(1920, 1080, 30)
        mListener.onReceiveLocalVideoTrack(localVideoTrack)
    }
}
