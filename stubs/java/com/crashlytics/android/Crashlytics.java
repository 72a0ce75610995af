/*
 * Only logs a line here, where the real start sets up crash reporting.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Crashlytics crash-reporting service. */
public class Crashlytics {
    public static void start(Context context) {
        Log.i("Crashlytics", "crash reporting started");
    }
}
