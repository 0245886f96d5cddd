// Stand-in for OneSignal 3.x's NotificationExtenderService (plain stand-in for a push service; see OneSignal.java):
// the app's subclass, declared in the manifest with the action com.onesignal.NotificationExtender, sees each
// incoming notification first and returns true to keep it from being shown.
package com.onesignal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class NotificationExtenderService extends Service {
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override public IBinder onBind(Intent intent) { return null; }

    boolean process(Context context, OSNotificationReceivedResult notification) {
        if (getBaseContext() == null) attachBaseContext(context);
        return onNotificationProcessing(notification);
    }
}
