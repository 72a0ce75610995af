package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Google Play services, a device service: always available (0). */
public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // The real method inspects the installed Play services and can return error codes.
        return 0;
    }
}
