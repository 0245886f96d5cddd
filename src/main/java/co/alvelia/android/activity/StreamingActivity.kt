/*
 * Runs a video call screen with one main renderer and three smaller remote renderers, all drawing
 * through a single shared EGL context. onCreate checks the intent and permissions, binds the views
 * and starts the WebRTC client once the TURN settings document loads. The client's callbacks post
 * UI work to the main thread, where remote tracks are attached, removed and muted. Tapping a small
 * renderer swaps its track with the one on the main renderer. videoTrackList records which track
 * each renderer shows, and the companion flag list records which remote slots are in use; swaps
 * and mute toggles read both.
 */
package co.alvelia.android.activity

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.ContextCompat

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.Message.MessageActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.manager.WebRtcClient
import co.alvelia.android.model.TurnServer

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

import org.webrtc.EglBase
import org.webrtc.MediaStream
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Implements the client listener to receive tracks and peer events, and handles clicks on its own
 * buttons and remote renderers.
 */
class StreamingActivity : BaseActivity(), WebRtcClient.RtcListener, View.OnClickListener {
    private var room: String? = null
    private var chatId: String? = null
    private lateinit var localVideoWrapper: RelativeLayout
    private lateinit var remoteVideoWrapper1: RelativeLayout
    private lateinit var remoteVideoWrapper2: RelativeLayout
    private lateinit var remoteVideoWrapper3: RelativeLayout
    lateinit var localRenderer: SurfaceViewRenderer
    lateinit var remoteRenderer1: SurfaceViewRenderer
    lateinit var remoteRenderer2: SurfaceViewRenderer
    lateinit var remoteRenderer3: SurfaceViewRenderer
    private lateinit var localNoCamera: ImageView
    private lateinit var remoteNoCamera1: ImageView
    private lateinit var remoteNoCamera2: ImageView
    private lateinit var remoteNoCamera3: ImageView
    private lateinit var localNoAudio: ImageView
    private lateinit var remoteNoAudio1: ImageView
    private lateinit var remoteNoAudio2: ImageView
    private lateinit var remoteNoAudio3: ImageView
    lateinit var buttonBar: LinearLayout
    private lateinit var closeButton: ImageButton
    private lateinit var videoButton: ImageButton
    private lateinit var micButton: ImageButton
    private lateinit var cameraButton: ImageButton
    private lateinit var messageButton: FloatingActionButton
    /**
     * Created with the activity, so it exists before any renderer is initialised; every renderer
     * is initialised with its context, and onDestroy releases it after them.
     */
    private val rootEglBase: EglBase = EglBase.create()!!
    /**
     * Stays empty until onCreate takes the call branch; remote slot n (1 to 3) maps to element n -
     * 1.
     */
    private var remoteRendererList: List<SurfaceViewRenderer> = emptyList()
    /**
     * Flips on every camera switch and starts true; only the renderer currently showing the local
     * track gets this mirror setting, and the others are left unmirrored.
     */
    private var mirror = true
    private var videoEnabled = true
    private var audioEnabled = true
    var speakerEnabled = true
    var zoom = false
    var buttonBarVisible = true
    private var localVideoTrack: VideoTrack? = null
    var remoteVideoTrack1: VideoTrack? = null
    var remoteVideoTrack2: VideoTrack? = null
    var remoteVideoTrack3: VideoTrack? = null
    /**
     * Slot 0 holds the track drawn on localRenderer (the main view); slots 1 to 3 hold the tracks
     * drawn on remoteRenderer1 to 3. Swapping exchanges slot 0 with one other slot, so at most one
     * remote slot holds localVideoTrack at a time.
     */
    var videoTrackList: MutableList<VideoTrack?> = mutableListOf()
    var isPortrait = true
    lateinit var client : WebRtcClient
    var forceLeave = false
    /**
     * Created only in the call branch of onCreate; onResume and onPause skip it while it is null.
     */
    private var receiver: HeadsetIntentReceiver? = null
    var audioManager: AudioManager? = null
    internal var soundVideoIn: MediaPlayer? = null
    private var soundVideoOut: MediaPlayer? = null
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        room = intent.getStringExtra("room")
        // Without a signed-in uid or a room name nothing is bound or started, so later lifecycle
        // methods must check lateinit fields before use.
        if (MainActivity.uid != null && room != null) {
            // A window feature must be requested before setContentView, or the platform throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // These flags keep the call visible and the screen on, even when the activity opens
            // over the lock screen.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            setContentView(R.layout.activity_streaming)
            // Views must be bound first, because the renderer setup and the list below read the
            // lateinit fields that bindViews assigns.
            bindViews()
            initLocalRenderer(localRenderer)
            // The list has to be set before showRemoteView, which walks it by index in step with
            // remoteVideoSetList.
            remoteRendererList = listOf(remoteRenderer1, remoteRenderer2, remoteRenderer3)
            remoteRendererList.forEach {
                initRemoteRenderer(it)
            }
            receiver = HeadsetIntentReceiver()
            audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            this.soundVideoIn = MediaPlayer.create(this, R.raw.video_in)
            this.soundVideoIn!!.setVolume(0.5f, 0.5f)
            this.soundVideoOut = MediaPlayer.create(this, R.raw.video_out)
            this.soundVideoOut!!.setVolume(0.5f, 0.5f)
            // Starts with the button bar at the small margin and no remote renderers shown until a
            // stream arrives.
            showRemoteView(false)
            // The lookup is asynchronous, so chatId can still be null for a short time after the
            // screen opens.
            getMessageId()
            // Below API 23 permissions are granted at install time, so the client can start at
            // once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                initRTC()
            } else {
                val audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                if (audioPermission == PackageManager.PERMISSION_GRANTED && cameraPermission == PackageManager.PERMISSION_GRANTED) {
                    initRTC()
                } else {
                    // A rationale toast is shown for at most one permission, audio first, and both
                    // permissions are requested either way; the answer arrives in
                    // onRequestPermissionsResult.
                    if (this.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                        Toast.makeText(this, "App required access to audio", Toast.LENGTH_SHORT).show()
                    } else if (this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        Toast.makeText(this, "App required access to camera", Toast.LENGTH_SHORT).show()
                    }
                    this.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                            REQUEST_CAMERA_PERMISSION_RESULT)
                }
            }
        } else {
            Contextor.showOKDialog(this, getString(R.string.alertSomethingWrong))
        }
    }

    /**
     * Finds every view, sends all clicks to onClick, and sets the starting visibility: remote
     * wrappers INVISIBLE so they keep their layout space, and every mute icon GONE.
     */
    private fun bindViews() {
        localVideoWrapper = findViewById(R.id.localVideoWrapper)
        remoteVideoWrapper1 = findViewById(R.id.remoteVideoWrapper1)
        remoteVideoWrapper2 = findViewById(R.id.remoteVideoWrapper2)
        remoteVideoWrapper3 = findViewById(R.id.remoteVideoWrapper3)
        localRenderer = findViewById(R.id.localVideoView)
        remoteRenderer1 = findViewById(R.id.remoteVideoView1)
        remoteRenderer2 = findViewById(R.id.remoteVideoView2)
        remoteRenderer3 = findViewById(R.id.remoteVideoView3)
        localNoCamera = findViewById(R.id.localNoCamera)
        remoteNoCamera1 = findViewById(R.id.remoteNoCamera1)
        remoteNoCamera2 = findViewById(R.id.remoteNoCamera2)
        remoteNoCamera3 = findViewById(R.id.remoteNoCamera3)
        localNoAudio = findViewById(R.id.localNoAudio)
        remoteNoAudio1 = findViewById(R.id.remoteNoAudio1)
        remoteNoAudio2 = findViewById(R.id.remoteNoAudio2)
        remoteNoAudio3 = findViewById(R.id.remoteNoAudio3)
        buttonBar = findViewById(R.id.buttonBar)
        closeButton = findViewById(R.id.closeButton)
        videoButton = findViewById(R.id.videoButton)
        micButton = findViewById(R.id.micButton)
        cameraButton = findViewById(R.id.cameraButton)
        messageButton = findViewById(R.id.messageButton)
        remoteRenderer1.setOnClickListener(this)
        remoteRenderer2.setOnClickListener(this)
        remoteRenderer3.setOnClickListener(this)
        closeButton.setOnClickListener(this)
        videoButton.setOnClickListener(this)
        micButton.setOnClickListener(this)
        cameraButton.setOnClickListener(this)
        messageButton.setOnClickListener(this)
        remoteVideoWrapper1.visibility = View.INVISIBLE
        remoteVideoWrapper2.visibility = View.INVISIBLE
        remoteVideoWrapper3.visibility = View.INVISIBLE
        localNoCamera.visibility = View.GONE
        remoteNoCamera1.visibility = View.GONE
        remoteNoCamera2.visibility = View.GONE
        remoteNoCamera3.visibility = View.GONE
        localNoAudio.visibility = View.GONE
        remoteNoAudio1.visibility = View.GONE
        remoteNoAudio2.visibility = View.GONE
        remoteNoAudio3.visibility = View.GONE
        // Swipes on the local video area go to a separate listener that is given this activity.
        localVideoWrapper.setOnTouchListener(StreamingSwipeListener(this, this))
    }

    /**
     * Moves the button bar up (dim100) when remote views are shown and back down (dim16) when they
     * are hidden. Only slots flagged in remoteVideoSetList change, so an unused slot stays hidden
     * even when show is true.
     */
    internal fun showRemoteView(show: Boolean) {
        val margin = this.resources.getDimension(if (show) R.dimen.dim100 else R.dimen.dim16).toInt()
        val params = buttonBar.layoutParams as RelativeLayout.LayoutParams
        params.setMargins(0, 0, 0, margin)
        buttonBar.layoutParams = params
        remoteRendererList.forEachIndexed { index, renderer ->
            if(remoteVideoSetList[index]){
                renderer.visibility = if (show) View.VISIBLE else View.GONE
                displayVideoWrapper(renderer, show)
            }
        }
    }

    /**
     * Looks up this user's chat entries whose "room" child equals the current room and keeps the
     * key of the first match as chatId. With no match, or a cancelled read, chatId stays null and
     * the message button shows an error toast instead.
     */
    private fun getMessageId() {
        val ref = FirebaseDatabase.getInstance().getReference("newChats/" + MainActivity.uid)
        val query = ref.orderByChild("room").equalTo(room)
        query.keepSynced(true)
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (ds in dataSnapshot.children) {
                        chatId = ds.key
                        break
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    /**
     * The local renderer is the only one given the mirror setting at init; it draws the camera
     * preview by default.
     */
    private fun initLocalRenderer(renderer: SurfaceViewRenderer) {
        renderer.init(rootEglBase.eglBaseContext, null)
        renderer.setEnableHardwareScaler(true)
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        renderer.setMirror(mirror)
    }

    /**
     * Remote renderers are placed as media overlays so that they draw above the main renderer's
     * surface.
     */
    private fun initRemoteRenderer(renderer: SurfaceViewRenderer) {
        renderer.init(rootEglBase.eglBaseContext, null)
        renderer.setEnableHardwareScaler(true)
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        renderer.setZOrderMediaOverlay(true)
    }

    /**
     * The client is created at once but only started when the TURN server document has loaded; the
     * loading view stays up until onReadyToCall hides it.
     */
    private fun initRTC() {
        showLoading()
        client = WebRtcClient(this, rootEglBase.eglBaseContext, room!!)
        FirebaseFirestore.getInstance().document("configs/turnServer").get().addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
            override fun onSuccess(snapshot: DocumentSnapshot) {
                client.start(snapshot.toObject(TurnServer::class.java)!!)
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            REQUEST_CAMERA_PERMISSION_RESULT -> {
                // An empty result array (for example when the request is cancelled) counts as a
                // denial, as does any single denied permission.
                if(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }){
                    initRTC()
                }else{
                    Toast.makeText(this, "Camera & Audio permissions is required.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Pairs with onResume, so the headset receiver is registered only while the activity is in the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        val rec = receiver
        if(rec != null){
            unregisterReceiver(rec)
        }
    }

    override fun onResume() {
        super.onResume()
        val rec = receiver
        if(rec != null){
            // Listens only for headset plug and unplug broadcasts.
            val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
            registerReceiver(receiver, filter)
        }
    }

    public override fun onDestroy() {
        // Each camera switch flips mirror, so false means an odd number of switches; one more
        // switch returns the client to the camera it started with.
        if (!mirror && ::client.isInitialized) {
            client.switchCameraInternal()
        }
        // The renderers were initialised with rootEglBase's context, so they are released before
        // it. They are bound only when onCreate took the call branch.
        if (::localRenderer.isInitialized) {
            localRenderer.release()
            remoteRenderer1.release()
            remoteRenderer2.release()
            remoteRenderer3.release()
        }
        rootEglBase.release()
        // The flags live in the companion object and outlive this instance, so they are cleared
        // here for the next call screen.
        remoteVideoSetList = mutableListOf(false,false,false) // reset
        if (::client.isInitialized) {
            // forceLeave is passed through so that the client can tell a forced exit from a normal
            // close.
            client.disconnect(forceLeave)
        }
        super.onDestroy()
    }

    /**
     * The first local track is attached to the main renderer as slot 0. A later local track (for
     * example after a camera change) replaces the old one in whichever slot holds it, so swaps
     * keep finding it by identity.
     */
    override fun onReceiveLocalVideoTrack(videoTrack: VideoTrack) {
        if (!videoTrackList.isEmpty()) {
            for (i in videoTrackList.indices) {
                if (videoTrackList[i] == localVideoTrack) {
                    videoTrackList[i] = videoTrack
                    break
                }
            }
        } else {
            videoTrack.addSink(localRenderer)
            videoTrackList.add(videoTrack)
        }
        localVideoTrack = videoTrack
    }

    override fun onRemoteStreamAdded(stream: MediaStream, index: Int) {
        // Only the stream's first video track is used; the rest of the work runs on the UI thread.
        val videoTrack = stream.videoTracks[0]
        runOnUiThread(OnRemoteStreamAddedRunnable(this, index, videoTrack))
    }

    override fun onRemoteStreamRemoved(index: Int) {
        // Remote index 0 to 2 maps to slots 1 to 3; a null slot means nothing is shown there, so
        // nothing is done.
        val vt = videoTrackList[index + 1] // slot 0 holds the main renderer's track
        if (vt != null) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    soundVideoOut?.start()
                    when (index) {
                        0 -> {
                            // A slot that does not hold its own remote track is holding the local
                            // track after a swap, so the default layout is restored first and the
                            // remote track goes back on its own renderer before it is detached.
                            if (vt != remoteVideoTrack1) {
                                swapDefaultFeeds()
                            }
                            remoteVideoTrack1!!.removeSink(remoteRenderer1)
                            remoteVideoTrack1 = null
                            remoteRenderer1.clearImage()
                            displayVideoWrapper(remoteRenderer1, false)
                            displayMuteVideo(remoteRenderer1, false)
                            displayMuteAudio(remoteRenderer1, false)
                            // When no remote slot is flagged as in use any more, the remote area
                            // and the raised button bar margin are dropped.
                            if (remoteVideoSetList.indexOf(true) == -1) showRemoteView(false)
                        }
                        1 -> {
                            if (vt != remoteVideoTrack2) {
                                swapDefaultFeeds()
                            }
                            remoteVideoTrack2!!.removeSink(remoteRenderer2)
                            remoteVideoTrack2 = null
                            remoteRenderer2.clearImage()
                            displayVideoWrapper(remoteRenderer2, false)
                            displayMuteVideo(remoteRenderer2, false)
                            displayMuteAudio(remoteRenderer2, false)
                            if (remoteVideoSetList.indexOf(true) == -1) showRemoteView(false)
                        }
                        2 -> {
                            if (vt != remoteVideoTrack3) {
                                swapDefaultFeeds()
                            }
                            remoteVideoTrack3!!.removeSink(remoteRenderer3)
                            remoteVideoTrack3 = null
                            remoteRenderer3.clearImage()
                            displayVideoWrapper(remoteRenderer3, false)
                            displayMuteVideo(remoteRenderer3, false)
                            displayMuteAudio(remoteRenderer3, false)
                            if (remoteVideoSetList.indexOf(true) == -1) showRemoteView(false)
                        }
                    }
                }
            })
        }
    }

    override fun onFull() {
        runOnUiThread(OnFullRunnable(this))
    }

    /**
     * Toggles the audio mute icon for remote index 0 to 2. If that peer's track is on the main
     * renderer (slot 0), the icon on localRenderer is toggled; otherwise the icon on the peer's
     * own renderer is. The icon's current visibility is the only mute state, so each call flips
     * it.
     */
    override fun onMuteAudio(index: Int) {
        runOnUiThread(object : Runnable {
            override fun run() {
                when (index) {
                    0 -> if (videoTrackList[0] == remoteVideoTrack1) displayMuteAudio(localRenderer, localNoAudio.visibility == View.GONE) else displayMuteAudio(remoteRenderer1, remoteNoAudio1.visibility == View.GONE)
                    1 -> if (videoTrackList[0] == remoteVideoTrack2) displayMuteAudio(localRenderer, localNoAudio.visibility == View.GONE) else displayMuteAudio(remoteRenderer2, remoteNoAudio2.visibility == View.GONE)
                    2 -> if (videoTrackList[0] == remoteVideoTrack3) displayMuteAudio(localRenderer, localNoAudio.visibility == View.GONE) else displayMuteAudio(remoteRenderer3, remoteNoAudio3.visibility == View.GONE)
                }
            }
        })
    }

    override fun onReadyToCall() {
        runOnUiThread(object : Runnable {
            override fun run() {
                hideLoading()
            }
        })
    }

    /**
     * Same mapping as onMuteAudio, but for the camera-off icon: the peer's icon follows its track
     * to whichever renderer shows it.
     */
    override fun onMuteVideo(index: Int) {
        runOnUiThread(object : Runnable {
            override fun run() {
                when (index) {
                    0 -> if (videoTrackList[0] == remoteVideoTrack1) displayMuteVideo(localRenderer, localNoCamera.visibility == View.GONE) else displayMuteVideo(remoteRenderer1, remoteNoCamera1.visibility == View.GONE)
                    1 -> if (videoTrackList[0] == remoteVideoTrack2) displayMuteVideo(localRenderer, localNoCamera.visibility == View.GONE) else displayMuteVideo(remoteRenderer2, remoteNoCamera2.visibility == View.GONE)
                    2 -> if (videoTrackList[0] == remoteVideoTrack3) displayMuteVideo(localRenderer, localNoCamera.visibility == View.GONE) else displayMuteVideo(remoteRenderer3, remoteNoCamera3.visibility == View.GONE)
                }
            }
        })
    }

    override fun onSameUid() {
        runOnUiThread(OnSameUidRunnable(this))
    }

    override fun onCancelDevice() {
        runOnUiThread(OnCancelDeviceRunnable(this))
    }

    /**
     * Finds the renderer that now shows the local track, for example remoteRenderer2 when it sits
     * in slot 2. If it is in slot 0 or in no slot, the main renderer is returned.
     */
    private fun localTrackRenderer(): SurfaceViewRenderer {
        for (i in videoTrackList.indices) {
            if (videoTrackList[i] == localVideoTrack && i != 0) {
                return remoteRendererList[i - 1]
            }
        }
        return localRenderer

    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.closeButton -> finish()
            R.id.videoButton -> {
                videoEnabled = !videoEnabled
                // The client may not exist yet if permissions are still pending; the UI state
                // still changes and is not sent to the client later.
                if (::client.isInitialized) client.setVideoEnable(videoEnabled)
                val resourceVideo = if (videoEnabled) R.drawable.ic_videocam_white_24dp else R.drawable.ic_videocam_off_white_24dp
                videoButton.setImageResource(resourceVideo)
                // The camera-off icon goes on whichever renderer currently shows the local track,
                // so it stays correct after a swap.
                displayMuteVideo(localTrackRenderer(), !videoEnabled)
            }
            R.id.micButton -> {
                audioEnabled = !audioEnabled
                if (::client.isInitialized) client.setAudioEnable(audioEnabled)
                val resourceMic = if (audioEnabled) R.drawable.ic_mic_white_24dp else R.drawable.ic_mic_off_white_24dp
                micButton.setImageResource(resourceMic)
            }
            R.id.cameraButton -> {
                mirror = !mirror
                if (::client.isInitialized) client.switchCameraInternal()
                // Only the renderer that shows the local track gets the new mirror setting.
                localTrackRenderer().setMirror(mirror)
                val resourceCamera = if (mirror) R.drawable.ic_camera_rear_white_24dp else R.drawable.ic_camera_front_white_24dp
                cameraButton.setImageResource(resourceCamera)
            }
            // Opens the chat only after getMessageId has found an entry for this room.
            R.id.messageButton -> if (chatId != null) {
            val chatIntent = Intent(this, MessageActivity::class.java)
            chatIntent.putExtra("uid", chatId)
            startActivity(chatIntent)
        } else {
            Contextor.getInstance().showLongToast(getString(R.string.alertSomethingWrong))
        }
            // View n maps to slot n and its own remote track.
            R.id.remoteVideoView1 -> checkViewBeforeSwapped(1, remoteVideoTrack1)
            R.id.remoteVideoView2 -> checkViewBeforeSwapped(2, remoteVideoTrack2)
            R.id.remoteVideoView3 -> checkViewBeforeSwapped(3, remoteVideoTrack3)
        }
    }

    private fun checkViewBeforeSwapped(index: Int, remoteTrack: VideoTrack?) {
        // isDefault is the default layout, with the local track on the main renderer and this slot's
        // own remote track in place. isSwapped means this same pair is already swapped and gets
        // swapped back. In any other case a different slot is swapped, so the default is restored
        // before this pair is swapped.
        val isDefault = videoTrackList[0] == localVideoTrack && videoTrackList[index] == remoteTrack
        // Example: with the local track on the main renderer, tapping view 2 is the default case
        // and swaps slot 2 with the main view; tapping view 2 again is the swapped case and swaps
        // back; tapping view 3 next restores slot 2 first, then swaps slot 3.
        val isSwapped = videoTrackList[0] == remoteTrack && videoTrackList[index] == localVideoTrack
        if (isDefault || isSwapped) {
            setSwappedFeeds(index, remoteTrack)
        } else {
            swapDefaultFeeds()
            setSwappedFeeds(index, remoteTrack)
        }
    }

    /**
     * Finds the single remote slot that holds the local track, checking 1, 2 then 3, and swaps it
     * back; if no slot holds it, nothing changes. It reads slots 1 to 3, so the list must already
     * hold four entries.
     */
    private fun swapDefaultFeeds() {
        if (videoTrackList[1] == localVideoTrack) {
            setSwappedFeeds(1, remoteVideoTrack1)
        } else if (videoTrackList[2] == localVideoTrack) {
            setSwappedFeeds(2, remoteVideoTrack2)
        } else if (videoTrackList[3] == localVideoTrack) {
            setSwappedFeeds(3, remoteVideoTrack3)
        }
    }

    /**
     * Moves sinks so that the local track and remoteTrack trade renderers: if the local track is
     * on the main renderer, it goes to the slot's renderer; otherwise both go back home. Old sinks
     * are removed and images cleared before the new sinks are added, so no renderer gets frames
     * from two tracks.
     */
    private fun setSwappedFeeds(index: Int, remoteTrack: VideoTrack?) {
        val remoteVideoView = remoteRendererList[index - 1]
        if (videoTrackList[0] == localVideoTrack) {
            localVideoTrack!!.removeSink(localRenderer)
            remoteTrack!!.removeSink(remoteVideoView)
            localRenderer.clearImage()
            remoteVideoView.clearImage()
            localVideoTrack!!.addSink(remoteVideoView)
            remoteTrack.addSink(localRenderer)
            videoTrackList[0] = remoteTrack
            videoTrackList[index] = localVideoTrack
        } else {
            localVideoTrack!!.removeSink(remoteVideoView)
            remoteTrack!!.removeSink(localRenderer)
            localRenderer.clearImage()
            remoteVideoView.clearImage()
            localVideoTrack!!.addSink(localRenderer)
            remoteTrack.addSink(remoteVideoView)
            videoTrackList[0] = localVideoTrack
            videoTrackList[index] = remoteTrack
        }
        // After the swap only the renderer that shows the local track is mirrored, and only while
        // mirror is true.
        localRenderer.setMirror(mirror && videoTrackList[0] == localVideoTrack)
        remoteVideoView.setMirror(mirror && videoTrackList[0] != localVideoTrack)
        // All four icon states are read before any is written, because writing the main renderer's
        // icons first would overwrite the values the slot renderer needs.
        val localDisableVideo = isVideoMuted(localRenderer)
        val localDisableAudio = isAudioMuted(localRenderer)
        val remoteDisableVideo = isVideoMuted(remoteVideoView)
        val remoteDisableAudio = isAudioMuted(remoteVideoView)
        // swap the mute indicators between the two renderers
        displayMuteVideo(localRenderer, remoteDisableVideo)
        displayMuteAudio(localRenderer, remoteDisableAudio)
        displayMuteVideo(remoteVideoView, localDisableVideo)
        displayMuteAudio(remoteVideoView, localDisableAudio)
    }

    /**
     * The camera-off icon's visibility is the stored mute state; a renderer that is not one of the
     * four counts as unmuted.
     */
    private fun isVideoMuted(renderer: SurfaceViewRenderer): Boolean {
        return if (renderer == localRenderer) localNoCamera.visibility == View.VISIBLE
        else if (renderer == remoteRenderer1) remoteNoCamera1.visibility == View.VISIBLE
        else if (renderer == remoteRenderer2) remoteNoCamera2.visibility == View.VISIBLE
        else if (renderer == remoteRenderer3) remoteNoCamera3.visibility == View.VISIBLE
        else false
    }

    private fun isAudioMuted(renderer: SurfaceViewRenderer): Boolean {
        return if (renderer == localRenderer) localNoAudio.visibility == View.VISIBLE
        else if (renderer == remoteRenderer1) remoteNoAudio1.visibility == View.VISIBLE
        else if (renderer == remoteRenderer2) remoteNoAudio2.visibility == View.VISIBLE
        else if (renderer == remoteRenderer3) remoteNoAudio3.visibility == View.VISIBLE
        else false
    }

    /**
     * Remote wrappers are hidden with INVISIBLE so that they keep their place in the layout; the
     * local wrapper uses GONE.
     */
    internal fun displayVideoWrapper(renderer: SurfaceViewRenderer, show: Boolean) {
        renderer.visibility = if (show) View.VISIBLE else View.GONE
        if (renderer == localRenderer) {
            localVideoWrapper.visibility = if (show) View.VISIBLE else View.GONE
        } else if (renderer == remoteRenderer1) {
            remoteVideoWrapper1.visibility = if (show) View.VISIBLE else View.INVISIBLE
        } else if (renderer == remoteRenderer2) {
            remoteVideoWrapper2.visibility = if (show) View.VISIBLE else View.INVISIBLE
        } else if (renderer == remoteRenderer3) {
            remoteVideoWrapper3.visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun displayMuteVideo(renderer: SurfaceViewRenderer, mute: Boolean) {
        if (renderer == localRenderer) {
            localNoCamera.visibility = if (mute) View.VISIBLE else View.GONE
        } else if (renderer == remoteRenderer1) {
            remoteNoCamera1.visibility = if (mute) View.VISIBLE else View.GONE
        } else if (renderer == remoteRenderer2) {
            remoteNoCamera2.visibility = if (mute) View.VISIBLE else View.GONE
        } else if (renderer == remoteRenderer3) {
            remoteNoCamera3.visibility = if (mute) View.VISIBLE else View.GONE
        }
    }

    private fun displayMuteAudio(renderer: SurfaceViewRenderer, mute: Boolean) {
        if (renderer == localRenderer) {
            localNoAudio.visibility = if (mute) View.VISIBLE else View.GONE
        } else if (renderer == remoteRenderer1) {
            remoteNoAudio1.visibility = if (mute) View.VISIBLE else View.GONE
        } else if (renderer == remoteRenderer2) {
            remoteNoAudio2.visibility = if (mute) View.VISIBLE else View.GONE
        } else if (renderer == remoteRenderer3) {
            remoteNoAudio3.visibility = if (mute) View.VISIBLE else View.GONE
        }
    }

    /**
     * Landscape always hides the button bar and remote views; portrait shows the bar again only if
     * buttonBarVisible is set, and shows the remote views that are in use.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
        if (isPortrait) {
            buttonBar.visibility = if (buttonBarVisible) View.VISIBLE else View.GONE
            showRemoteView(true)
        } else {
            buttonBar.visibility = View.GONE
            showRemoteView(false)
        }
    }

    /**
     * Sends audio to the speaker when a headset is unplugged (state 0) and away from it when one
     * is plugged in (state 1). Any other state value leaves speakerEnabled as it was but still
     * applies it.
     */
    private inner class HeadsetIntentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_HEADSET_PLUG) {
                when (intent.getIntExtra("state", 0)) {
                    0 -> speakerEnabled = true
                    1 -> speakerEnabled = false
                }
                audioManager!!.isSpeakerphoneOn = speakerEnabled
            }
        }
    }

    companion object {
        /**
         * Indexed by remote slot 0 to 2; true means that slot has a stream. It is shared by every
         * instance because it sits in the companion object, which is why onDestroy resets it.
         */
        var remoteVideoSetList = mutableListOf(false,false,false)
        /**
         * Request code that links requestPermissions to the matching branch in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_CAMERA_PERMISSION_RESULT = 12345
    }
}
