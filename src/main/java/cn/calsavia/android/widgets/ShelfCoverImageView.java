/*
 * Draws the image clipped to a rounded rectangle. The constructor reads the radius and the
 * top-only flag once from XML attributes. onSizeChanged rebuilds the clip path whenever the view's
 * size is known or changes, and onDraw clips the canvas to that path before the normal image
 * drawing.
 */
package cn.calsavia.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import cn.calsavia.android.R;

/**
 * Book cover with rounded corners: radius shelfCoverRadius, on the top corners only when
 * shelfCoverTopCornersOnly is set.
 */
public class ShelfCoverImageView extends AppCompatImageView {

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private float radius;
    private boolean topCornersOnly;

    public ShelfCoverImageView(Context context) {
        this(context, null);
    }

    public ShelfCoverImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShelfCoverImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing defStyleAttr lets a theme style supply the two values; the TypedArray must be
        // recycled once they are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShelfCoverImageView, defStyleAttr, 0);
        radius = a.getDimension(R.styleable.ShelfCoverImageView_shelfCoverRadius, 0f);
        topCornersOnly = a.getBoolean(R.styleable.ShelfCoverImageView_shelfCoverTopCornersOnly, false);
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        // With the top-only flag set, the bottom corners get radius 0, so the bottom edge stays
        // square.
        float bottom = topCornersOnly ? 0f : radius;
        clipPath.reset();
        // The array holds x and y radii for the top-left, top-right, bottom-right and bottom-left
        // corners in that order; a radius of 8 with top-only set gives {8,8,8,8,0,0,0,0}.
        clipPath.addRoundRect(bounds, new float[]{radius, radius, radius, radius, bottom, bottom, bottom, bottom}, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A zero or negative radius skips clipping and draws the image as a plain rectangle.
        if (radius <= 0f) {
            super.onDraw(canvas);
            return;
        }
        // The save and restore keep the clip limited to this view's drawing, so the canvas comes
        // back unclipped for whatever draws after it.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
