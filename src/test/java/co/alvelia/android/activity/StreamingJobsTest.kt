/*
 * Robolectric tests drive StreamingActivity against a SignallingServer started in process on port
 * 0, with Peer WebSocket clients scripted to act as the other users in a room. Each test builds
 * the activity through call or joined, then polls shared state through until. That state is the
 * server's room lists and recorded answers, Db and Rt rows, the activity's views and fields read
 * by reflection, and the messages each Peer has received. setUp points the signalingUrl preference
 * at this server and grants camera and microphone. tearDown finishes any activity not yet
 * destroyed, closes the peers and only then stops the server.
 */
package co.alvelia.android.activity

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.alvelia.android.R
import co.alvelia.android.TestSupport
import co.alvelia.android.manager.AppPreference
import co.alvelia.android.activity.Message.MessageActivity
import co.alvelia.server.Db
import co.alvelia.server.Rt
import co.alvelia.server.signalling.SignallingServer
import com.google.firebase.auth.FirebaseAuth
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.webrtc.RendererCommon

@RunWith(RobolectricTestRunner::class)
class StreamingJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server. It starts here,
     * before setUp runs, so server.url is ready for the preference and for each Peer's URI.
     */
    private val server = SignallingServer(0).apply { start() }
    /**
     * Controllers are kept so that tearDown can finish their lifecycles. Tests that need the
     * controller, for a destroy or a configuration change, reach it as calls[0].
     */
    private val calls = mutableListOf<ActivityController<StreamingActivity>>()
    private val peers = mutableListOf<Peer>()
    private lateinit var uid: String

    /**
     * A remote participant with a fixed script. It joins the room when the server sends "id", asks
     * for an endpoint for each newcomer, and replies to any offer with the minimal SDP "v=0".
     */
    private inner class Peer(val room: String, val uid: String) : WebSocketClient(URI(server.url)) {
        /**
         * onMessage runs on the socket's thread while the test thread reads this list, hence the
         * copy-on-write list.
         */
        val got = CopyOnWriteArrayList<JSONObject>()
        override fun onOpen(h: ServerHandshake) {}
        override fun onClose(code: Int, reason: String, remote: Boolean) {}
        override fun onError(e: Exception) {}
        override fun onMessage(text: String) {
            // Every message is recorded before dispatch, including ids the when ignores, so got
            // and said can find mute, leave, sameUid or cancelDevice.
            val m = JSONObject(text).also { got += it }
            when (m.getString("id")) {
                "id" -> emit("createOrJoin", "room" to room, "uid" to uid)
                "newParticipantArrived" -> emit("createEndpoint", "to" to m.getString("participantId"))
                "offer" -> emit("answer", "to" to m.getString("to"), "sdp" to "v=0")
            }
        }
        fun emit(id: String, vararg f: Pair<String, String>) = send(JSONObject(mapOf("id" to id, *f)).toString())
        /**
         * optString returns "" for a missing key, so a pair whose value is "" also matches a
         * message that lacks that field.
         */
        fun got(id: String, vararg f: Pair<String, String>) = got.any { m -> m.getString("id") == id && f.all { m.optString(it.first) == it.second } }
        /**
         * Throws NoSuchElementException if no message with that id has arrived, so call it only
         * after waiting for one.
         */
        fun said(id: String, key: String) = got.first { it.getString("id") == id }.getString(key)
    }

    @Before
    fun setUp() {
        FirebaseAuth.reset()
        uid = TestSupport.newUser("host@example.com", "Host")
        // The static uid in MainActivity has to match the signed-in user the activity joins as.
        MainActivity.uid = uid
        (AppPreference.getInstance().field("app") as SharedPreferences).edit().putString("signalingUrl", server.url).commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Registers media info for both raw videos so that ShadowMediaPlayer accepts them as data
        // sources when the activity plays them.
        for (raw in listOf(R.raw.video_in, R.raw.video_out))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/$raw"), ShadowMediaPlayer.MediaInfo())
    }

    @After
    fun tearDown() {
        // Tests that already destroyed calls[0] are skipped. Destroying a controller twice is not
        // allowed.
        calls.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        // Closing blocks until each socket is closed, so no peer is still talking when server.stop
        // runs.
        peers.forEach { it.closeBlocking() }
        server.stop()
    }

    /**
     * Polls for up to 10 s. Each round idles the looper, checks the condition, fails with "timed
     * out" once the deadline has passed, then sleeps 50 ms so the socket threads can deliver
     * messages.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            TestSupport.idle()
            if (what()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    private fun call(room: String): StreamingActivity {
        // setup() runs create, start and resume with the room extra. The permissions granted in
        // setUp let the activity go straight on to connecting.
        val c = Robolectric.buildActivity(StreamingActivity::class.java, Intent(app, StreamingActivity::class.java).putExtra("room", room)).setup()
        calls += c
        return c.get()
    }

    /**
     * Counts as joined once the server lists the host in the room and the latest dialog has
     * closed, which assumes the activity has shown at least one dialog by then.
     */
    private fun joined(room: String) = call(room).also { a -> until { uid in server.uids(room) && !ShadowDialog.getLatestDialog().isShowing } }
    /**
     * The peer is added to peers before connecting, so tearDown closes it even if the connect
     * fails.
     */
    private fun peer(room: String, who: String) = Peer(room, who).also { peers += it; it.connectBlocking() }
    private fun StreamingActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun StreamingActivity.icon(id: Int) = shadowOf(findViewById<ImageButton>(id).drawable).createdFromResId
    /**
     * getDeclaredField sees only fields declared on the runtime class itself, not on its
     * superclasses.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(this)
    /**
     * Reads the label of the frame the renderer last held. It is null when the renderer has no
     * frame, as after the video is turned off.
     */
    private fun label(v: View) = v.field("frame")?.field("label")
    /**
     * True only when the latest dialog is a showing AlertDialog whose message equals text exactly.
     */
    private fun dialogSays(text: String) = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text == text
    private fun ok() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { TestSupport.idle() }

    /** E13: two users join one room and see each other's video; a mute and a leave reach the other */
    @Test
    fun joinRoomAndSeeEachOther() {
        // The student joins first, so the host arrives second and has to set up a connection with
        // an existing participant.
        val b = peer("class1", "student")
        until { "student" in server.uids("class1") }
        val a = joined("class1")
        assertEquals("front camera 1920x1080", label(a.localRenderer))
        until { a.remoteVideoTrack1 != null && a.shown(R.id.remoteVideoWrapper1) }
        assertEquals("student", label(a.remoteRenderer1))
        until { server.answer("class1", uid, "student") != null }
        // The answer the server recorded from host to student must carry the host's video track
        // ("ARDAMSv0").
        assertTrue(server.answer("class1", uid, "student")!!.contains("a=msid:stream ARDAMSv0"))
        assertTrue(b.got.any { it.getString("id") == "offer" && "a=msid:$uid " in it.getJSONObject("payload").getString("sdp") })
        // Joining must write a streamingLogs row for the host.
        until { Db.where("streamingLogs", "room", "class1").any { it.m["userId"] == uid } }
        b.emit("mute", "room" to "class1", "type" to "video")
        until { a.shown(R.id.remoteNoCamera1) }
        b.emit("leave", "room" to "class1", "uid" to "student")
        until { a.remoteVideoTrack1 == null }
        assertFalse(a.shown(R.id.remoteVideoWrapper1))
        // After the student's leave, only the host is left in the room.
        assertEquals(listOf(uid), server.uids("class1"))
    }

    /** E13: the camera and microphone are asked for first; the call may end before the TURN config has loaded */
    @Test
    fun permissionsThenLeaveEarly() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val a = call("class7")
        assertEquals(12345, shadowOf(a).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // 0 is PERMISSION_GRANTED for both. The controller is destroyed right after, without pause
        // or stop, and tearDown then skips it.
        a.onRequestPermissionsResult(12345, arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), intArrayOf(0, 0))
        calls[0].destroy()
    }

    /** E14: camera, mic and video buttons; the mutes and the leave on close reach the other user */
    @Test
    fun inCallControls() {
        val a = joined("class2")
        val b = peer("class2", "student")
        until { a.remoteVideoTrack1 != null }
        // The host's id as the student sees it. The mute and leave messages sent to the student
        // are matched against it.
        val aId = b.said("newParticipantArrived", "participantId")
        a.findViewById<View>(R.id.cameraButton).performClick()
        assertEquals("back camera 1920x1080", label(a.localRenderer))
        // The back camera is not mirrored, and the button now shows the front-camera icon as the
        // way to switch back.
        assertEquals(false, a.localRenderer.field("mirror"))
        assertEquals(R.drawable.ic_camera_front_white_24dp, a.icon(R.id.cameraButton))
        a.findViewById<View>(R.id.micButton).performClick()
        a.findViewById<View>(R.id.videoButton).performClick()
        assertEquals(R.drawable.ic_mic_off_white_24dp, a.icon(R.id.micButton))
        assertEquals(R.drawable.ic_videocam_off_white_24dp, a.icon(R.id.videoButton))
        assertTrue(a.shown(R.id.localNoCamera))
        assertNull(label(a.localRenderer))
        until { b.got("mute", "to" to aId, "type" to "audio") && b.got("mute", "to" to aId, "type" to "video") }
        a.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(a.isFinishing)
        // finish() alone does not run onDestroy. Driving the lifecycle through destroy is what
        // sends the leave the student then receives.
        calls[0].pause().stop().destroy()
        until { b.got("leave", "response" to aId) }
        assertEquals(listOf("student"), server.uids("class2"))
    }

    /**
     * Each step is (action, offset in ms, y). All steps share downTime t, have eventTime t+dt and
     * fixed x = 100.
     */
    private fun touch(v: View, t: Long, vararg steps: Triple<Int, Long, Float>) =
            steps.forEach { (action, dt, y) -> v.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, 100f, y, 0)) }

    /** E15: swap a remote tile with the main view and back; tap, double-tap and swipes on the local view; landscape */
    @Test
    fun arrangeVideoViews() {
        val a = joined("class3")
        peer("class3", "student")
        until { a.remoteVideoTrack1 != null }
        a.remoteRenderer1.performClick()
        assertEquals("student", label(a.localRenderer))
        assertEquals("front camera 1920x1080", label(a.remoteRenderer1))
        // After the swap, the renderer showing the front camera is the mirrored one, wherever it
        // sits.
        assertEquals(listOf(false, true), listOf(a.localRenderer.field("mirror"), a.remoteRenderer1.field("mirror")))
        a.remoteRenderer1.performClick()
        assertEquals("front camera 1920x1080", label(a.localRenderer))
        assertEquals(listOf(true, false), listOf(a.localRenderer.field("mirror"), a.remoteRenderer1.field("mirror")))
        val local = a.findViewById<View>(R.id.localVideoWrapper)
        val (down, up, move) = Triple(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE)
        // A single 50 ms tap. The 400 ms idle lets the double-tap window pass, so the tap counts
        // as single and hides the button bar.
        touch(local, SystemClock.uptimeMillis(), Triple(down, 0L, 300f), Triple(up, 50L, 300f))
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        assertFalse(a.shown(R.id.buttonBar))
        // Two taps 100 ms apart form a double tap. It switches the local view to aspect-fill and
        // leaves the bar hidden.
        touch(local, SystemClock.uptimeMillis(), Triple(down, 0L, 300f), Triple(up, 30L, 300f), Triple(down, 100L, 300f), Triple(up, 130L, 300f))
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FILL, a.localRenderer.field("scalingType"))
        assertFalse(a.shown(R.id.buttonBar))
        touch(local, SystemClock.uptimeMillis(), Triple(down, 0L, 100f), Triple(move, 20L, 300f), Triple(up, 40L, 500f))
        assertFalse(a.shown(R.id.remoteVideoWrapper1))
        touch(local, SystemClock.uptimeMillis() + 1000, Triple(down, 0L, 500f), Triple(move, 20L, 300f), Triple(up, 40L, 100f))
        assertTrue(a.shown(R.id.remoteVideoWrapper1))
        // In landscape, neither the button bar nor the remote tile is shown.
        calls[0].configurationChange(Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertFalse(a.shown(R.id.buttonBar) || a.shown(R.id.remoteVideoWrapper1))
    }

    /** E16: the message button opens the chat whose room is the call's room */
    @Test
    fun chatFromCall() {
        val tutor = TestSupport.newUser("tutor@example.com", "Tutor")
        // The server function creates a chat between tutor and host. The call then uses that
        // chat's room, read from Rt.
        val reply = TestSupport.call("server", "createChatOrSendMessage", "user" to hashMapOf("uid" to tutor), "newChatUser" to hashMapOf("uid" to uid), "detail" to "Class at 5")
        val chatId = (reply["data"] as Map<*, *>)["chatId"] as String
        val a = joined(Rt.get("chats/$chatId/room") as String)
        a.findViewById<View>(R.id.messageButton).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, next.component!!.className)
        // The chat screen receives the chat id under the extra "uid".
        assertEquals(chatId, next.getStringExtra("uid"))
    }

    /** E17: a full room shows "Room is full" and OK leaves without joining */
    @Test
    fun roomFull() {
        // Peers student1 to studentN fill the room to ROOM_SIZE, so the host's join is refused.
        for (i in 1..SignallingServer.ROOM_SIZE) peer("class5", "student$i")
        until { server.uids("class5").size == SignallingServer.ROOM_SIZE }
        val a = call("class5")
        until { dialogSays("Room is full") }
        ok()
        // forceLeave is set when OK is pressed on the full-room dialog.
        assertTrue(a.isFinishing && a.forceLeave)
        assertFalse(uid in server.uids("class5"))
    }

    /** E17: a second device of the same user: sameUid, OK takes over and the old device is told it was cancelled */
    @Test
    fun sameUserOnTwoDevices() {
        // A peer already in the room with the host's own uid stands in for the first device.
        val old = peer("class6", uid)
        until { uid in server.uids("class6") }
        val a = call("class6")
        until { dialogSays("You can join a room only 1 device!!\nDo you want to use this device instead?") }
        ok()
        until { old.got("cancelDevice") }
        assertFalse(a.isFinishing)
        // A third connection with the same uid is told sameUid. Its replaceUid takes the room
        // over, so the host becomes the cancelled device.
        val other = peer("class6", uid)
        until { other.got("sameUid") }
        other.emit("replaceUid", "room" to "class6", "uid" to uid)
        until { dialogSays("This device was cancelled") }
        ok()
        assertTrue(a.isFinishing)
    }

    /** E13: a screen opened without a room closes cleanly; with the permissions refused the buttons do nothing */
    @Test
    fun noCallSetUp() {
        // Without a room extra, the full lifecycle must run through without throwing.
        Robolectric.buildActivity(StreamingActivity::class.java, Intent(app, StreamingActivity::class.java)).setup().pause().stop().destroy()
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val a = call("class8")
        // -1 is PERMISSION_DENIED. The three buttons are then clicked, and each click must not
        // throw.
        a.onRequestPermissionsResult(12345, arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), intArrayOf(-1, -1))
        for (id in listOf(R.id.videoButton, R.id.micButton, R.id.cameraButton)) a.findViewById<View>(id).performClick()
    }

    /** E13: an ICE candidate that comes before its peer's offer reaches that peer, not another one */
    @Test
    fun earlyCandidateKeptForItsPeer() {
        val a = joined("class9")
        val b = peer("class9", "student")
        until { a.remoteVideoTrack1 != null }
        val ws = a.client.field("mWebSocketClient") as WebSocketClient
        val pcs = a.client.field("peers") as Map<*, *>
        // With only the student connected, the peers map has exactly one key.
        val student = pcs.keys.single() as String
        fun candidates(id: String) = pcs[id]!!.field("pc")!!.field("remoteCandidates") as List<*>
        // Injects an iceCandidate straight into the client's onMessage, bypassing the server. The
        // port tells the candidates apart.
        fun ice(to: String, port: Int) = ws.onMessage(JSONObject(mapOf("id" to "iceCandidate", "to" to to,
                "candidate" to JSONObject(mapOf("sdpMid" to "0", "sdpMLineIndex" to 0, "candidate" to "candidate:1 1 udp 1 127.0.0.1 $port typ host")))).toString())
        until { candidates(student).size == 1 }
        // "late" has no peer yet, so this candidate has to be held until its offer arrives.
        ice("late", 1111)
        ice(student, 2222)
        // Reuses the student's offer payload to create the "late" peer. "late" ends with two
        // candidates (1111, 3333) and the student with two, so the early one is not handed to the
        // student.
        ws.onMessage(JSONObject(mapOf("id" to "offer", "to" to "late", "payload" to b.got.first { it.getString("id") == "offer" }.getJSONObject("payload"))).toString())
        ice("late", 3333)
        until { candidates("late").size == 2 }
        assertEquals(2, candidates(student).size)
    }
}
