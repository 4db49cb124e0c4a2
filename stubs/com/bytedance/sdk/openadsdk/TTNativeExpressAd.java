// Stand-in for the Pangle ad SDK's express ad (the ad service is not rebuilt).
package com.bytedance.sdk.openadsdk;

public interface TTNativeExpressAd {
    void destroy();
}
