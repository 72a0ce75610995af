/*
 * Hosts the Unity player inside a native activity and forwards lifecycle, configuration, focus and
 * input events to it. On creation it sets up a title-less window whose surface Unity draws into,
 * optionally full screen. It also starts crash reporting outside debug builds and saves the device
 * locale in shared preferences. Start and stop are passed to a Unity object as foreground and
 * background messages. Resume and destroy also refresh or destroy the Facebook Audience Network
 * interstitials, and any launch or new intent carrying a notification id is reported to the local
 * notification helper.
 */
package com.dordario.projectz;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.dordario.ads.facebook.FBAudienceNetworkBridge;
import com.dordario.notifications.AndroidLocalNotificationHelper;
import com.test.apkutil.ApkUtil;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class UnityPlayerNativeActivity extends NativeActivity {
    protected UnityPlayer mUnityPlayer;
    /**
     * True from creation or resume until pause; read through isVisible().
     */
    protected boolean isVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ApkUtil.creatShortcut(this);

        // Passing null releases the native activity's own surface so that the Unity player view
        // can draw instead.
        getWindow().takeSurface(null);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);

        if(!AppInfo.isDebugBuild()) {
            Crashlytics.start(this);
        }

        // The hide_status_bar setting defaults to true, so the window goes full screen unless the
        // player settings turn it off.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
            setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        isVisible = true;
        CheckForNotificationClick(getIntent());

        SetCurrentLanguage();
    }

    @Override
    protected void onStart(){
        super.onStart();
        try{
            // UnitySendMessage needs the native Unity library; if it is not linked, the error is
            // logged and the lifecycle goes on.
            UnityPlayer.UnitySendMessage("App State Manager", "OnAppWillEnterForeground","");
        }
        catch (UnsatisfiedLinkError e){
            Log.e("Unity", "UnitySendMessage failed: " + e.getMessage());
        }
    }

    @Override
    protected void onStop(){
        try{
            // Sent before super.onStop, the mirror image of onStart, which sends after
            // super.onStart.
            UnityPlayer.UnitySendMessage("App State Manager", "OnAppDidEnterBackground","");
        }
        catch (UnsatisfiedLinkError e){
            Log.e("Unity", "UnitySendMessage failed: " + e.getMessage());
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Unity is shut down before the ad bridge cleans up and before the activity itself is
        // destroyed.
        mUnityPlayer.quit();
        FBAudienceNetworkBridge.destroyInterstitials();
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        setIntent(intent);
        CheckForNotificationClick(intent);
    }

    @Override protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();

        isVisible = false;
    }

    @Override protected void onResume() {
        super.onResume();

        FBAudienceNetworkBridge.refreshInterstitials();

        mUnityPlayer.resume();

        isVisible = true;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events are injected here; down and up events take the normal
        // dispatch, which reaches the onKeyDown and onKeyUp overrides that inject them.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean isVisible() {
        return isVisible;
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    private void CheckForNotificationClick(Intent intent) {
        // -1 is the default when the extra is absent, so intents without a notification id are
        // ignored.
        int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);
        if (notificationId != -1) {
            AndroidLocalNotificationHelper.onNotificationClicked(notificationId);
        }
    }
    
    private static void SetCurrentLanguage() {
        SharedPreferences.Editor preferencesEditor = References.getSharedPreferences().edit();
        // Locale.toString yields forms such as en_US; apply writes in the background, unlike the
        // synchronous commit in MixpanelBridge.
        preferencesEditor.putString("Localization.currentLanguage", Locale.getDefault().toString());
        preferencesEditor.apply();
    }
}
