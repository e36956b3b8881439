/*
 * Keeps one clip path and, while the icon type is 1, rebuilds it on each draw before the image is
 * drawn through it; setIconType invalidates so a change shows at once.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn clipped to a circle when its icon type is 1.
 */
public class RoundedImageView extends ImageView {

    /**
     * Reused on every draw so no path is allocated per frame.
     */
    private final Path clip = new Path();
    private int iconType;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (iconType != 1) {
            super.onDraw(canvas);
            return;
        }
        float width = getWidth();
        float height = getHeight();
        clip.reset();
        // The radius is half the shorter side: a 100 by 60 view gets a circle of radius 30 centred
        // at (50, 30).
        clip.addCircle(width / 2, height / 2, Math.min(width, height) / 2, Path.Direction.CW);
        // Restoring to this count afterwards removes the clip, so later drawing on the shared
        // canvas is not cut.
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
