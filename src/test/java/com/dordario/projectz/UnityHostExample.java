/*
 * Plays one game session end to end as a demo rather than a check: it launches the activity from a
 * notification, makes the Mixpanel and Facebook calls Unity would make, and prints the logs, the
 * preferences and everything Mixpanel received. It asserts nothing, so it fails only if a call
 * throws.
 */
package com.dordario.projectz;

import static com.dordario.mixpanel.MixpanelBridge.*;

import android.content.Intent;

import com.dordario.ads.facebook.FBAudienceNetworkBridge;
import com.dordario.mixpanel.MixpanelBridgeTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: Android opens the game from a notification, then Unity calls the bridges. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test public void play() throws Exception {
        // Sends all Android log output to standard output, so the Unity messages and ad loads
        // appear in the run.
        ShadowLog.stream = System.out;
        // Must come before the activity starts, so that Mixpanel's first instance uses the
        // loopback endpoints.
        MixpanelBridgeTest.pointMixpanelAtLoopback();
        // The extra makes the activity tell Unity that notification 42 was clicked.
        var android = UnityPlayerNativeActivityTest.start(new Intent().putExtra("NOTIFICATION_ID", 42));
        setToken("unused");
        String distinctId = eventsGetDistinctId();
        eventsIdentify(distinctId);
        peopleIdentify(distinctId);
        eventsRegisterSuperProperties("{'platform':'android'}");
        peopleSet("{'name':'Zed'}");
        peopleIncrementInt("games", 1);
        peopleTrackChargeFloat(0.99f);
        peopleInitPushHandling("1234");
        eventsTrack("Game Started", "{'level':1}");
        MixpanelBridgeTest.received("Game Started");
        FBAudienceNetworkBridge.loadInterstitial("menu");
        FBAudienceNetworkBridge.loadInterstitial("level end");
        System.out.println(References.getSharedPreferences().getAll());
        // Resume reloads both interstitials, because none is ever reported as loaded.
        android.pause().resume();
        eventsTrack("Game Paused", "{'level':1}");
        android.pause().stop().destroy();
        // Waits for $android_devices, which is sent once push registration reaches the profile,
        // before printing.
        System.out.println("Mixpanel received:\n" + MixpanelBridgeTest.received("$android_devices"));
    }
}
