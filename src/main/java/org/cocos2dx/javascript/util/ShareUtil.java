/*
 * Gathers app helpers for installing an APK, reading the package version, and making and saving a
 * share poster. createShareBitmap reads an avatar path and a share URL from PrefsHelper, so that
 * helper must be initialized first. It lays out a 750 x 1334 view with a rounded avatar and a QR
 * code from QrCodeUtil, then renders it through ViewCapture. saveBitmapToFile writes a JPEG under
 * external storage and hands it to saveToAlbum for the media store.
 */
package org.cocos2dx.javascript.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ciyun.kldd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.cocos2dx.javascript.views.RoundImageView;

public class ShareUtil {

    public static Intent createInstallIntent(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        return intent;
    }


    public static String getVersionName(Context context) {
        String name = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            name = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        // Null when the package lookup fails.
        return name;
    }

    public static int getVersionCode(Context context) {
        // Returned as is when the lookup throws.
        int code = 514;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            code = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    public static Bitmap createShareBitmap(Context context, String userId) {

        // The divisor is the screen width scaled by 263/375 and truncated: at 1080 px it is 757,
        // giving scale 750/757 ≈ 0.991, so bw = 208 and hbw = 89; at 720 px it is 504 and scale is
        // clamped to 1.
        float scale = (float)750 / (int)(context.getResources().getDisplayMetrics().widthPixels * 263.0F / 375.0F);
        if (scale > 1){
            scale = 1;
        }
        int bw = (int)(210 * scale);
        int hbw = (int)(90 * scale);
        // 整体布局
        RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundResource(R.mipmap.share_hbbg);
        // The capture below measures the layout at exactly 750 x 1334, matching these params.
        layout.setLayoutParams(new LinearLayout.LayoutParams(750, 1334));
        // 用户头像
        RoundImageView headIv = new RoundImageView(context);
        headIv.setType(1);
        headIv.setBorderRadius(5);

        File headfile = new File(PrefsHelper.getInstance().getString("user_headlocal"));
        // If the stored path names no existing file, the avatar view is still added, without an
        // image.
        if (headfile.exists()){
            headIv.setImageURI(Uri.fromFile(headfile));
        }
        layout.addView(headIv);
        RelativeLayout.LayoutParams headparams = new RelativeLayout.LayoutParams(hbw, hbw);
        headparams.leftMargin =(int)(136*scale);
        headparams.topMargin =(int)(92*scale);
        headIv.setLayoutParams(headparams);

        ImageView qrIv = new ImageView(context);

        RelativeLayout.LayoutParams qrparams = new RelativeLayout.LayoutParams(bw, bw);
        qrparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        qrparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        qrparams.bottomMargin =(int)(84*scale);
        qrIv.setLayoutParams(qrparams);
        layout.addView(qrIv);
        String url = PrefsHelper.getInstance().getString("version_shareurl");
        if (!TextUtils.isEmpty(url)){
            // A stored URL such as "...?t=123456&inviteId=" becomes "...?t=42&inviteId=" plus
            // userId; one not ending in "Id=" gets "&userId=" and the id appended instead.
            String temp = url.replace("t=123456","t="+randomSuffix(6));
            if(!temp.endsWith("Id=")){
                url = temp + "&userId=" +userId ;
            }
            else
            {
                url = temp + userId ;
            }
        }
        Bitmap qrbm = null;
        try {
            // An empty URL makes createQrCodeBitmap return null, so the method returns null
            // without capturing; the 800 px bitmap is scaled into the bw-sized view.
            qrbm = QrCodeUtil.createQrCodeBitmap(url,800, 800);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (qrbm != null) {
            qrIv.setImageBitmap(qrbm);
        } else {
            return null;
        }
        return ViewCapture.captureViewToBitmap(layout, 750, 1334);
    }
    public static String randomSuffix(int length) {
        // The length argument is not used; the result is nextInt(100) + 1, a number from 1 to 100.
        int nextInt = new Random().nextInt(100);
        return String.valueOf(nextInt+1);

    }
    public static File saveBitmapToFile(Context context, String imgName, String parent, Bitmap bitmap, int quality) {

        if (bitmap == null) {
            return null;
        }

        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        File fileDir = new File(rootDir + parent + "/");
        if (!fileDir.exists()) {
            // mkdir makes only the last directory, so the ancestors of the parent path must
            // already exist.
            LogUtil.log(String.valueOf(fileDir.mkdir()));
        }
        File fileFull = new File(rootDir + parent + "/", imgName);

        if (fileFull.exists()) {
            // Any earlier file of the same name is replaced.
            fileFull.delete();
        }

        try {
            fileFull.createNewFile();

            try (FileOutputStream fos = new FileOutputStream(fileFull, false)) {
                // quality is the JPEG quality given to compress, from 0 to 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
            }
            LogUtil.log("保存图片" + imgName + "成功");
            // The album copy is added only after the file write succeeds.
            saveToAlbum(context, bitmap, imgName, fileFull);
            return fileFull;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.log("保存图片" + imgName + "失败：" + e.getMessage());
            return null;
        }

    }

    public static void saveToAlbum(Context context, Bitmap bitmap, String fileName, File file) {
        try {
            if (bitmap == null) {
                // A null bitmap is decoded from the file, so either argument can supply the image.
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
            if (isEmpty(fileName)) {
                fileName = file.getName();
            }
            String result = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, fileName, "description" + fileName);
            LogUtil.log("save bitmap to album :" + result);
            // The scan broadcast lets the media scanner index the saved file; any failure in this
            // method is swallowed.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (Exception ex) {
            // ignored
        }
    }

    public static boolean isEmpty(String str) {
        // Also true for the text "null" in any case, e.g. "NULL".
        return str == null || "".equals(str) || "null".equals(str.toLowerCase());
    }

}
