/*
 * Turns raw touch events on a view into taps, double taps, long presses and four-way swipes by
 * passing each event to a GestureDetector whose listener calls the open hook methods at the bottom
 * of the class. Subclasses override only the hooks they need, since the defaults do nothing. A
 * swipe's direction is chosen by the axis along which the fling's end point moved furthest from
 * its start point.
 */
package co.alvelia.android.util

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {
    private val gestureDetector: GestureDetector

    init {
        gestureDetector = GestureDetector(context, GestureListener())
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // The view consumes the event only when the detector reports it as handled, and the down
        // event is reported as handled because onDown returns true.
        return gestureDetector.onTouchEvent(motionEvent)
    }


    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Returning true claims the gesture, so the view keeps receiving the move and up events
         * that taps and flings are built from; returning false would stop them.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            this@OnSwipeTouchListener.onClick()
            return super.onSingleTapUp(e)
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            this@OnSwipeTouchListener.onDoubleClick()
            return super.onDoubleTap(e)
        }

        override fun onLongPress(e: MotionEvent) {
            this@OnSwipeTouchListener.onLongClick()
            super.onLongPress(e)
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            var result = false
            try {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                // The axis with the larger distance wins; for example dx = -150 and dy = 40 is
                // horizontal, and with an x speed above 100 it calls onSwipeLeft.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            this@OnSwipeTouchListener.onSwipeRight()
                        } else {
                            this@OnSwipeTouchListener.onSwipeLeft()
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            this@OnSwipeTouchListener.onSwipeDown()
                        } else {
                            this@OnSwipeTouchListener.onSwipeUp()
                        }
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            return result
        }

        /**
         * Both limits are compared with absolute values: distance in pixels and velocity in pixels
         * per second.
         */
        private val SWIPE_THRESHOLD = 100
        private val SWIPE_VELOCITY_THRESHOLD = 100
    }

    open fun onClick() {}

    open fun onDoubleClick() {}

    open fun onLongClick() {}

    open fun onSwipeRight() {}

    open fun onSwipeLeft() {}

    open fun onSwipeUp() {}

    open fun onSwipeDown() {}
}
