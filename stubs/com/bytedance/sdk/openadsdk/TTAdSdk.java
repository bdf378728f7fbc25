// Stand-in for the ad SDK's entry point: no ad service here; it hands out the blank-ad loader.
package com.bytedance.sdk.openadsdk;

public class TTAdSdk {
    private static final TTAdManager manager = new TTAdManager();

    public static TTAdManager getAdManager() {
        return manager;
    }
}
