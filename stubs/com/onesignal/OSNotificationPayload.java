// Stand-in for OneSignal 3.x's OSNotificationPayload (plain stand-in for a push service; see OneSignal.java).
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title, body, launchURL;
    public JSONObject additionalData;

    public OSNotificationPayload(String title, String body, JSONObject additionalData, String launchURL) {
        this.title = title; this.body = body; this.additionalData = additionalData; this.launchURL = launchURL;
    }
}
