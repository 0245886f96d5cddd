/*
 * Shows a "Room is full" dialog whose OK button forces the streaming activity to leave and finish.
 */
package co.alvelia.android.activity

import co.alvelia.android.manager.Contextor

internal class OnFullRunnable(private val activity: StreamingActivity) : Runnable {

    override fun run() {
        Contextor.showOKDialog(activity, "Room is full") { dialogInterface, i ->
            // stop
            activity.forceLeave = true
            activity.finish()
        }
    }
}
