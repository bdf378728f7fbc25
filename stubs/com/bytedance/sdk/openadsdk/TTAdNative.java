// Stand-in for the ad SDK's loader: no ad service here. A load delivers one blank ad, or fails
// through onError while a test's own call has set failLoads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class TTAdNative {
    private static boolean failLoads;
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    /** For tests: makes every load fail. */
    public static void setFailLoads(boolean fail) {
        failLoads = fail;
    }

    /**
     * Unlike the SDK, which answers after a network load, this calls the listener before returning
     * and never calls onRewardVideoCached.
     */
    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        if (failLoads) {
            listener.onError(-1, "no ad");
        } else {
            listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot));
        }
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadNativeExpressAd(slot, listener);
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        if (failLoads) {
            listener.onError(-1, "no ad");
        } else {
            listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context)));
        }
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }
}
