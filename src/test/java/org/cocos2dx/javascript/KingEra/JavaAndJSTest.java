/*
 * Exercises the bridge's JS call types through JavaAndJS.callByJsType on a started app: start-up
 * wiring, sign-in login, the share poster and its buttons, analytics events, video and banner ads,
 * and sendToJs. Replies are read back from the bridge's log with replied() and replies(), and
 * views through the dialog or the activity. Each test starts the app first, since that sets up
 * PrefsHelper and the bridge; preferences and ad-failure flags are changed only after that, where
 * a test needs them.
 */
package org.cocos2dx.javascript.KingEra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.ciyun.kldd.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.cocos2dx.javascript.util.PrefsHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class JavaAndJSTest extends AppTestBase {

    /**
     * A signed-in profile whose picture URL points at the local server, so login can download the
     * picture.
     */
    private Map<String, String> profile(String unionid, String gender) {
        Map<String, String> profile = new HashMap<>();
        profile.put("unionid", unionid);
        profile.put("openid", "o1");
        profile.put("screen_name", "小明");
        profile.put("profile_image_url", url("/head.png"));
        profile.put("gender", gender);
        return profile;
    }

    /** The README's start: AppActivity as the launcher starts it. */
    @Test
    public void appStartSetsUpTheBridgeWithTheActivityAndItsBannerViews() {
        AppActivity app = startApp();
        assertSame(app, JavaAndJS.getInstance().activity);
        assertSame(app.findViewById(R.id.bannerContainer), JavaAndJS.getInstance().bannerContainer);
        assertSame(app.findViewById(R.id.rl_video), JavaAndJS.rl_video);
        assertSame(app.findViewById(R.id.bannerContainerVideo), JavaAndJS.mBannerContainerVideo);
        // The video banner area starts hidden.
        assertEquals(View.GONE, JavaAndJS.rl_video.getVisibility());
        // The receiver AppActivity registers must cover all three download actions.
        assertTrue(shadowOf(app.getApplication()).getRegisteredReceivers().stream().anyMatch(receiver ->
                receiver.intentFilter.hasAction("show_dialog") && receiver.intentFilter.hasAction("update_dialog")
                        && receiver.intentFilter.hasAction("cancel_dialog")));
    }

    @Test
    public void wxLoginRepliesWithTheProfileAndSavesTheHeadPicture() throws Exception {
        // A real PNG, so the saved head picture has content.
        served.put("/head.png", Files.readAllBytes(Paths.get("src/main/res/mipmap/share_hbbg.png")));
        UMShareAPI.setSignedInProfile(profile("u1", "男"));
        startApp();
        JavaAndJS.callByJsType("wx_login", "{}");
        // Waits for both the reply and the stored picture path, since the test checks both.
        waitFor(() -> replied("wx_login", 1) && !PrefsHelper.getInstance().getString("user_headlocal").isEmpty());
        JSONObject msg = replies().get(0).getJSONObject("msg");
        assertEquals("o1", msg.getString("openid"));
        // Gender 男 is sent as "0".
        assertEquals("0", msg.getString("sex"));
        assertEquals("小明", msg.getString("nickname"));
        assertEquals(url("/head.png"), msg.getString("headPic"));
        assertEquals("u1", msg.getString("unionid"));
        File head = new File(PrefsHelper.getInstance().getString("user_headlocal"));
        // The picture is saved as kldd/myhead.jpg in external storage, and its path is kept under
        // user_headlocal.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "kldd/myhead.jpg"), head);
        assertTrue(head.length() > 0);
    }

    @Test
    public void wxLoginFallsBackToOpenidAndReadsOtherGendersAsOne() throws Exception {
        UMShareAPI.setSignedInProfile(profile("", "未知"));
        startApp();
        JavaAndJS.callByJsType("wx_login", "{}");
        waitFor(() -> replied("wx_login", 1));
        JSONObject msg = replies().get(0).getJSONObject("msg");
        assertEquals("o1", msg.getString("unionid"));
        // 未知 is not 男, so sex is "1".
        assertEquals("1", msg.getString("sex"));
    }

    @Test
    public void wxLoginSendsNothingWhenSignInFails() throws Exception {
        startApp();
        JavaAndJS.callByJsType("wx_login", "{}");
        // No profile is set here, so sign-in fails; 2 s of looper time pass before the check that
        // no reply came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(replies().isEmpty());
    }

    @Test
    public void wxFriendShareShowsThePosterAndSharesIt() throws Exception {
        AppActivity app = startApp();
        // Put after startApp, since PrefsHelper is set up in onCreate.
        PrefsHelper.getInstance().putString("version_shareurl", "https://share.example/s?t=123456&inviteId=");
        JavaAndJS.callByJsType("wx_friend_share", "{\"userId\":\"u7\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The poster file that the share dialog writes.
        File poster = new File(Environment.getExternalStorageDirectory(), "xsz_pic/myQRCode6.jpg");
        // The picture is shown only once the poster is drawn.
        waitFor(() -> dialog.findViewById(R.id.img_haibao).getVisibility() == View.VISIBLE);
        assertTrue(poster.length() > 0);

        dialog.findViewById(R.id.ll_sharewx).performClick();
        Intent wx = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, wx.getAction());
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", wx.getComponent().getClassName());
        Uri uri = wx.getParcelableExtra(Intent.EXTRA_STREAM);
        // The poster is shared through the app's FileProvider, whose external root maps to
        // external storage, so xsz_pic/myQRCode6.jpg appears in the URI.
        assertEquals("content://com.ciyun.kldd.fileProvider/external/xsz_pic/myQRCode6.jpg", uri.toString());
        dialog.findViewById(R.id.ll_sharecircle).performClick();
        // The second button sends to the timeline share class instead.
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        dialog.findViewById(R.id.ll_shareqq).performClick();
        // This button goes through ShareAction, which logs a label and the file path.
        assertEquals("QQ " + poster, ShadowLog.getLogsForTag(ShareAction.TAG).get(0).msg);
        dialog.findViewById(R.id.ll_sharesave).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void thePosterStillClosesWhileTheGameIsFinishing() {
        AppActivity app = startApp();
        JavaAndJS.callByJsType("wx_friend_share", "{\"userId\":\"u7\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The activity is finishing but not yet destroyed when cancel is clicked.
        app.finish();
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutAShareUrlThePosterIsDrawnInPlaceAndSaved() throws Exception {
        startApp();
        // With bad JSON and no stored share URL, the file is still written, while rl_haobao stays
        // on screen in place of the picture.
        JavaAndJS.callByJsType("wx_friend_share", "not json");
        Dialog dialog = ShadowDialog.getLatestDialog();
        File poster = new File(Environment.getExternalStorageDirectory(), "xsz_pic/myQRCode6.jpg");
        waitFor(() -> poster.length() > 0);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rl_haobao).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.img_haibao).getVisibility());
    }

    @Test
    public void umoneventSendsTheEventIdAndNothingWithoutOne() {
        startApp();
        // An empty object has no eventId, so it logs nothing; only the second call reaches
        // MobclickAgent.
        JavaAndJS.callByJsType("umonevent", "{}");
        JavaAndJS.callByJsType("umonevent", "{\"eventId\":\"level_up\"}");
        assertEquals(1, ShadowLog.getLogsForTag(MobclickAgent.TAG).size());
        assertEquals("level_up", ShadowLog.getLogsForTag(MobclickAgent.TAG).get(0).msg);
    }

    @Test
    public void videoAdRepliesOneWhenTheAdCloses() throws Exception {
        startApp();
        JavaAndJS.callByJsType("video_ad", "{}");
        waitFor(() -> replied("video_ad", 1));
    }

    @Test
    public void videoAdRepliesZeroWhenNoAdLoads() throws Exception {
        startApp();
        // Ad loads fail from here on, after start-up.
        TTAdNative.setFailLoads(true);
        JavaAndJS.callByJsType("video_ad", "{}");
        waitFor(() -> replied("video_ad", 0));
    }

    @Test
    public void bannerAdHidesThenShowsThePreloadedVideoBanner() throws Exception {
        AppActivity app = startApp();
        View video = app.findViewById(R.id.rl_video);
        ViewGroup videoContainer = app.findViewById(R.id.bannerContainerVideo);
        JavaAndJS.callByJsType("banner_ad", "{\"show\":\"false\"}");
        // After show false the video banner is hidden, but its preloaded ad view stays in the
        // container.
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(1, videoContainer.getChildCount());
        // newBanner true picks the video banner, which is shown again and replied with status 1.
        JavaAndJS.callByJsType("banner_ad", "{\"show\":\"true\",\"newBanner\":\"true\"}");
        assertEquals(View.VISIBLE, video.getVisibility());
        waitFor(() -> replied("banner_ad", 1));
    }

    /** The engine calls from its GL thread, which has no Looper; here that is the first ad call. */
    @Test
    public void bannerAdFromTheGlThreadShowsTheVideoBanner() throws Exception {
        startApp();
        // Holds the GL thread's exception, which would otherwise not fail the test.
        Throwable[] thrown = new Throwable[1];
        Thread gl = new Thread(() -> {
            JavaAndJS.callByJsType("banner_ad", "{\"show\":\"false\"}");
            JavaAndJS.callByJsType("banner_ad", "{\"show\":\"true\",\"newBanner\":\"true\"}");
        });
        gl.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        gl.start();
        // Joined before checking, so both calls have finished.
        gl.join();
        assertNull(thrown[0]);
        waitFor(() -> replied("banner_ad", 1));
    }

    @Test
    public void bannerAdAddsAClassicBanner() throws Exception {
        AppActivity app = startApp();
        JavaAndJS.callByJsType("banner_ad", "{\"show\":\"true\",\"newBanner\":\"false\"}");
        // newBanner false adds one banner view to bannerContainer instead.
        assertEquals(1, ((ViewGroup) app.findViewById(R.id.bannerContainer)).getChildCount());
        waitFor(() -> replied("banner_ad", 1));
    }

    @Test
    public void bannerAdWithoutAdsRepliesZeroAndHidesTheVideoBanner() throws Exception {
        AppActivity app = startApp();
        TTAdNative.setFailLoads(true);
        JavaAndJS.callByJsType("banner_ad", "{\"show\":\"true\",\"newBanner\":\"false\"}");
        waitFor(() -> replied("banner_ad", 0));
        JavaAndJS.callByJsType("banner_ad", "{\"show\":\"false\"}");
        JavaAndJS.callByJsType("banner_ad", "not json");
        // 7 s of looper time lets any delayed work run before checking that the video banner
        // stayed hidden and that no status 1 came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.GONE, app.findViewById(R.id.rl_video).getVisibility());
        assertFalse(replied("banner_ad", 1));
    }

    @Test
    public void sendToJsHandsTheScriptToTheEngineAsGiven() throws Exception {
        startApp();
        JavaAndJS.sendToJs("cc.log('hi')");
        waitFor(() -> !ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).isEmpty());
        // The script is logged unchanged, without a nativeCallBack wrapper.
        assertEquals("cc.log('hi')", ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).get(0).msg);
    }
}
