/*
 * Converts between dp and pixels with the system display density, and reports the current screen
 * width and height in pixels from the default display's metrics. The metrics are read fresh on
 * each call, so the values follow rotation.
 */
package org.cocos2dx.javascript.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.text.DecimalFormat;

public class DisplayUtil {

    private static DecimalFormat twoDecimalFormat = new DecimalFormat("#0.00");
    private static DecimalFormat oneDecimalFormat = new DecimalFormat("#0.0");

    /**
     * Taken from the system rather than from a Context, so conversions need no Context and use the
     * system resources' display density.
     */
    private static Resources resources = Resources.getSystem();

    /**
     * dp to px
     *
     * @param dpValue dp
     * @return px
     */
    public static int dpToPx(float dpValue) {
        final float scale = resources.getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for non-negative input: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * px to dp.
     *
     * @param pxValue px
     * @return dp
     */
    public static int pxToDp(final float pxValue) {
        final float scale = resources.getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 适用于横竖屏切换(获取屏幕宽度)
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * 适用于横竖屏切换(获取屏幕高度)
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

}
