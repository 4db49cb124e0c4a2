// Stand-in for the Pangle ad SDK's full-screen video (the ad service is not rebuilt): it records
// the code ids of the ads shown.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class TTFullScreenVideoAd {
    public static final List<String> shown = new ArrayList<>();
    private final String codeId;

    TTFullScreenVideoAd(String codeId) {
        this.codeId = codeId;
    }

    /**
     * Plays nothing, unlike Pangle's, which shows the video.
     */
    public void showFullScreenVideoAd(Activity activity, TTAdConstant.RitScenes scene, String scenes) {
        shown.add(codeId);
    }
}
