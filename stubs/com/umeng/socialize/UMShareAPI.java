// Stand-in for the share SDK's sign-in: no sign-in service here. Sign-in refuses through onError
// unless a test's own call has set the signed-in profile; then it completes and hands that profile back.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class UMShareAPI {
    private static final UMShareAPI instance = new UMShareAPI();
    private static Map<String, String> profile;

    public static UMShareAPI get(Context context) {
        return instance;
    }

    /** For tests: the profile a sign-in hands back, or null to refuse sign-in. */
    public static void setSignedInProfile(Map<String, String> signedIn) {
        profile = signedIn;
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, 0, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, 2, listener);
    }

    private void answer(SHARE_MEDIA platform, int action, UMAuthListener listener) {
        // Unlike the SDK, which signs in through the platform's app, this answers before returning
        // and hands both calls the same profile map.
        listener.onStart(platform);
        if (profile == null) {
            listener.onError(platform, action, new IllegalStateException("not signed in"));
        } else {
            listener.onComplete(platform, action, profile);
        }
    }
}
