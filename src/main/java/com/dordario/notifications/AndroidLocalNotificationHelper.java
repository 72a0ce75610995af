/*
 * Forwards a clicked notification's id, as text, to the OnNotificationClicked method of Unity's
 * App State Manager object.
 */
package com.dordario.notifications;

import com.unity3d.player.UnityPlayer;

public class AndroidLocalNotificationHelper {
    public static void onNotificationClicked(int notificationId) {
        UnityPlayer.UnitySendMessage("App State Manager", "OnNotificationClicked", Integer.toString(notificationId));
    }
}
