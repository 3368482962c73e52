/*
 * Draws a circular progress ring: a full background circle, then an arc in the progress colour
 * that starts at twelve o'clock and runs clockwise in proportion to progress over max, with an
 * optional centred percentage. Colours, widths, style and max come from XML attributes, with
 * fallbacks. setMax and setProgress store clamped values and invalidate, and onDraw works out
 * everything else each time it draws.
 */
package com.xw.musicplayer.floatView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.xw.musicplayer.R;

/**
 * 悬浮球外圈的圆形进度条：底环、按进度从顶部顺时针画出的进度弧，可选中间的百分比文字。
 */
public class FloatRoundSeekBar extends View {
    /**
     * These match the integer values of the float_style attribute: STROKE draws an open arc, FILL
     * a filled pie wedge.
     */
    private static final int STROKE = 0;
    private static final int FILL = 1;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mRoundColor;
    private int mRoundProgressColor;
    private float mRoundWidth;
    private int mTextColor;
    private float mTextSize;
    private boolean mTextIsDisplayable;
    private int mStyle;
    private int mMax;
    private int mProgress;

    public FloatRoundSeekBar(Context context) {
        this(context, null);
    }

    public FloatRoundSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatRoundSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatRoundSeekBar);
        mRoundColor = a.getColor(R.styleable.FloatRoundSeekBar_float_roundColor, Color.LTGRAY);
        mRoundProgressColor = a.getColor(R.styleable.FloatRoundSeekBar_float_roundProgressColor, Color.WHITE);
        // The dimension fallbacks are raw pixels: a 5px stroke and 15px text.
        mRoundWidth = a.getDimension(R.styleable.FloatRoundSeekBar_float_roundWidth, 5);
        mTextColor = a.getColor(R.styleable.FloatRoundSeekBar_float_textColor, Color.WHITE);
        mTextSize = a.getDimension(R.styleable.FloatRoundSeekBar_float_textSize, 15);
        mTextIsDisplayable = a.getBoolean(R.styleable.FloatRoundSeekBar_float_textIsDisplayable, false);
        mStyle = a.getInt(R.styleable.FloatRoundSeekBar_float_style, STROKE);
        mMax = a.getInteger(R.styleable.FloatRoundSeekBar_float_max, 100);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Inset by half the stroke, so the whole ring stays inside the smaller side of the view.
        float radius = Math.min(cx, cy) - mRoundWidth / 2;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRoundWidth);
        mPaint.setColor(mRoundColor);
        canvas.drawCircle(cx, cy, radius, mPaint);

        // Progress 30 with max 120 sweeps 90 degrees; progress above max draws a full circle, and
        // max 0 draws no arc.
        float sweep = mMax > 0 ? 360f * Math.min(mProgress, mMax) / mMax : 0;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setColor(mRoundProgressColor);
        if (mStyle == FILL) {
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // With useCenter true the arc is closed through the centre, which draws a wedge.
            canvas.drawArc(mOval, -90, sweep, true, mPaint);
        } else {
            canvas.drawArc(mOval, -90, sweep, false, mPaint);
        }

        if (mTextIsDisplayable) {
            // The percentage comes from the sweep and is truncated: 90 degrees gives 25%.
            String text = (int) (sweep / 3.6f) + "%";
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(0);
            mPaint.setColor(mTextColor);
            mPaint.setTextSize(mTextSize);
            // Centred horizontally by the measured width; placing the baseline half the text size
            // below centre roughly centres it vertically.
            canvas.drawText(text, cx - mPaint.measureText(text) / 2, cy + mTextSize / 2, mPaint);
        }
    }

    public void setMax(int max) {
        mMax = Math.max(max, 0);
        invalidate();
    }

    public void setProgress(int progress) {
        // Negative values become 0; values above max are kept and clamped only when drawing.
        mProgress = Math.max(progress, 0);
        invalidate();
    }
}
