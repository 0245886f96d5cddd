/*
 * Maps gestures on the streaming screen to activity state. In portrait, a tap toggles the button
 * bar. A double tap switches the local video between fill and fit scaling. Swiping up shows the
 * remote view and swiping down hides it.
 */
package co.alvelia.android.activity

import android.content.Context
import android.os.Handler
import android.view.View
import co.alvelia.android.util.OnSwipeTouchListener
import org.webrtc.RendererCommon

class StreamingSwipeListener(
    private val activity: StreamingActivity,
    context: Context
) : OnSwipeTouchListener(context) {

    override fun onClick() {
        super.onClick()
        if (activity.isPortrait) {
            activity.buttonBarVisible = !activity.buttonBarVisible

            val handler = Handler()
            // The flag is read when the delayed runnable runs, so two quick taps both apply the
            // final state.
            handler.postDelayed({ activity.buttonBar.visibility = if (activity.buttonBarVisible) View.VISIBLE else View.GONE }, 200)
        }
    }

    override fun onDoubleClick() {
        super.onDoubleClick()
        if (activity.isPortrait) {
            // Only the flag changes here, and the bar's visibility is applied on a later single
            // tap.
            activity.buttonBarVisible = !activity.buttonBarVisible
        }

        activity.zoom = !activity.zoom
        // With zoom on, the video fills the view and may be cropped. With zoom off, the whole
        // frame fits inside the view.
        activity.localRenderer.setScalingType(if (activity.zoom) RendererCommon.ScalingType.SCALE_ASPECT_FILL else RendererCommon.ScalingType.SCALE_ASPECT_FIT)
    }

    override fun onSwipeUp() {
        super.onSwipeUp()

        activity.showRemoteView(true)
    }

    override fun onSwipeDown() {
        super.onSwipeDown()

        activity.showRemoteView(false)
    }
}
