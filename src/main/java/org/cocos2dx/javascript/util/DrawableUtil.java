package org.cocos2dx.javascript.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

public class DrawableUtil {

    /**
     * @param context     context
     * @param radius      dp
     * @param fillColor   fill color
     * @param strokeWidth dp
     * @param strokeColor stroke color
     */
    public static GradientDrawable createRoundedDrawable(Context context, float radius,
                                                         int fillColor, float strokeWidth, int strokeColor) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        // Radius and stroke width are given in dp and scaled by this context's density. The stroke
        // is truncated, e.g. 0.5dp at density 3 gives 1px.
        drawable.setCornerRadius(radius * density);
        drawable.setStroke((int) (strokeWidth * density), strokeColor);
        return drawable;
    }

}
