// Stand-in for OneSignal 3.x's OSNotification (plain stand-in for a push service; see OneSignal.java).
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
    public OSNotification(OSNotificationPayload payload) { this.payload = payload; }
}
