/*
 * Package lookups and URL viewing through the platform.
 */
package tech.welridex.tuner.tuner.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class DeviceInfo {
    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            // Flags 0 asks for no extra package detail; only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openUrl(Context context, String url) {
        // If no installed app handles the URI, startActivity throws ActivityNotFoundException,
        // which reaches the caller.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
