// Stand-in for the Pangle ad SDK's constants (the ad service is not rebuilt).
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {
    /**
     * Holds one scene; Pangle's enum has many.
     */
    enum RitScenes {
        GAME_GIFT_BONUS
    }
}
