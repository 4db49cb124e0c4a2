// Stand-in for the GDT ad SDK's interstitial (the ad service is not rebuilt): a load answers
// "no ad" through the listener, unless a test's own call set fill; then the ad is received and
// rendered. It records the code ids loaded and the ads shown.
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class UnifiedInterstitialAD {
    public static boolean fill;
    public static final List<String> loaded = new ArrayList<>();
    public static final List<String> shown = new ArrayList<>();
    private final String codeId;
    private final UnifiedInterstitialADListener listener;
    private boolean valid;

    public UnifiedInterstitialAD(Activity activity, String codeId, UnifiedInterstitialADListener listener) {
        this.codeId = codeId;
        this.listener = listener;
    }

    public void setMediaListener(UnifiedInterstitialMediaListener mediaListener) {
    }

    public void setVideoOption(VideoOption videoOption) {
    }

    /**
     * Answers on the calling thread before returning, where the GDT ad calls back later.
     */
    public void loadAD() {
        loaded.add(codeId);
        if (!fill) {
            listener.onNoAD(new AdError());
            return;
        }
        valid = true;
        listener.onADReceive();
        listener.onRenderSuccess();
    }

    public void loadFullScreenAD() {
        loadAD();
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Calls no listener here, while the GDT ad reports its opening, exposure and closing.
     */
    public void show() {
        shown.add(codeId);
        valid = false;
    }

    public void showFullScreenAD(Activity activity) {
        show();
    }

    public void close() {
    }

    public void destroy() {
        valid = false;
    }
}
