/*
 * Reports whether the app was built debuggable by testing FLAG_DEBUGGABLE in the flags of Unity's
 * current activity.
 */
package com.dordario.projectz;

import android.content.pm.ApplicationInfo;

import com.unity3d.player.UnityPlayer;

public class AppInfo {
    public static boolean isDebugBuild() {
        return (UnityPlayer.currentActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
