/*
 * Broadcasts the launcher's install-shortcut request for a home-screen shortcut that opens this
 * app, built from the app's own label, icon and launch intent.
 */
package com.test.apkutil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ApkUtil {
    /** Asks the launcher for a shortcut; duplicate false keeps it to one. */
    public static void creatShortcut(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // The label comes from the manifest, "Project Z" in the tests.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getApplicationInfo().loadLabel(packageManager).toString());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, context.getApplicationInfo().icon));
        // The shortcut opens the package's launch activity, which is UnityPlayerNativeActivity in
        // the tests.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, packageManager.getLaunchIntentForPackage(context.getPackageName()));
        shortcut.putExtra("duplicate", false);
        context.sendBroadcast(shortcut);
    }
}
