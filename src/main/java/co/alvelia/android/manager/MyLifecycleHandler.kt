/*
 * Tracks whether any activity of the app is started by comparing counts of start and stop
 * callbacks, and reports foreground or background changes to MainActivity.setActiveUser.
 */
package co.alvelia.android.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import co.alvelia.android.activity.MainActivity

/**
 * This class is checking the app state.
 */

class MyLifecycleHandler : Application.ActivityLifecycleCallbacks {
    private var resumed = 0
    private var paused = 0
    private var stopped = 0
    private var started = 0
    private var pastStatus = false
    private var currentStatus = false

    override fun onActivityResumed(activity: Activity) {
        ++resumed
    }

    override fun onActivityPaused(activity: Activity) {
        ++paused
    }

    override fun onActivityStarted(activity: Activity) {
        ++started
        checkAppStateChanged()
    }

    override fun onActivityStopped(activity: Activity) {
        ++stopped;
        checkAppStateChanged()
    }

    /**
     * Each start or stop posts a check that runs 3 seconds later and reads the latest state, so an
     * activity switch or a brief trip to the background that ends with started > stopped again
     * reports nothing; only a change from the last reported value calls setActiveUser.
     */
    private fun checkAppStateChanged() {
        currentStatus = started > stopped
        Handler().postDelayed({
            if (currentStatus != pastStatus) {
                pastStatus = currentStatus
                MainActivity.setActiveUser(pastStatus)

            }
        }, 3000)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }
}
