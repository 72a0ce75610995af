/*
 * Opens the private preferences file named after the package through UnityPlayer.currentActivity,
 * which must already be set or the call throws NullPointerException.
 */
package com.dordario.projectz;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

public class References {
    /** The preferences that Unity's PlayerPrefs read: named after the package, private mode. */
    public static SharedPreferences getSharedPreferences() {
        Context context = UnityPlayer.currentActivity;
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
