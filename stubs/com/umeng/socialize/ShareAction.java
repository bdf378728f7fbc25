// Stand-in for the share SDK's share sheet: no share service here. share() logs the platform and
// file under TAG, then reports onResult for an image file that exists, onError otherwise.
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.FileNotFoundException;

public class ShareAction {
    public static final String TAG = "ShareAction";
    private SHARE_MEDIA platform;
    private UMImage image;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        Log.i(TAG, platform + " " + image.file);
        // This never calls onCancel, whereas the SDK reports it when the user backs out of the
        // share.
        listener.onStart(platform);
        if (image.file != null && image.file.exists()) {
            listener.onResult(platform);
        } else {
            listener.onError(platform, new FileNotFoundException(String.valueOf(image.file)));
        }
    }
}
