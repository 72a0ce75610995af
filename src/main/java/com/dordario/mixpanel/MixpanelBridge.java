/*
 * Exposes Mixpanel event and people calls as static methods for Unity code, all sharing one
 * MixpanelAPI instance held in a static field. setToken must run first, since every other call
 * dereferences that field. It picks a development or production token from the app's debuggable
 * flag. JSON strings from the caller are parsed on each call, and parse failures are logged and
 * dropped rather than thrown. Increments and charges are rounded to two decimals before reaching
 * Mixpanel, and a distinct id is derived once and kept in private shared preferences.
 */
package com.dordario.mixpanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelBridge {
    private static final String LOG_TAG = "MixpanelBridge";

    /**
     * Null until setToken runs, then shared by every bridge method.
     */
    private static MixpanelAPI mixpanel;

    private static final String PROD_TOKEN = "YOUR_MIXPANEL_PROD_TOKEN";
    private static final String DEV_TOKEN = "YOUR_MIXPANEL_DEV_TOKEN";
    private static final String SHARED_PREFERENCES_FILE_NAME = "MixpanelBridge." + LOG_TAG;
    private static final String DISTINCT_ID_KEY = "MixpanelBridge.DistinctId";

    /**
     * The token comes from getBuildSpecificToken, so a debuggable build reports to the development
     * project and any other build to production.
     */
    public static void setToken(String token) {
        String buildSpecificToken = getBuildSpecificToken();
        mixpanel = MixpanelAPI.getInstance(UnityPlayer.currentActivity, buildSpecificToken);
    }

    /**
     * Returns the stored id, creating and saving one on the first call; setToken must have run
     * first, because the fallback path reads the Mixpanel instance.
     */
    public static String eventsGetDistinctId() {
        return generateDistinctId();
    }

    public static void eventsIdentify(String distinctId) {
        mixpanel.identify(distinctId);
    }

    public static void eventsTrack(String event, String propertiesJSONString) {
        try {
            // A malformed string jumps to the catch below, so the event is not tracked at all.
            JSONObject propertiesJSON = new JSONObject(propertiesJSONString);
            mixpanel.track(event, propertiesJSON);
            // Flushing after each track sends the queued event right away instead of waiting for
            // the library's batching.
            mixpanel.flush();
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to decode json string for eventsTrack");
            e.printStackTrace();
        }
    }

    public static void eventsRegisterSuperProperties(String propertiesJSONString) {
        try {
            JSONObject propertiesJSON = new JSONObject(propertiesJSONString);
            // Super properties are attached to every later tracked event.
            mixpanel.registerSuperProperties(propertiesJSON);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to decode json string for eventsRegisterSuperProperties");
            e.printStackTrace();
        }
    }

    public static void eventsRegisterSuperPropertiesOnce(String propertiesJSONString) {
        try {
            JSONObject propertiesJSON = new JSONObject(propertiesJSONString);
            // Unlike the method above, this keeps values already registered for the same keys.
            mixpanel.registerSuperPropertiesOnce(propertiesJSON);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to decode json string for eventsRegisterSuperPropertiesOnce");
            e.printStackTrace();
        }
    }

    public static void peopleIdentify(String distinctId) {
        mixpanel.getPeople().identify(distinctId);
        // The id is also stored as a people property named $Id, so it shows on the profile itself.
        mixpanel.getPeople().set("$Id", distinctId);
    }

    public static void peopleSet(String propertiesJSONString) {
        try {
            JSONObject propertiesJSON = new JSONObject(propertiesJSONString);
            mixpanel.getPeople().set(propertiesJSON);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to decode json string for peopleSet");
            e.printStackTrace();
        }
    }

    public static void peopleSetOnce(String propertiesJSONString) {
        try {
            JSONObject propertiesJSON = new JSONObject(propertiesJSONString);
            mixpanel.getPeople().setOnce(propertiesJSON);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to decode json string for peopleSetOnce");
            e.printStackTrace();
        }
    }

    public static void peopleInitPushHandling(String projectNumber) {
        mixpanel.getPeople().initPushHandling(projectNumber);
    }

    /**
     * The int and float entry points both widen to double and share one rounding path; an int
     * passes through unchanged, so 5 becomes 5.0.
     */
    public static void peopleIncrementInt(String property, int amount) {
        peopleIncrement(property, amount);
    }

    public static void peopleIncrementFloat(String property, float amount) {
        peopleIncrement(property, amount);
    }

    public static void peopleTrackChargeInt(int amount) {
        peopleTrackCharge(amount);
    }

    public static void peopleTrackChargeFloat(float amount) {
        peopleTrackCharge(amount);
    }

    private static void peopleIncrement(String property, double amount) {
        mixpanel.getPeople().increment(property, roundOff(amount, 2));
    }

    private static void peopleTrackCharge(double amount) {
        // The charge is sent with no extra properties, hence the null.
        mixpanel.getPeople().trackCharge(roundOff(amount, 2), null);
    }

    private static Context getContext() {
        return UnityPlayer.currentActivity;
    }

    private static boolean isDevelopmentBuild() {
        // Tests the FLAG_DEBUGGABLE bit of the application flags; any other bits set there do not
        // affect the result.
        return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static String getBuildSpecificToken() {
        return (isDevelopmentBuild()) ? DEV_TOKEN : PROD_TOKEN;
    }

    private static String generateDistinctId() {
        // Save to storage so that the value is persisted.
        // Otherwise, we might generate a new value at every launch.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // Null means no id has been saved yet, which leads to the derivation below.
        String distinctId = sharedPreferences.getString(DISTINCT_ID_KEY, null);

        if (distinctId == null) {
            WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
            // Both branches read the MAC address from the connection info; the else branch first
            // asks the system to switch Wi-Fi on.
            if (wifiManager.isWifiEnabled()) {
                WifiInfo info = wifiManager.getConnectionInfo();
                distinctId = info.getMacAddress();
            } else {
                wifiManager.setWifiEnabled(true);
                WifiInfo info = wifiManager.getConnectionInfo();
                distinctId = info.getMacAddress();
            }

            // Fall back to Mixpanel's own id when no MAC address is available; Android 6+ gives a placeholder.
            if (distinctId == null || distinctId.equals("02:00:00:00:00:00")) {
                // This fallback dereferences the Mixpanel instance, which is another reason
                // setToken must come first.
                distinctId = mixpanel.getDistinctId();
            }

            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            preferencesEditor.putString(DISTINCT_ID_KEY, distinctId);
            // commit writes synchronously, so the id is on disk before it is returned.
            preferencesEditor.commit();
        }

        return distinctId;
    }

    private static double roundOff(double value, int decimalPlace) {
        // The BigDecimal holds the exact binary value of the double and rounds half up, so 3.14159
        // gives 3.14 and 0.125 gives 0.13.
        BigDecimal bd = new BigDecimal(value).setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        // Every rounded value is logged under the Unity tag.
        Log.d("Unity", "Double Value:" + Double.toString(bd.doubleValue()));
        return bd.doubleValue();
    }
}
