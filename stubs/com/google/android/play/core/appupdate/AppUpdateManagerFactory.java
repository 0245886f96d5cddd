// Plain stand-in for Play Core's AppUpdateManagerFactory (in-app updates ask the Play Store, which this host
// lacks, so the real manager never answers). create() hands out one FakeAppUpdateManager, Play Core's own fake
// from the same library, for the app's process: a run or a test tells it what the store would
// (setUpdateAvailable, userAcceptsUpdate, downloadCompletes, ...). tools/build-res.sh leaves the library's
// own class out of target/classes, so this one is loaded.
package com.google.android.play.core.appupdate;

import android.content.Context;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

public class AppUpdateManagerFactory {
    private static AppUpdateManager instance;

    public static synchronized AppUpdateManager create(Context context) {
        if (instance == null) instance = new FakeAppUpdateManager(context.getApplicationContext());
        return instance;
    }
}
