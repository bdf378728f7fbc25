/*
 * Presents a bottom sheet for sharing a poster image to WeChat, WeChat Moments, QQ and QZone, or
 * for saving it. When views are set up, a background thread asks ShareUtil for a poster bitmap for
 * the user. If it gets one, it saves it to a file and shows it. Otherwise a poster layout is
 * filled on the UI thread with the user's head image and a QR code of the share URL, captured at
 * 750x1334 and saved. The saved file is kept in savedFile, and each share button checks it before
 * acting.
 */
package org.cocos2dx.javascript.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ciyun.kldd.R;
import com.google.zxing.WriterException;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;

import org.cocos2dx.javascript.share.ShareCallback;
import org.cocos2dx.javascript.share.ShareManager;
import org.cocos2dx.javascript.util.PrefsHelper;
import org.cocos2dx.javascript.util.QrCodeUtil;
import org.cocos2dx.javascript.util.ShareUtil;
import org.cocos2dx.javascript.util.ViewCapture;

public class ShareDialog extends BaseDialog implements View.OnClickListener {
    View haibaoLayout;//海报布局
    ImageView haibaoImage;//海报图片

    private String userId;

    /**
     * Fraction of the screen width used for the downloaded poster; buildPoster sets it to 1 for
     * the locally drawn layout.
     */
    float scale;

    public ShareDialog(Context context, String userId) {
        super(context);
        setCancelable(true);
        this.userId = userId;
        setContentLayout(R.layout.dialog_share);
    }

    @Override
    protected void initViews(View view) {
        scale=0.70133334f;
        // For example, on a 1080-pixel-wide screen, 1080 * 0.70133334 = 757.44, so the poster is
        // 757 pixels wide.
        final int dialogWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * scale);
        findViewById(R.id.ll_sharewx).setOnClickListener(this);
        findViewById(R.id.ll_sharecircle).setOnClickListener(this);
        findViewById(R.id.ll_shareqq).setOnClickListener(this);
        findViewById(R.id.ll_shareqzone).setOnClickListener(this);
        findViewById(R.id.ll_sharesave).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.rl_haobao_container).setOnClickListener(this);
        haibaoImage = findViewById(R.id.img_haibao);
        haibaoLayout = findViewById(R.id.rl_haobao);
        // Bitmap creation and file writing run off the UI thread; view changes are posted back
        // through runOnUiThread, which needs context to be an Activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ShareUtil.createShareBitmap(context,userId);
                if (bitmap != null) {
                    // savedFile is assigned on this worker thread, so a share click made before
                    // this point finds it null and does nothing.
                    savedFile = ShareUtil.saveBitmapToFile(context, IMAGE_PATH, "xsz_pic", bitmap, 100);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            haibaoImage.setImageBitmap(bitmap);
                            haibaoImage.setVisibility(View.VISIBLE);
                            haibaoLayout.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) haibaoImage.getLayoutParams();
                            layoutParams.width = dialogWidth;
                            // Keeps the 750:1334 poster ratio: a width of 757 gives 757 * 1334 /
                            // 750 = 1346.45, stored as 1346.
                            layoutParams.height = (int) (dialogWidth * 1334f / 750f);
                        }
                    });
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With no downloaded bitmap, the poster is drawn from the local layout
                            // instead; this must run on the UI thread because it changes views.
                            buildPoster();
                        }
                    });
                }
            }
        }).start();
    }

    // 本地布局绘制海报并保存
    private void buildPoster() {
        haibaoImage.setVisibility(View.GONE);
        haibaoLayout.setVisibility(View.VISIBLE);
        // screenWidth was set in applyWindowLayout before initViews ran, so it holds the display
        // width here.
        int hbWidth = screenWidth;
        int hbHeight = (int) (screenWidth * 1334f / 750f);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) haibaoLayout.getLayoutParams();
        layoutParams.width = hbWidth;
        layoutParams.height = hbHeight;

        // With scale 1 the sizes and margins below are the raw pixel values written; for example,
        // the QR view is 190 pixels square.
        scale = 1f;

        int qcodeSize = (int) (scale * 190f);
        int headSize = (int) (scale * 90f);

        ImageView imgHead = findViewById(R.id.img_head);
        File file = new File(PrefsHelper.getInstance().getString("user_headlocal"));
        // The head image is loaded only when the cached local file exists; otherwise the layout's
        // own image stays.
        if (file.exists()) {
            imgHead.setImageURI(Uri.fromFile(file));
        }
        RelativeLayout.LayoutParams headParams = (RelativeLayout.LayoutParams) imgHead.getLayoutParams();
        headParams.width = headSize;
        headParams.height = headSize;
        headParams.leftMargin = (int) (scale * 136f);
        headParams.topMargin = (int) (scale * 92f);

        ImageView imgCode = findViewById(R.id.img_code);
        RelativeLayout.LayoutParams codeParams = (RelativeLayout.LayoutParams) imgCode.getLayoutParams();
        codeParams.width = qcodeSize;
        codeParams.height = qcodeSize;
        codeParams.bottomMargin = (int) (scale * 84f);
        String url = PrefsHelper.getInstance().getString("version_shareurl");
        // "t=123456" takes a random number from 1 to 100 instead. userId is appended directly
        // when the URL ends in "Id=", otherwise added as an &userId parameter. An empty URL is
        // passed on unchanged.
        if (!TextUtils.isEmpty(url)) {
            String s = url.replace("t=123456", "t=" + ShareUtil.randomSuffix(6));
            // For example, a URL ending in "inviteId=" with user 42 ends in "inviteId=42", while
            // one ending in "x=1" becomes "...x=1&userId=42".
            if (s.endsWith("Id=")) {
                s += userId;
            } else {
                s += "&userId=" + userId;
            }
            url = s;
        }
        //得到二维码图
        Bitmap qrBit = null;
        try {
            // A failed encoding is only logged, leaving the QR view's existing image in place.
            qrBit = QrCodeUtil.createQrCodeBitmap(url, 400, 400);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        if (qrBit != null) {
            imgCode.setImageBitmap(qrBit);
        }
        // The layout is captured at a fixed 750x1334 pixels, independent of its on-screen size.
        Bitmap bitmap = ViewCapture.captureViewToBitmap(haibaoLayout, 750, 1334);
        if (bitmap != null) {
            //保存海报图片
            savedFile=ShareUtil.saveBitmapToFile(context, IMAGE_PATH, "xsz_pic", bitmap, 100);
        }
    }

    @Override
    protected void adjustWindow(Window window) {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Replaces the base 25dp side padding: the window fills the whole screen and is anchored
        // to the bottom.
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = getContext().getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = getContext().getResources().getDisplayMetrics().heightPixels;
        window.setAttributes(layoutParams);
    }

    private static String IMAGE_PATH = "myQRCode6.jpg";
    File savedFile;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_sharecircle:
                // Both WeChat targets share the saved file directly with no callback; the check
                // ignores the click until a poster file exists on disk.
                if (savedFile != null && savedFile.exists()) {
                    ShareManager.getInstance().shareToWeChat(SHARE_MEDIA.WEIXIN_CIRCLE, savedFile);
                }
                break;
            case R.id.ll_sharewx:
                if (savedFile != null && savedFile.exists()) {
                    ShareManager.getInstance().shareToWeChat(SHARE_MEDIA.WEIXIN, savedFile);
                }
                break;
            case R.id.ll_shareqq:
                if (savedFile != null && savedFile.exists()) {
                    // QQ and QZone take a callback whose methods are empty, so the outcome of a
                    // share is not reported.
                    ShareManager.getInstance().shareImage(SHARE_MEDIA.QQ, savedFile, new ShareCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
                break;
            case R.id.ll_shareqzone:
                if (savedFile != null && savedFile.exists()) {
                    ShareManager.getInstance().shareImage(SHARE_MEDIA.QZONE, savedFile, new ShareCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
                break;
            case R.id.ll_sharesave:
                // This button only shows a toast, since the poster was written when savedFile was
                // set; it checks for null, not that the file still exists.
                if (savedFile != null) {
                    Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_cancel:
            // Tapping the cancel text or the area around the poster closes the dialog.
            case R.id.rl_haobao_container:
                dismiss();
                break;
        }
    }

}
