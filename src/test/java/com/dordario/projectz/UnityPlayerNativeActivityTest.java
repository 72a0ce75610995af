/*
 * Tests UnityPlayerNativeActivity under Robolectric, with the UnityPlayer, Crashlytics and ad
 * classes logging what they are told and the tests reading those logs back. start builds an
 * activity through setup, optionally from a launch intent, and the returned controller drives
 * later lifecycle steps. log collects one tag's messages and clears the whole log, so each check
 * sees only what happened since the previous call. The application's info and metadata are changed
 * in place, so a test must set them before the start they should affect.
 */
package com.dordario.projectz;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.*;

import com.dordario.ads.facebook.FBAudienceNetworkBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private static String log(String tag) {
        StringBuilder log = new StringBuilder();
        ShadowLog.getLogsForTag(tag).forEach(item -> log.append(item.msg).append('\n'));
        ShadowLog.clear();
        return log.toString();
    }

    static ActivityController<UnityPlayerNativeActivity> start(Intent intent) {
        return Robolectric.buildActivity(UnityPlayerNativeActivity.class, intent).setup();
    }

    @Test public void hostsThePlayerFullscreenUnlessTheSettingSaysNo() {
        UnityPlayerNativeActivity activity = start(null).get();
        // The player becomes the whole content view and takes focus.
        assertSame(activity.findViewById(android.R.id.content), activity.mUnityPlayer.getParent());
        assertTrue(activity.mUnityPlayer.isFocused());
        // With no metadata, the activity goes fullscreen.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
        (application.getApplicationInfo().metaData = new Bundle()).putBoolean("hide_status_bar", false);
        // Once hide_status_bar is false in the metadata, a new activity leaves fullscreen off.
        assertEquals(0, start(null).get().getWindow().getAttributes().flags & FLAG_FULLSCREEN);
    }

    @Test public void asksTheLauncherForOneShortcut() {
        start(null);
        // The first broadcast sent during start is the shortcut request to the launcher.
        Intent shortcut = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Project Z", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The icon resource prints as package:type/name of the app_icon drawable.
        assertEquals("com.dordario.projectz:drawable/app_icon", shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE).toString());
        assertTrue(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT).toString().contains("projectz/.UnityPlayerNativeActivity"));
        // The default here is true, so reading false proves the extra was sent as false.
        assertFalse(shortcut.getBooleanExtra("duplicate", true));
    }

    @Test public void crashReportingStartsInReleaseBuildsOnly() {
        start(null);
        assertTrue(log("Crashlytics").contains("crash reporting started"));
        // The flag is set after the first start, so only the second start sees a debuggable app,
        // and it must log nothing.
        application.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        start(null);
        assertEquals("", log("Crashlytics"));
    }

    @Test public void storesTheLanguageWhereUnityReadsIt() {
        start(null);
        // The language is stored in the package-named preferences, the same file References
        // returns, under Localization.currentLanguage; en_US is Robolectric's default locale.
        assertEquals("en_US", application.getSharedPreferences("com.dordario.projectz", 0).getString("Localization.currentLanguage", null));
    }

    @Test public void tellsUnityOnlyOfClickedNotifications() {
        // A new intent without the extra and one with -1 send nothing, so only 7 from the launch
        // and 9 reach Unity.
        start(new Intent().putExtra("NOTIFICATION_ID", 7)).newIntent(new Intent())
                .newIntent(new Intent().putExtra("NOTIFICATION_ID", -1)).newIntent(new Intent().putExtra("NOTIFICATION_ID", 9));
        assertEquals("App State Manager.OnNotificationClicked(7)\nApp State Manager.OnNotificationClicked(9)\n",
                log("Unity").replaceAll("(?m)^(?!.*Clicked).*\n", ""));
    }

    @Test public void lifecycleReachesUnity() {
        var controller = start(null);
        assertTrue(controller.get().isVisible());
        assertFalse(controller.pause().get().isVisible());
        assertTrue(controller.resume().get().isVisible());
        controller.pause().stop().destroy();
        // Start sends OnAppWillEnterForeground before resume, stopping sends
        // OnAppDidEnterBackground after the last pause, and destroy ends with quit.
        assertEquals("App State Manager.OnAppWillEnterForeground()\nresume\npause\nresume\npause\nApp State Manager.OnAppDidEnterBackground()\nquit\n", log("Unity"));
    }

    @Test public void inputAndWindowChangesReachThePlayerOnce() {
        UnityPlayerNativeActivity activity = start(null).get();
        // Clears the startup messages, so only the events below are compared.
        log("Unity");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // This constructor builds an ACTION_MULTIPLE event that carries the characters ab.
        activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        activity.onTouchEvent(touch);
        // The same touch, sent as generic motion, is injected again and gives the second Motion
        // line.
        activity.onGenericMotionEvent(touch);
        activity.onWindowFocusChanged(false);
        activity.onConfigurationChanged(new Configuration());
        assertEquals("Key ACTION_DOWN\nKey ACTION_UP\nKey ACTION_MULTIPLE\nMotion ACTION_DOWN\nMotion ACTION_DOWN\nwindowFocusChanged false\nconfigurationChanged\n",
                log("Unity").replaceAll("injectEvent (\\w+)Event \\{ action=(\\w+).*", "$1 $2"));
    }

    @Test public void resumeReloadsAndDestroyDestroysInterstitials() {
        var controller = start(null);
        FBAudienceNetworkBridge.loadInterstitial("menu");
        FBAudienceNetworkBridge.loadInterstitial("level");
        // Clears the two initial loads, so only those from resume count.
        log("InterstitialAd");
        controller.pause().resume();
        // Both ads are reloaded because neither is ever loaded; the expected order is the static
        // HashMap's iteration order for these two keys.
        assertEquals("loadAd level\nloadAd menu\n", log("InterstitialAd"));
        controller.pause().stop().destroy();
        // Destroying the activity destroys every interstitial in the map.
        assertEquals("destroy level\ndestroy menu\n", log("InterstitialAd"));
    }
}
