/*
 * Static flags read elsewhere. Two are set at start from whether each package is installed.
 * serverUnreachable stays false until this start's config load fails, and a later success sets it
 * back to false.
 */
package tech.welridex.tuner.tuner.config;

import android.content.Context;

import tech.welridex.tuner.tuner.util.DeviceInfo;

public class AdStatus {
    public static boolean taobaoInstalled;
    public static boolean jdInstalled;
    /** Set by the config load of this start. */
    public static boolean serverUnreachable;

    public static boolean isServerUnreachable() {
        return serverUnreachable;
    }

    public static void init(Context context) {
        taobaoInstalled = DeviceInfo.isAppInstalled("com.taobao.taobao", context);
        jdInstalled = DeviceInfo.isAppInstalled("com.jingdong.app.mall", context);
    }
}
