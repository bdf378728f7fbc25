/*
 * ImageView that clips its drawing to a rounded rectangle or a circle, and is redrawn whenever the
 * type or radius changes.
 */
package org.cocos2dx.javascript.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

import org.cocos2dx.javascript.util.DisplayUtil;

/**
 * ImageView clipped to a rounded rectangle (type 1, corner radius in dp) or to a circle (any other
 * type).
 */
public class RoundImageView extends ImageView {
    private int type;
    private int borderRadius;
    private final Path clip = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    public void setBorderRadius(int borderRadius) {
        this.borderRadius = borderRadius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The one Path is reused, so it is reset on each draw before the shape for the current
        // size is added.
        clip.reset();
        if (type == 1) {
            float radius = DisplayUtil.dpToPx(borderRadius);
            clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        } else {
            // Example: a 200×100 view gets a circle of radius 50 centered at (100, 50).
            clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        }
        // The clip is set before super draws, so the image is cut to the shape.
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
