// Stand-in for the Pangle ad SDK's loader (the ad service is not rebuilt): a load answers "no ad"
// through the listener, unless a test's own call set fill; then the ad is loaded and cached. It
// records the code ids loaded.
package com.bytedance.sdk.openadsdk;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    public static boolean fill;
    public static final List<String> loaded = new ArrayList<>();

    /**
     * Answers on the calling thread before returning; Pangle's loader answers later.
     */
    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        loaded.add(adSlot.codeId);
        if (!fill) {
            listener.onError(20001, "no ad");
            return;
        }
        TTFullScreenVideoAd ad = new TTFullScreenVideoAd(adSlot.codeId);
        listener.onFullScreenVideoAdLoad(ad);
        listener.onFullScreenVideoCached();
        listener.onFullScreenVideoCached(ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }
}
