package co.alvelia.android.manager

import co.alvelia.android.fragment.MessageFragment
import com.onesignal.NotificationExtenderService
import com.onesignal.OSNotificationReceivedResult
import com.onesignal.shortcutbadger.ShortcutBadger
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

/**
 * This class is for handling the notification and updating the badge number.
 */

class NotificationExtender : NotificationExtenderService() {

    companion object {
        private val counter = AtomicInteger(0)
    }

    override fun onNotificationProcessing(notification: OSNotificationReceivedResult): Boolean {
        // Returning true stops OneSignal from showing the notification. Payloads without
        // additional data are always shown.
        notification.payload.additionalData?.let {

            var type: String? = null
            var uid: String? = null
            var to: String? = null

            // A missing key throws and leaves that field and the ones after it null; a null type
            // matches no action.
            try {
                type = it.getString("action")
                to = it.getString("to")
                uid = it.getString("uid")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            if (type.equals("newMessage", ignoreCase = true)) {
                if (to == "user")
                    setBadgeIfNeed(it)

                // Hidden only when the message comes from the chat open in MessageFragment,
                // compared ignoring case.
                if (MessageFragment.isActive && MessageFragment.chatId!!.equals(uid, ignoreCase = true))
                    return true
            }
        }

        return false
    }

    /*
        Update the badge number
     */
    private fun setBadgeIfNeed(data: JSONObject) {
        try {
            // A missing userData or badgeNumber leaves the badge unchanged.
            data.getJSONObject("userData").getInt("badgeNumber").let { ShortcutBadger.applyCount(this, it) }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
