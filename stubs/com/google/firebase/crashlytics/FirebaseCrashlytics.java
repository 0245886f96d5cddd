// Plain stand-in for Firebase Crashlytics. The served library cannot start here: getInstance() needs an
// initialised FirebaseApp with Google's Installations and data-transport services, which register the app
// with and send reports to Google's servers, out of reach of this machine. This one takes what the app
// tells it (collection switch, user id), keeps nothing and reports nothing anywhere.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void setCrashlyticsCollectionEnabled(boolean enabled) { }

    public void setUserId(String id) { }
}
