/*
 * Asks whether to move the room session to this device. Accepting calls replaceUid on the client,
 * and cancelling forces the activity to leave and finish.
 */
package co.alvelia.android.activity

import co.alvelia.android.manager.Contextor

internal class OnSameUidRunnable(private val activity: StreamingActivity) : Runnable {

    override fun run() {
        Contextor.showOKCancelDialog(
            activity,
            "You can join a room only 1 device!!\nDo you want to use this device instead?",
            { dialog, which ->
                // accept to replace device
                activity.client.replaceUid()
            }) { dialog, which ->
            // stop
            activity.forceLeave = true
            activity.finish()
        }
    }
}
