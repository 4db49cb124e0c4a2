/*
 * Logs exceptions under the AppUtils tag and opens the system app-details screen.
 */
package tech.welridex.tuner.tuner.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

public final class AppUtils {
    public static void logException(Exception e) {
        Log.e("AppUtils", "caught", e);
    }

    /**
     * Opens this app's details page in the system settings, where its permissions are granted.
     */
    public static void openAppSettings(Context context) {
        // The data is a package: URI built from this app's package name, which tells the details
        // screen which app to show.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }
}
