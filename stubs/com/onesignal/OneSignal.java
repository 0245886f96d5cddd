// Plain stand-in for OneSignal 3.x (a push service; the served SDK works only through OneSignal's and Google's
// servers). init() gives this install a generated player id, which idsAvailable hands out (no push token here);
// setEmail is accepted. A run or a test plays the push service: notificationReceived(...) runs the app's
// NotificationExtenderService, which may suppress the notification;
// notificationOpened(...) is the user tapping one, which calls the app's NotificationOpenedHandler.
package com.onesignal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.UUID;
import org.json.JSONObject;

public class OneSignal {
    public enum OSInFocusDisplayOption { Notification }

    public interface NotificationOpenedHandler { void notificationOpened(OSNotificationOpenResult result); }

    public interface IdsAvailableHandler { void idsAvailable(String userId, String registrationId); }

    public static class Builder {
        NotificationOpenedHandler openedHandler;
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) { return this; }
        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) { openedHandler = handler; return this; }
        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) { return this; }
        public void init() {
            synchronized (OneSignal.class) {
                settings = this;
                if (playerId == null) playerId = UUID.randomUUID().toString();
            }
        }
    }

    private static Builder settings;
    private static String playerId;

    public static Builder startInit(Context context) { return new Builder(); }

    public static synchronized void setEmail(String address) { }

    /** Called on the main thread once init() has run, with this install's player id; no push token here. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String id;
            synchronized (OneSignal.class) { id = playerId; }
            if (id != null) handler.idsAvailable(id, null);
        });
    }

    /** A push arrives: the app's NotificationExtenderService (manifest action com.onesignal.NotificationExtender)
     *  processes it; returns the payload if it was shown, null if the app suppressed it. */
    public static OSNotificationPayload notificationReceived(Context context, String title, String body, JSONObject additionalData) {
        OSNotificationPayload payload = new OSNotificationPayload(title, body, additionalData, null);
        Intent intent = new Intent("com.onesignal.NotificationExtender").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        for (ResolveInfo r : services) {
            try {
                NotificationExtenderService s = (NotificationExtenderService) Class.forName(r.serviceInfo.name).getDeclaredConstructor().newInstance();
                if (s.process(context.getApplicationContext(), new OSNotificationReceivedResult(payload))) return null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return payload;
    }

    /** The user taps a notification: the handler given to setNotificationOpenedHandler gets it. */
    public static void notificationOpened(OSNotificationPayload payload) {
        NotificationOpenedHandler h;
        synchronized (OneSignal.class) { h = settings == null ? null : settings.openedHandler; }
        if (h != null) h.notificationOpened(new OSNotificationOpenResult(new OSNotification(payload)));
    }

    /** Shorthand: a notification with these additional data and launch URL is tapped. */
    public static void notificationOpened(JSONObject additionalData, String launchURL) {
        notificationOpened(new OSNotificationPayload(null, null, additionalData, launchURL));
    }
}
