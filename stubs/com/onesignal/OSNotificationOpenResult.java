// Stand-in for OneSignal 3.x's OSNotificationOpenResult (plain stand-in for a push service; see OneSignal.java).
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationOpenResult(OSNotification notification) { this.notification = notification; }
}
