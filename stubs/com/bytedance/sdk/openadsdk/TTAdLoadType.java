// Stand-in for the Pangle ad SDK's load types (the ad service is not rebuilt).
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
