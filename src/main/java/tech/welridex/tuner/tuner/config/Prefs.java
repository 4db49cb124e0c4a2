/*
 * Wraps one private SharedPreferences file named prefs behind a static instance. init must run
 * before getInstance, which returns null until then, and each init replaces the instance. Getters
 * fall back to 0 or null for keys never written. Setters use apply, which updates memory at once
 * and writes to disk in the background.
 */
package tech.welridex.tuner.tuner.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences, so that values outlive a launch.
 */
public class Prefs {
    private static Prefs instance;
    private final SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new Prefs(context);
    }

    public static Prefs getInstance() {
        return instance;
    }

    public int getServerFailCount() {
        return preferences.getInt("server_fail_count", 0);
    }

    public void setServerFailCount(int count) {
        preferences.edit().putInt("server_fail_count", count).apply();
    }

    public long getRecordPermissionRequestTime() {
        // Compared by the tests with System.currentTimeMillis(); 0 until first set.
        return preferences.getLong("record_permission_request_time", 0);
    }

    public void setRecordPermissionRequestTime(long time) {
        preferences.edit().putLong("record_permission_request_time", time).apply();
    }

    /** Left by the previous version of the app. */
    public String getCustomTuning() {
        return preferences.getString("custom_tuning", null);
    }

    /** Left by the previous version of the app. */
    public String getSortList() {
        return preferences.getString("sort_list", null);
    }
}
