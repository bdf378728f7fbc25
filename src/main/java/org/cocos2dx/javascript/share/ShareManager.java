/*
 * Wraps the Umeng social SDK behind one process-wide instance. init must be called with an
 * Activity first, because every call uses that activity and shareApi. Login has two steps: OAuth
 * for WEIXIN, whose completion requests platform user info; that info is reduced to a JSON object
 * for the UserInfoCallback, and its avatar is downloaded and saved locally. shareImage goes
 * through ShareAction and reports to the ShareCallback, while shareToWeChat sends the image
 * straight to a fixed external activity. Callbacks are kept in fields, so each new call replaces
 * the previous one.
 */
package org.cocos2dx.javascript.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.cocos2dx.javascript.util.LogUtil;
import org.cocos2dx.javascript.util.PrefsHelper;
import org.cocos2dx.javascript.util.ShareUtil;
import org.json.JSONObject;

public class ShareManager {

    private Activity activity;
    private UMShareAPI shareApi = null;
    private ShareCallback shareCallback;
    private UserInfoCallback userInfoCallback;
    /**
     * Created eagerly; with the private constructor, getInstance always returns this one object.
     */
    private static final ShareManager instance = new ShareManager();

    private ShareManager() {
    }

    public static ShareManager getInstance() {
        return instance;
    }

    //初始化友盟share，调用友盟客户端
    public void init(Activity activity) {
        this.activity = activity;
        shareApi = UMShareAPI.get(activity);
    }

    //友盟登录
    public void login(UserInfoCallback callback) {
        // Only the latest callback is kept, so a second login made before the first one finishes
        // sends both results to it.
        this.userInfoCallback = callback;
        shareApi.doOauthVerify(activity, SHARE_MEDIA.WEIXIN, loginListener);
    }

    //友盟登录
    private UMAuthListener loginListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            if (share_media != null) {
                shareApi.getPlatformInfo(activity, share_media, userInfoListener);
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            // Errors and cancels are only logged; UserInfoCallback has no failure method, so the
            // caller hears nothing.
            System.out.println("umAuthListener onError:" + throwable.getLocalizedMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            System.out.println("umAuthListener onCancel");
        }
    };

    //登录回调
    private UMAuthListener userInfoListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            System.out.println("getUserInfo onStart");
        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            System.out.println("getUserInfo onComplete");
            if (map != null) {
                if (share_media != null) {
                    // Only WEIXIN and QQ results are handled; other platforms produce no callback
                    // and no avatar save.
                    if (share_media == SHARE_MEDIA.WEIXIN || share_media.equals(SHARE_MEDIA.QQ)) {
                        // unionid falls back to openid, so a result with openid "o1" and no
                        // unionid sends "o1" in both fields.
                        String unionid = map.get("unionid");
                        if (TextUtils.isEmpty(unionid)) {
                            unionid = map.get("openid");
                        }
                        String openid = map.get("openid");
                        String nickname = map.get("screen_name");
                        String headpic = map.get("profile_image_url");
                        String sex = map.get("gender");
                        // 男 maps to "0"; 女, null and every other value map to "1".
                        if ("男".equals(sex)) {
                            sex = "0";
                        } else if ("女".equals(sex)) {
                            sex = "1";
                        } else {
                            sex = "1";
                        }
                        // When both unionid and openid are empty, nothing is reported and no
                        // avatar is saved.
                        if (!TextUtils.isEmpty(unionid)) {
                            String json_str = "";
                            // Builds a string from every map entry, used only for the log line;
                            // the last trailing comma is cut, giving {"a":"1","b":"2"}.
                            for (String key : map.keySet()) {
                                json_str += "\"" + key + "\":\"" + map.get(key) + "\",";
                            }
                            json_str = json_str.substring(0, json_str.length() - 1);
                            json_str = "{" + json_str + "}";
                            LogUtil.log("getUserInfo json:" + json_str);
                            //回调用户信息
                            try {
                                // The callback gets only openid, sex, nickname, headPic and
                                // unionid. A JSON error, or any exception thrown by the callback,
                                // is swallowed.
                                JSONObject data = new JSONObject();
                                data.put("openid", openid);
                                data.put("sex", sex);
                                data.put("nickname", nickname);
                                data.put("headPic", headpic);
                                data.put("unionid", unionid);
                                if (userInfoCallback != null) {
                                    userInfoCallback.success(data);
                                }
                            } catch (Exception ignored) {
                            }
                            //保存本地头像
                            saveHeadImage(headpic);
                        }
                    }
                }
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            System.out.println("getUserInfo onError:" + throwable.getLocalizedMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            System.out.println("getUserInfo onCancel:");
        }
    };

    //保存头像
    private void saveHeadImage(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.log("开始保存头像");
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    // The stream is closed before the save is posted; the connection is released
                    // in finally.
                    input.close();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            File file = ShareUtil.saveBitmapToFile(activity, "myhead.jpg", "kldd", bitmap, 100);
                            if (file != null && file.exists()) {
                                PrefsHelper.getInstance().putString("user_headlocal", file.getAbsolutePath());
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.log("" + ex.getLocalizedMessage());
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }

    //友盟分享
    public void shareImage(SHARE_MEDIA platform, File file, ShareCallback callback) {
        this.shareCallback = callback;
        final UMImage image = new UMImage(activity, file);
        if (activity != null) {
            new ShareAction(activity).setPlatform(platform).withMedia(image).setCallback(shareListener).share();
        }
    }

    //友盟分享回调
    protected UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA shareMedia) {
        }

        @Override
        public void onResult(SHARE_MEDIA shareMedia) {
            System.out.println("umShareListener 分享成功");
            if (shareCallback != null) {
                shareCallback.onSuccess();
            }
        }

        @Override
        public void onError(SHARE_MEDIA shareMedia, Throwable throwable) {
            System.out.println("umShareListener 分享失败" + throwable.getLocalizedMessage());
            if (shareCallback != null) {
                shareCallback.onFailure();
            }
        }

        // Cancel calls neither ShareCallback method, so the caller sees no result.
        @Override
        public void onCancel(SHARE_MEDIA shareMedia) {
        }
    };

    /**
     * Sends the image with ACTION_SEND to a named activity in another app: one target for WEIXIN
     * and another for WEIXIN_CIRCLE. Any other platform, a null activity or a missing file does
     * nothing. Failures, such as the target app being absent, are only logged.
     */
    public void shareToWeChat(SHARE_MEDIA platform, File file) {
        if (activity != null) {
            if (file != null && file.exists()) {
                if (SHARE_MEDIA.WEIXIN.equals(platform)) {
                    try {
                        Intent intent = new Intent();
                        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                        intent.setComponent(comp);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        Uri u = null;
                        //适配Android 7.0文件权限，通过FileProvider创建一个content类型的Uri
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            u = Uri.fromFile(file);
                        } else {
                            // The authority is the package name plus ".fileProvider", for example
                            // com.example.app.fileProvider. It must match a FileProvider declared
                            // by the app, or getUriForFile throws.
                            u = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
                        }
                        intent.putExtra("Kdescription", "");
                        intent.putExtra(Intent.EXTRA_STREAM, u);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        LogUtil.log(e.getMessage());
                    }
                } else if (SHARE_MEDIA.WEIXIN_CIRCLE.equals(platform)) {
                    // Same steps as the WEIXIN branch; only the target activity differs.
                    try {
                        Intent intent = new Intent();
                        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                        intent.setComponent(comp);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        Uri u = null;
                        //适配Android 7.0文件权限，通过FileProvider创建一个content类型的Uri
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            u = Uri.fromFile(file);
                        } else {
                            u = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
                        }
                        intent.putExtra("Kdescription", "");
                        intent.putExtra(Intent.EXTRA_STREAM, u);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        LogUtil.log(e.getMessage());
                    }
                }
            }
        }
    }

}
