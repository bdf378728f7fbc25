/*
 * Wraps the TTAdSdk ad calls. A reward video is loaded and shown at once. A banner express ad
 * renders into a container, gated by bannerVisible. A banner-video express ad renders into another
 * container. showBannerWhenReady polls that container and reveals its parent view, gated by
 * bannerEnabled. Each load creates a new adNative and replaces expressAd. SDK events are forwarded
 * to the caller's AdListener when one is given.
 */
package org.cocos2dx.javascript.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import java.util.List;

import org.cocos2dx.javascript.util.LogUtil;

/**
 * Lazily created singleton around TTAdSdk. The handler field binds to the main Looper, whatever
 * thread first calls getInstance, and the retries in showBannerWhenReady run there.
 */
public class AdManager {
    private static AdManager instance;
    /**
     * Each load method replaces this with a loader created from the activity it is given.
     */
    private TTAdNative adNative;
    /**
     * This holds whichever express ad, banner or banner-video, loaded most recently.
     */
    private TTNativeExpressAd expressAd;// 信息流 + 横幅广告对象

    /**
     * This is cleared right after the ad is shown, so each loaded reward ad plays once.
     */
    private TTRewardVideoAd rewardVideoAd;//激励广告对象
    private AdManager() {
    }
    /**
     * Retries are posted on the main thread because they call setVisibility on views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private int pendingCount = 0;
    /**
     * This counts polls in showBannerWhenReady. It is reset by showBannerVideo, by a successful
     * check and after giving up.
     */
    private int retryCount = 0;
    /**
     * This is used only together with a positive expressHeight; otherwise the banner video
     * requests 350 × 0.
     */
    private float expressWidth = 0;
    private float expressHeight = 0; // 0 代表自适应高度
    /**
     * This is set when a banner-video load starts, and the render logs print the elapsed
     * milliseconds.
     */
    private long loadStartTime;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void setExpressWidth(float expressWidth) {
        this.expressWidth = expressWidth;
    }

    public void setExpressHeight(float expressHeight) {
        this.expressHeight = expressHeight;
    }

    /**
     * The ad is loaded and shown as soon as it arrives. Bar click maps to onAdClick, and both load
     * errors and video errors map to onAdError. Reward verification and skips are not forwarded.
     */
    public void showRewardVideo(Activity activity, String adCode, AdListener adHandlerCallback) {
        LogUtil.log("穿山甲rewardVideoAd 使用的激励视频id：" + adCode);
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adCode) // 激励id
                .setSupportDeepLink(true) // 是否支持直接打开应用商店跳转到推广应用的详情页
                .setImageAcceptedSize(1080, 1920) // 期望视频的分辨率。单位像素
                .setRewardName("元") // 激励奖励的名称
                .setRewardAmount(3)
                .setUserID("123456") // 用户id，使用激励二次验证时该字段必传
                .setMediaExtra("media_extra") // 附加参数
                .setOrientation(TTAdConstant.VERTICAL)
                .build();
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                if (adHandlerCallback != null) {
                    adHandlerCallback.onAdError();
                }
                LogUtil.log("穿山甲rewardVideoAd loaded fail:code=" + code + " message=" + message);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                LogUtil.log("穿山甲rewardVideoAd loaded success");
                rewardVideoAd = ad;
                rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        if (adHandlerCallback != null) {
                            adHandlerCallback.onAdShow();
                        }
                        LogUtil.log("穿山甲rewardVideoAd onAdShow");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        if (adHandlerCallback != null) {
                            adHandlerCallback.onAdClick();
                        }
                        LogUtil.log("穿山甲rewardVideoAd onAdVideoBarClick");
                    }

                    @Override
                    public void onAdClose() {
                        if (adHandlerCallback != null) {
                            adHandlerCallback.onAdClose();
                        }
                        LogUtil.log("穿山甲rewardVideoAd onAdClose");
                    }

                    @Override
                    public void onVideoComplete() {
                        if (adHandlerCallback != null) {
                            adHandlerCallback.onAdCompleted();
                        }
                        LogUtil.log("穿山甲rewardVideoAd onVideoComplete");
                    }

                    @Override
                    public void onVideoError() {
                        if (adHandlerCallback != null) {
                            adHandlerCallback.onAdError();
                        }
                        LogUtil.log("穿山甲rewardVideoAd onVideoError");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                    }

                    @Override
                    public void onSkippedVideo() {
                    }
                });
                // The ad is shown on the same activity that requested it, and the reference is
                // dropped. The next call loads a new ad.
                if (rewardVideoAd != null) {
                    rewardVideoAd.showRewardVideoAd(activity);
                    rewardVideoAd = null;
                }
            }

            @Override
            public void onRewardVideoCached() {
            }
        });
    }


    /**
     * Requests one banner 350 wide with height 0. A load error empties the container and reports
     * onAdError. A successful render replaces the container's content, but only when bannerVisible
     * is set.
     */
    public void loadBannerAd(Activity activity, ViewGroup container, AdListener adHandlerCallback) {
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_BANNER_CODE_ID")
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(350, 0)
                .setImageAcceptedSize(640, 320)
                .build();

        adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                container.removeAllViews();
                if (adHandlerCallback != null)
                    adHandlerCallback.onAdError();
                LogUtil.log("穿山甲BannerAd onError1 : " + code + ", " + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                LogUtil.log("穿山甲BannerAd onNativeExpressAdLoad");
                // An empty result returns without calling the listener, so neither onAdShow nor
                // onAdError fires.
                if (ads == null || ads.size() == 0) {
                    return;
                }

                expressAd = ads.get(0);
                expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        LogUtil.log("穿山甲BannerAd onAdShow");
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        LogUtil.log("穿山甲BannerAd onRenderFail :" + msg + " " + code);
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        LogUtil.log("穿山甲BannerAd onRenderSuccess");
                        container.removeAllViews();
                        // bannerVisible is read at render time, not load time. Calling
                        // setBannerVisible(false) between load and render therefore keeps the view
                        // out.
                        if (bannerVisible) {
                            container.addView(view);
                            if (adHandlerCallback != null)
                                adHandlerCallback.onAdShow();
                        }
                    }
                });

                expressAd.render(); // 调用render后才可以展示 信息流 + 横幅广告
                // dislike设置
                expressAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int position, String value) {
                        LogUtil.log("穿山甲BannerAd setDislikeCallback onSelected " + position + " " + value);
                        // Choosing a dislike reason removes the banner. No listener callback is
                        // made.
                        container.removeAllViews();
                    }

                    @Override
                    public void onCancel() {
                        LogUtil.log("穿山甲BannerAd setDislikeCallback onCancel");
                    }
                });
            }
        });
    }

    /**
     * Size example: with expressWidth 300 and expressHeight 0, the test fails, so the request uses
     * 350 × 0. Only with both values positive, e.g. 320 × 180, are they used.
     */
    public void showBannerVideo(Activity activity, ViewGroup container) {
        container.removeAllViews();
        float viewWidth = this.expressWidth > 0 && expressHeight > 0 ? this.expressWidth : 350;
        float viewHeight = this.expressWidth > 0 && expressHeight > 0 ? this.expressHeight : 0;

        // Resetting here gives a poll already in progress a fresh set of attempts.
        retryCount = 0;
        loadStartTime = System.currentTimeMillis();
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_BANNER_VIDEO_CODE_ID")
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(viewWidth, viewHeight)
                .setImageAcceptedSize(640, 320)
                .build();
        // No listener is passed, so load errors only empty the container.
        adNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtil.log("穿山甲showBannerVideo onError : " + code + ", " + message);
                container.removeAllViews();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.size() == 0) {
                    return;
                }
                expressAd = ads.get(0);
                expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {

                    }

                    @Override
                    public void onAdShow(View view, int type) {

                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        LogUtil.log("穿山甲bannerVideoAd render fail:" + (System.currentTimeMillis() - loadStartTime));
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        LogUtil.log("穿山甲bannerVideoAd render suc:" + (System.currentTimeMillis() - loadStartTime));
                        // Unlike loadBannerAd, this is not gated by bannerVisible. The view is
                        // always added, and whether it is seen depends on showBannerWhenReady.
                        container.removeAllViews();
                        container.addView(view);
                    }
                });
                // dislike设置
                expressAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int position, String value) {
                        container.removeAllViews();
                        try {
                            // The dislike hides the container's parent. A missing parent, or one
                            // that is not a ViewGroup, throws inside the try and is swallowed.
                            ViewGroup parentVg = (ViewGroup) container.getParent();
                            parentVg.setVisibility(View.GONE);
                        } catch (Exception ex) {
                            // ignore
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                expressAd.render(); // 调用render后才可以展示 信息流 + 横幅广告

            }
        });
    }
    /**
     * Set through setBannerVisible, this flag decides whether loadBannerAd attaches its rendered
     * view.
     */
    private boolean bannerVisible;
    /**
     * This is checked on every poll of showBannerWhenReady, so setBannerEnabled(false) stops a
     * running poll at its next tick.
     */
    private boolean bannerEnabled;
    /**
     * If the container already has a child, the parent view is shown and onAdShow fires. Otherwise
     * it rechecks every 1000 ms. Trace: ticks 1–5 (retryCount 1–5) recall this method, and tick 6
     * hides the view after about 6 s without calling the listener.
     */
    public void showBannerWhenReady(View bannerViewGroup, ViewGroup container, AdListener adHandlerCallback) {
        if (!bannerEnabled) {
            return;
        }
        if (container.getChildCount() > 0) {
            retryCount = 0;
            bannerViewGroup.setVisibility(View.VISIBLE);
            if (adHandlerCallback != null)
                adHandlerCallback.onAdShow();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryCount++;
                    if (retryCount < 6) {
                        showBannerWhenReady(bannerViewGroup, container, adHandlerCallback);
                    } else {
                        retryCount = 0;
                        bannerViewGroup.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        }
    }
    public void setBannerVisible(boolean bannerVisible) {
        this.bannerVisible = bannerVisible;
    }

    public void setBannerEnabled(boolean bannerEnabled) {
        this.bannerEnabled = bannerEnabled;
    }
}
