package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn clipped to a circle (icon type 1) or to a rectangle with rounded corners
 * (any other type).
 */
public class RoundedImageView extends ImageView {

    private static final float CORNER_RADIUS_DP = 8;

    private final Path clip = new Path();
    private int iconType;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        clip.reset();
        if (iconType == 1) {
            clip.addCircle(width / 2, height / 2, Math.min(width, height) / 2, Path.Direction.CW);
        } else {
            float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
            clip.addRoundRect(0, 0, width, height, radius, radius, Path.Direction.CW);
        }
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
