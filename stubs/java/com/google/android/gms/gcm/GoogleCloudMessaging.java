package com.google.android.gms.gcm;

import android.content.Context;

/** Stand-in for Google Cloud Messaging, a device service: makes the registration id itself. */
public class GoogleCloudMessaging {
    private String packageName;

    public static GoogleCloudMessaging getInstance(Context context) {
        GoogleCloudMessaging messaging = new GoogleCloudMessaging();
        messaging.packageName = context.getPackageName();
        return messaging;
    }

    public String register(String... senderIds) {
        // Built locally here; the real register contacts Google's servers and blocks.
        return packageName + ":" + String.join(",", senderIds);
    }
}
