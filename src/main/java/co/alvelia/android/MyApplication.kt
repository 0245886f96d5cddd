/*
 * Sets up process-wide services at startup and turns tapped push notifications into a MainActivity
 * launch. onCreate enables crash reporting and offline database caching, registers the lifecycle
 * handler, starts the date, image and OneSignal libraries, and then publishes the application
 * through the companion instance. NotificationOpenedHandler packs the notification's fields into a
 * JSON string extra named notificationData.
 */
package co.alvelia.android

import android.content.Intent
import androidx.multidex.MultiDexApplication
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.manager.MyLifecycleHandler
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.FirebaseDatabase
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal
import net.danlew.android.joda.JodaTimeAndroid
import org.json.JSONObject

class MyApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        // Firebase allows persistence to be switched on only before the database instance is
        // otherwise used, so this call stays ahead of any database access.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true)

        registerActivityLifecycleCallbacks(MyLifecycleHandler())

        JodaTimeAndroid.init(this)
        BigImageViewer.initialize(GlideImageLoader.with(this))

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationOpenedHandler(NotificationOpenedHandler())
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()

        Contextor.instance.init(applicationContext)

        // The instance is set only after the libraries above are started, so it reads null until
        // onCreate reaches this point.
        instance = this
        val currentUser = FirebaseAuth.getInstance().currentUser
        val email = currentUser?.email
        if (email != null) {
            OneSignal.setEmail(email)
        }
    }

    inner class NotificationOpenedHandler : OneSignal.NotificationOpenedHandler {
        override fun notificationOpened(result: OSNotificationOpenResult) {
            val data = result.notification.payload.additionalData
            var openLink = result.notification.payload.launchURL

            if (openLink == null) {
                openLink = ""
            }

            var action = ""
            var to = ""
            var id = ""
            try {
                // The fields are read in order, so a missing key keeps the values read before it.
                // For example, {"action":"chat","uid":"u1"} yields action "chat", an empty to, and
                // id "u1" from the fallback. A null payload leaves all three empty.
                action = data.getString("action")
                to = data.getString("to")
                id = data.getString("id")
            } catch (e: Exception) {
                // any missing field falls back to the "uid" entry for the id
                try {
                    id = data.getString("uid")
                } catch (ignored: Exception) {
                }
            }

            val intent = Intent(applicationContext, MainActivity::class.java)

            val jsonObject = JSONObject()
            jsonObject.put("action", action)
            jsonObject.put("to", to)
            jsonObject.put("id", id)
            jsonObject.put("url", openLink)
            intent.putExtra("notificationData", jsonObject.toString())

            // Starting an activity from a non-activity context needs NEW_TASK, and
            // REORDER_TO_FRONT brings a running MainActivity forward.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(intent)
        }
    }

    companion object {
        /**
         * Reads are synchronized, and only this class can assign the value.
         */
        @get:Synchronized
        var instance: MyApplication? = null
            private set
    }
}
