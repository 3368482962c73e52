/*
 * Paints a loading placeholder of grey cards in two staggered columns, with colours chosen for day
 * or night mode at construction. onSizeChanged builds a gradient band one third of the view wide.
 * startShimmer runs an endless animator that slides the band across by updating shineOffset and
 * redrawing. onDraw paints every block either plain or through the shifted gradient. stopShimmer,
 * also run on detach, ends the animation and returns to plain blocks.
 */
package cn.calsavia.android.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

/**
 * Loading placeholder of a two-column note feed: grey cards with title lines, swept by a
 * light band while shimmering.
 */
public class SkeletonShimmerView extends View {

    private final Paint blockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shineMatrix = new Matrix();
    private final RectF rect = new RectF();
    private final float dp;
    private ValueAnimator animator;
    private final int shineColor;
    /**
     * Offset measured in view widths; -1 places the band entirely left of the view.
     */
    private float shineOffset = -1f;

    public SkeletonShimmerView(Context context) {
        this(context, null);
    }

    public SkeletonShimmerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        blockPaint.setColor(night ? 0xFF2A2A2A : 0xFFEDEDED);
        shineColor = night ? 0xFF3C3C3C : 0xFFF9F9F9;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int base = blockPaint.getColor();
        // CLAMP repeats the base colour outside the band, so blocks away from the band look the
        // same as with the plain paint.
        shinePaint.setShader(new LinearGradient(0, 0, w / 3f, 0,
                new int[]{base, shineColor, base}, null, Shader.TileMode.CLAMP));
    }

    public void startShimmer() {
        // Repeated calls while running return early, so only one animator ever drives the view.
        if (animator != null) {
            return;
        }
        // With a width of 900 the band is 300 wide: at -1 it spans -900..-600, and at 1 it starts
        // at the right edge. The stretch from 1 to 2, a third of each 1200 ms cycle, shows no band
        // and acts as a pause between sweeps.
        animator = ValueAnimator.ofFloat(-1f, 2f);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            shineOffset = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopShimmer() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Resetting and redrawing makes the next onDraw use the plain paint, since the animator is
        // now null.
        shineOffset = -1f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the infinite animator so it does not keep invalidating a view that is off screen.
        stopShimmer();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = blockPaint;
        // The shader exists only after the first onSizeChanged; until then the plain paint is used
        // even while shimmering.
        if (animator != null && shinePaint.getShader() != null) {
            shineMatrix.setTranslate(shineOffset * getWidth(), 0);
            shinePaint.getShader().setLocalMatrix(shineMatrix);
            paint = shinePaint;
        }
        float gap = 12 * dp;
        float radius = 8 * dp;
        // Three gaps: left edge, between the columns and right edge; for example a width of 1080
        // at density 3 gives a 36 px gap and columns of 486 px.
        float column = (getWidth() - gap * 3) / 2f;
        for (int col = 0; col < 2; col++) {
            float left = gap + col * (column + gap);
            // The right column starts 40 dp lower so the cards of the two columns do not line up.
            float top = gap + (col == 0 ? 0 : 40 * dp);
            int card = 0;
            while (top < getHeight()) {
                // Cards alternate between 1.33 times the column width and square; adding col to
                // the parity makes the two columns start on opposite heights.
                float imageHeight = column * ((card + col) % 2 == 0 ? 1.33f : 1f);
                rect.set(left, top, left + column, top + imageHeight);
                canvas.drawRoundRect(rect, radius, radius, paint);
                float line = top + imageHeight + 8 * dp;
                rect.set(left, line, left + column, line + 12 * dp);
                canvas.drawRoundRect(rect, 4 * dp, 4 * dp, paint);
                rect.set(left, line + 20 * dp, left + column * 0.6f, line + 32 * dp);
                canvas.drawRoundRect(rect, 4 * dp, 4 * dp, paint);
                // The next card starts below the second title line, 32 dp under line, plus two
                // gaps; the loop stops once a card would start at or past the bottom, so the last
                // card may be cut off.
                top = line + 32 * dp + gap * 2;
                card++;
            }
        }
    }
}
