// Stand-in for OneSignal 3.x's OSNotificationReceivedResult (plain stand-in for a push service; see OneSignal.java).
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
    public OSNotificationReceivedResult(OSNotificationPayload payload) { this.payload = payload; }
}
