/*
 * Renders a view offscreen into a bitmap of a given size through the drawing cache.
 */
package org.cocos2dx.javascript.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;

public class ViewCapture {
    @SuppressLint("ResourceAsColor")
    public static Bitmap captureViewToBitmap(View view, int w, int h) {
        view.setDrawingCacheEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(w,
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap cacheBitmap = view.getDrawingCache();

        if (cacheBitmap != null) {
            // The copy is taken before destroyDrawingCache, which releases the cache bitmap; null
            // is returned when no cache could be built.
            Bitmap bmp = Bitmap.createBitmap(cacheBitmap, 0, 0, w, h);
            view.destroyDrawingCache();
            return bmp;
        }
        return null;
    }
}
