/*
 * Encodes text as a QR code with ZXing and paints it into a black-and-white bitmap of the
 * requested size.
 */
package org.cocos2dx.javascript.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QrCodeUtil {
    public static Bitmap createQrCodeBitmap(String content,int w,int h) throws WriterException {
        // Null or empty content returns null instead of encoding, which createShareBitmap treats
        // as failure.
        if (content == null || "".equals(content) || content.length() < 1) {
            return null;
        }
        // 配置参数
        Hashtable<EncodeHintType, Object> hashtable = new Hashtable<>();
        hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // MARGIN is the quiet-zone width in modules; 1 keeps the white border thin.
        hashtable.put(EncodeHintType.MARGIN, 1);
        // 生成二维码矩阵信息
        BitMatrix m = new QRCodeWriter().encode(content,
                BarcodeFormat.QR_CODE, w, h,hashtable);
        // 定义数组长度为矩阵高度*矩阵宽度，用于记录矩阵中像素信息
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels are row-major with stride w: for w = 800, point (3, 2) lands at 2 * 800 +
                // 3 = 1603.
                if (m.get(x, y)) {
                    //记录黑块信息
                    pixels[y * w + x] = Color.BLACK;
                }
                else {
                    pixels[y * w + x] = Color.WHITE;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
