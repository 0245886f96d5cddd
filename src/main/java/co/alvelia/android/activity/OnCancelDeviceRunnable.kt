/*
 * Shows a "device was cancelled" dialog whose OK button forces the streaming activity to leave and
 * finish.
 */
package co.alvelia.android.activity

import co.alvelia.android.manager.Contextor

internal class OnCancelDeviceRunnable(private val activity: StreamingActivity) : Runnable {

    override fun run() {
        Contextor.showOKDialog(activity, "This device was cancelled") { dialogInterface, i ->
            activity.forceLeave = true
            activity.finish()
        }
    }
}
