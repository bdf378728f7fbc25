/*
 * Bridges the JS game and the native Android side. JS calls the static callByJsType with a type
 * string and a JSON message. It dispatches to WeChat login, share, analytics, ads or the update
 * dialog by type. Replies go back through sendToJsType or sendToJs, which evaluate
 * window["cc.native"].nativeCallBack(...) on the GL thread. The static methods read the shared
 * javaAndJS instance directly. So getInstance, init and the container setters must run before JS
 * sends messages that use them.
 */
package org.cocos2dx.javascript.KingEra;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.Random;

import org.cocos2dx.javascript.ActUpdate;
import org.cocos2dx.javascript.ad.AdListener;
import org.cocos2dx.javascript.ad.AdManager;
import org.cocos2dx.javascript.dialog.ShareDialog;
import org.cocos2dx.javascript.share.ShareManager;
import org.cocos2dx.javascript.share.UserInfoCallback;
import org.cocos2dx.javascript.util.LogUtil;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaAndJS {
    /**
     * This is the shared instance that every static method dereferences.
     */
    static JavaAndJS javaAndJS;
    /**
     * This is set through setBannerContainerVideo and filled by the banner-video ad in the
     * banner_ad branch.
     */
    static FrameLayout mBannerContainerVideo;
    /**
     * This view is hidden when banners are turned off and shown by showBannerWhenReady once the
     * video container has content.
     */
    static View rl_video;
    FrameLayout bannerContainer;
    Random random = new Random();

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static JavaAndJS getInstance() {
        if (javaAndJS == null) {
            javaAndJS = new JavaAndJS();
        }
        return javaAndJS;
    }


    /**
     * The activity is used for runOnUiThread, runOnGLThread, analytics context and starting
     * ActUpdate.
     */
    public void init(Cocos2dxActivity cocos2dxActivity) {
        this.activity = cocos2dxActivity;
    }

    public void setBannerContainer(FrameLayout container) {
        bannerContainer = container;
    }
    public void setRlVideo(View view) {
        rl_video = view;
    }
    public void setBannerContainerVideo(FrameLayout container) {
        mBannerContainerVideo = container;
    }
    Cocos2dxActivity activity;
    /**
     * The url of the last update_msg, downloaded when ActUpdate's confirm comes back.
     */
    String updateUrl;

    public String getUpdateUrl() {
        return updateUrl;
    }
    /**
     * 来自js的消息和消息体
     *
     */
    public static void callByJsType(String type, String msg) {
        LogUtil.log("java收到js消息1");
        LogUtil.log(type);
        LogUtil.log(msg);
        // If msg is not valid JSON, json stays null. Branches that read it then use their defaults
        // or do nothing.
        JSONObject json = null;
        try {
            json = new JSONObject(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (type.equals("wx_login")) {
            // On success the reply is built on the UI thread as {msg: user info, type: "wx_login",
            // status: 1}. sendToJsType then hops to the GL thread.
            ShareManager.getInstance().login(new UserInfoCallback() {
                @Override
                public void success(JSONObject jsonObject) {
                    javaAndJS.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject userinfo = new JSONObject();
                                userinfo.put("msg", jsonObject);
                                userinfo.put("type", "wx_login");
                                userinfo.put("status", 1);
                                sendToJsType(userinfo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    
                }
            });
        } else if ("wx_friend_share".equals(type)) {
            String finalUserId = "";
            if (json != null) {
                finalUserId = json.optString("userId");
            }
            // This second copy exists because the anonymous Runnable can only capture an
            // effectively final variable, and finalUserId is reassigned above.
            String finalUserId1 = finalUserId;
            javaAndJS.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ShareDialog(javaAndJS.activity, finalUserId1).show();
                }
            });
        } else if ("umonevent".equals(type)) {
            // The analytics event is sent only when the message carries an eventId.
            if (json != null && json.has("eventId")) {
                String eventId = json.optString("eventId");
                MobclickAgent.onEvent(javaAndJS.activity, eventId);
            }
        } else if ("video_ad".equals(type)) {
            // Only error (status 0) and close (status 1) are reported to JS. Both go through the
            // overload that waits 500 ms.
            AdListener adHandlerCallback = new AdListener() {
                @Override
                public void onAdCompleted() {

                }
                @Override
                public void onAdClick() {
                }
                @Override
                public void onAdShow() {

                }
                @Override
                public void onAdError() {
                    sendToJsType("video_ad",0);
                }
                @Override
                public void onAdClose() {
                    sendToJsType("video_ad",1);
                }
            };
            javaAndJS.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdManager.getInstance().showRewardVideo(javaAndJS.activity, "YOUR_REWARD_VIDEO_CODE_ID", adHandlerCallback);
                }
            });
        } else if ("interstitial_ad".equals(type)) {
        } else if ("banner_ad".equals(type)) {
            // The defaults apply only when json is null. optString returns "" for a missing key,
            // so {} leaves show as "" (the show branch) and newBanner as "" (loadBannerAd path).
            String show = "true";//是否显示广告
            String newBanner = "true";
            if (json != null) {
                show = json.optString("show");
                newBanner = json.optString("newBanner");
            }
            // The flags are cleared before the UI work. This way a pending loadBannerAd render
            // (which checks bannerVisible) and a running showBannerWhenReady poll (which checks
            // bannerEnabled) both stop adding the banner.
            if ("false".equals(show)) {
                AdManager.getInstance().setBannerVisible(false);
                AdManager.getInstance().setBannerEnabled(false);
                javaAndJS.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBannerContainerVideo.removeAllViews();
                        rl_video.setVisibility(View.GONE);
                        // While rl_video stays hidden, a fresh banner-video ad is loaded into
                        // mBannerContainerVideo. A later show with newBanner "true" can then find
                        // the container already filled.
                        AdManager.getInstance().showBannerVideo(javaAndJS.activity, mBannerContainerVideo);
                        javaAndJS.bannerContainer.removeAllViews();
                    }
                });
            } else {
                // Banner events map to JS as show → status 1 and error → status 0. Click and close
                // are not reported.
                AdListener adHandlerCallback = new AdListener() {
                    @Override
                    public void onAdCompleted() {

                    }

                    @Override
                    public void onAdClick() {
                        return;
                    }

                    @Override
                    public void onAdShow() {
                        sendToJsType("banner_ad", 1);
                    }

                    @Override
                    public void onAdError() {
                        sendToJsType("banner_ad", 0);
                    }

                    @Override
                    public void onAdClose() {
                        return;
                    }
                };
                // With newBanner "true", the poll in showBannerWhenReady is enabled. Otherwise
                // bannerVisible is set so loadBannerAd's render callback will attach the view.
                if ("true".equals(newBanner)) {
                    AdManager.getInstance().setBannerEnabled(true);
                } else {
                    AdManager.getInstance().setBannerVisible(true);
                }
                String finalNewBanner = newBanner;
                javaAndJS.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        javaAndJS.bannerContainer.removeAllViews();
                        if ("true".equals(finalNewBanner)) {
                            // This keeps any late loadBannerAd render out of bannerContainer while
                            // the video banner is used. Then rl_video is shown once
                            // mBannerContainerVideo has a child, checking about once per second.
                            AdManager.getInstance().setBannerVisible(false);
                            AdManager.getInstance().showBannerWhenReady(rl_video, mBannerContainerVideo, adHandlerCallback);
                        } else {
                            AdManager.getInstance().loadBannerAd(javaAndJS.activity, javaAndJS.bannerContainer, adHandlerCallback);
                        }
                    }
                });
            }
        } else if ("how_to_play".equals(type)) {

        } else if ("dinosaur_profit".equals(type)) {

        } else if ("update_msg".equals(type)) {
            // The URL is kept for later use, and ActUpdate is started with request code 1. Its
            // result (1 confirm, 2 cancel) comes back to the activity's onActivityResult.
            if (json != null) {
                javaAndJS.updateUrl = json.optString("url");
                Intent intent = new Intent(javaAndJS.activity, ActUpdate.class);
                intent.putExtra("updateMsg", json.optString("content"));
                javaAndJS.activity.startActivityForResult(intent, 1);
            }

        } else if ("wx_cashout".equals(type)) {

        } else if ("dinosaur_screenshot".equals(type)) {

        }
    }



    /**
     * The JSON text is inserted as a JS object literal, e.g.
     * window["cc.native"].nativeCallBack({"type":"wx_login",...}). Evaluation is posted to the GL
     * thread, where the cocos JS engine runs.
     */
    public static void sendToJsType(JSONObject json ) {
        LogUtil.log("开始回掉2");
        String data = json.toString();
        LogUtil.log(data);
        String funcName = "nativeCallBack";
        final String fn_str = String.format("window[\"cc.native\"].%s(%s)", funcName, data);
        javaAndJS.activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(fn_str);
            }
        });
    }

    /**
     * The caller supplies the complete script, and it is evaluated unchanged on the GL thread.
     */
    public static void sendToJs(String fn_str) {
        LogUtil.log("开始回掉2");
        LogUtil.log(fn_str);
        javaAndJS.activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(fn_str);
            }
        });

    }

    /**
     * Here msg is the string "{}", not an object, so JS receives a quoted string. For example,
     * ("video_ad", 1) yields a payload with msg "{}", type "video_ad" and status 1.
     */
    public static void sendToJsType(String type, int status) {
        LogUtil.log("开始回掉2");
        JSONObject reply = new JSONObject();
        try {

            reply.put("msg", "{}");
            reply.put("type", type);
            reply.put("status", status);
        } catch (Exception e) {
        }
        String data = reply.toString();
        LogUtil.log(data);
        String funcName = "nativeCallBack";
        final String fn_str = String.format("window[\"cc.native\"].%s(%s)", funcName, data);
        // Handler() binds to the calling thread's Looper, so this overload must be called from a
        // thread that has one.
        Handler handler = new Handler();
        // 延迟执行的时间（以毫秒为单位）
        int delay = 500;
        // After 500 ms on the caller's Looper, the script is passed on to the GL thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                javaAndJS.activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(fn_str);
                    }
                });
            }
        }, delay);

    }
}
