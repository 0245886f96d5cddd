/*
 * Handles a newly arrived remote video track on the streaming activity. It plays the
 * incoming-video sound, stores the track, attaches it to the remote renderer chosen by the index,
 * shows that renderer's wrapper and the remote view, and keeps the track in the matching
 * remoteVideoTrack field.
 */
package co.alvelia.android.activity

import android.os.Handler
import org.webrtc.VideoTrack

internal class OnRemoteStreamAddedRunnable(private val activity: StreamingActivity, private val index: Int, private val track: VideoTrack) : Runnable {

    override fun run() {
        activity.soundVideoIn?.start()

        val handler = Handler()
        // One second later the speakerphone is set from speakerEnabled. The call uses the looper
        // of the thread running this code and throws if audioManager is null by then.
        handler.postDelayed({ activity.audioManager!!.isSpeakerphoneOn = activity.speakerEnabled }, 1000)

        // Indexes 0, 1 and 2 map to renderers 1, 2 and 3. Any other index only plays the sound and
        // sets the speaker.
        when (index) {
            0 -> {
                // The track goes into slot index+1 when that slot exists and is otherwise
                // appended. For example, with a list of size 1 and index 1, it lands at position
                // 1.
                if (activity.videoTrackList.indices.contains(index + 1)) {
                    activity.videoTrackList[index + 1] = track
                } else {
                    activity.videoTrackList.add(track)
                }

                track.addSink(activity.remoteRenderer1)
                activity.displayVideoWrapper(activity.remoteRenderer1, true)

                activity.showRemoteView(true)

                activity.remoteVideoTrack1 = track
            }
            1 -> {
                if (activity.videoTrackList.indices.contains(index + 1)) {
                    activity.videoTrackList[index + 1] = track
                } else {
                    activity.videoTrackList.add(track)
                }

                track.addSink(activity.remoteRenderer2)
                activity.displayVideoWrapper(activity.remoteRenderer2, true)

                activity.showRemoteView(true)

                activity.remoteVideoTrack2 = track
            }
            2 -> {
                if (activity.videoTrackList.indices.contains(index + 1)) {
                    activity.videoTrackList[index + 1] = track
                } else {
                    activity.videoTrackList.add(track)
                }

                track.addSink(activity.remoteRenderer3)
                activity.displayVideoWrapper(activity.remoteRenderer3, true)

                activity.showRemoteView(true)

                activity.remoteVideoTrack3 = track
            }
        }
    }
}
