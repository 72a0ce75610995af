/*
 * Tests the static MixpanelBridge calls that Unity makes by sending Mixpanel's real HTTP traffic
 * to a local server and checking the decoded JSON it collects. pointMixpanelAtLoopback starts that
 * server once and points Mixpanel's config at it; startTheGame then builds the activity and sets
 * the token; each test calls the bridge and waits in received for the expected text, since
 * Mixpanel sends from its own thread. Fragments are written with ' for " and checked as
 * substrings, so their order in the payload does not matter.
 */
package com.dordario.mixpanel;

import static com.dordario.mixpanel.MixpanelBridge.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.net.wifi.*;
import android.os.Bundle;

import com.dordario.projectz.UnityPlayerNativeActivity;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.util.Base64;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MixpanelBridgeTest {
    private static HttpServer server;
    /**
     * A StringBuffer because the server's handler thread appends while the test thread polls; each
     * decoded payload ends with a newline.
     */
    private static final StringBuffer received = new StringBuffer();
    private Activity activity;

    /** Before the first getInstance: Mixpanel sends to loopback. */
    public static void pointMixpanelAtLoopback() throws IOException {
        if (server == null) {
            // Port 0 lets the OS choose a free port, which is read back below through getAddress.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String data = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8);
                // The body is a URL-encoded form; the regex keeps only the value of its data
                // field, so a=1&data=X&b=2 becomes X, which is then Base64-decoded to the JSON.
                received.append(new String(Base64.getMimeDecoder().decode(data.replaceAll(".*data=([^&]*).*", "$1")), UTF_8)).append('\n');
                // Answers 200 with the one-byte body 1; the declared length of 1 matches the
                // single byte written next.
                exchange.sendResponseHeaders(200, 1);
                exchange.getResponseBody().write('1');
                exchange.close();
            });
            server.start();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort(), config = "com.mixpanel.android.MPConfig.";
        // Replaces the whole manifest metadata bundle, so keys set earlier, such as
        // hide_status_bar, are dropped.
        Bundle metaData = RuntimeEnvironment.getApplication().getApplicationInfo().metaData = new Bundle();
        metaData.putString(config + "EventsEndpoint", url);
        metaData.putString(config + "PeopleEndpoint", url);
        metaData.putBoolean(config + "DisableDecideChecker", true);
        metaData.putBoolean(config + "DisableViewCrawler", true);
        // Clears what earlier tests received, so a fragment found later came from the current
        // test.
        received.setLength(0);
    }

    /** The JSON sent, waiting up to 10 s for the text. */
    public static String received(String text) throws InterruptedException {
        // Polls 100 times, every 100 ms; on timeout it still returns what arrived, so the caller's
        // check fails instead. received("") returns at once, because indexOf of the empty string
        // is 0.
        for (int wait = 0; wait < 100 && received.indexOf(text) < 0; wait++) Thread.sleep(100);
        return received.toString();
    }

    /** ' stands for " in the parts. */
    private static void assertSent(String... parts) throws InterruptedException {
        for (String part : parts) {
            // For example, 'level':3 becomes "level":3; the converted JSON also serves as the
            // failure message.
            String json = part.replace('\'', '"');
            assertTrue(json, received(json).contains(json));
        }
    }

    private void setMac(String mac) {
        // Installs a connection info with this MAC on the activity's shadow WifiManager, where the
        // bridge reads it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Before public void startTheGame() throws Exception {
        pointMixpanelAtLoopback();
        // setup takes the activity through create, start and resume, as a launch would.
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        // The token that is sent does not come from this argument: tokenFollowsTheBuild shows that
        // it follows the debuggable flag.
        setToken("from Unity");
    }

    @Test public void tokenFollowsTheBuild() throws Exception {
        eventsTrack("Release", "{}");
        assertSent("'token':'YOUR_MIXPANEL_PROD_TOKEN'");
        // The flag takes effect only once setToken runs again, so the token is chosen when
        // setToken is called.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        setToken("from Unity");
        eventsTrack("Debug", "{}");
        assertSent("'token':'YOUR_MIXPANEL_DEV_TOKEN'");
    }

    @Test public void distinctIdIsTheStoredMacWithWifiSwitchedOn() {
        WifiManager wifi = activity.getSystemService(WifiManager.class);
        // Wi-Fi starts off, yet the MAC comes back and Wi-Fi is on afterwards, so the bridge
        // switches Wi-Fi on to read the address.
        wifi.setWifiEnabled(false);
        setMac("0a:1b:2c:3d:4e:5f");
        assertEquals("0a:1b:2c:3d:4e:5f", eventsGetDistinctId());
        assertTrue(wifi.isWifiEnabled());
        // With no MAC available now, the same id comes back, so the first one read is stored and
        // reused.
        setMac(null);
        assertEquals("0a:1b:2c:3d:4e:5f", eventsGetDistinctId());
    }

    @Test public void distinctIdWithoutMacIsMixpanels() {
        // Without a MAC, the bridge returns Mixpanel's own distinct id for the release token.
        assertEquals(MixpanelAPI.getInstance(activity, "YOUR_MIXPANEL_PROD_TOKEN").getDistinctId(), eventsGetDistinctId());
    }

    @Test public void identifiesAndSetsProfileProperties() throws Exception {
        eventsIdentify("player-1");
        peopleIdentify("profile-1");
        peopleSet("{'name':'Zed'}");
        peopleSetOnce("{'first':'menu'}");
        eventsTrack("Identified", "{}");
        // Events carry the eventsIdentify id as distinct_id, while people updates carry the
        // peopleIdentify id as $distinct_id, so the two ids stay separate.
        assertSent("'distinct_id':'player-1'", "'$Id':'profile-1'}", "'$distinct_id':'profile-1'", "'name':'Zed'}", "'$set_once':{'first':'menu'}");
    }

    @Test public void tracksNowAndDropsMalformedJson() throws Exception {
        eventsTrack("Broken", "{level");
        // The bad JSON is logged under the MixpanelBridge tag, and the event is dropped rather
        // than sent.
        assertEquals("Unable to decode json string for eventsTrack", ShadowLog.getLogsForTag("MixpanelBridge").get(0).msg);
        eventsTrack("Level Up", "{'level':3}");
        assertSent("'event':'Level Up'", "'level':3");
        // This check runs only after the Level Up payload has arrived, so a Broken event sent
        // before it would already be in the buffer.
        assertFalse(received("").contains("Broken"));
    }

    @Test public void superPropertiesOnceKeepExistingValues() throws Exception {
        eventsRegisterSuperProperties("{'plan':'gold'}");
        // plan keeps gold because it is already registered, while source is new and is added.
        eventsRegisterSuperPropertiesOnce("{'plan':'silver','source':'ad'}");
        eventsTrack("Super", "{}");
        assertSent("'plan':'gold'", "'source':'ad'");
    }

    @Test public void incrementsAndChargesRoundToTwoPlaces() throws Exception {
        peopleIdentify("profile-3");
        peopleIncrementInt("lives", 2);
        // 12.346 is sent as 12.35, so float amounts are rounded to two places; the whole numbers 2
        // and 5 are sent unchanged.
        peopleIncrementFloat("coins", 12.346f);
        peopleTrackChargeInt(5);
        peopleTrackChargeFloat(12.346f);
        eventsTrack("Amounts", "{}");
        assertSent("'$add':{'lives':2}", "'$add':{'coins':12.35}", "'$append':{'$transactions':{'$amount':5,", "'$amount':12.35,");
    }

    @Test public void pushRegistrationReachesTheProfile() throws Exception {
        peopleIdentify("profile-4");
        // Registering with sender 1234 yields com.dordario.projectz:1234 (package:sender), and
        // that value is unioned into $android_devices.
        peopleInitPushHandling("1234");
        eventsTrack("Registered", "{}");
        assertSent("Registered");
        // The $union is checked only after a second event, which gives the registration time to
        // reach the profile.
        eventsTrack("Sent with the registration", "{}");
        assertSent("'$union':{'$android_devices':['com.dordario.projectz:1234']}");
    }
}
