/*
 * Draws two arcs on one square oval each frame: a full-circle track and a progress arc whose sweep
 * is mProgress percent of 360 degrees. Every setter stores its value in a paint or the field and
 * calls invalidate, so the next onDraw shows it.
 */
package com.cylalia.fantasy.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing a progress of 0 to 100: the track in the background colour, the done part in the
 * primary colour, clockwise from the top.
 */
public class CircularProgressBar extends View {

    private static final int MAX = 100;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mTrackPaint.setColor(Color.LTGRAY);
        mProgressPaint.setColor(Color.BLUE);
        // The default ring width is 4 dp; on a screen of density 2 that is 8 pixels.
        setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /**
     * The colour of the ring's track; the view itself has no background.
     */
    @Override
    public void setBackgroundColor(int color) {
        mTrackPaint.setColor(color);
        invalidate();
    }

    public void setPrimaryColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
    }

    /**
     * Width of the ring in pixels.
     */
    public void setStrokeWidth(float width) {
        mTrackPaint.setStrokeWidth(width);
        mProgressPaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * Progress in percent; values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's outline, so the oval is inset by half the stroke
        // width to keep the whole ring inside the square.
        float inset = mTrackPaint.getStrokeWidth() / 2f;
        // size is the side of the largest square in the padded area, centred along the longer
        // axis: a 200 by 120 view with no padding and an 8 px stroke gives size 120, left 40, top
        // 0, and an oval from (44, 4) to (156, 116).
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        mOval.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(mOval, 0, 360, false, mTrackPaint);
        // Angles run clockwise from three o'clock, so -90 starts at the top; a progress of 25
        // sweeps 90 degrees, ending at three o'clock.
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mProgressPaint);
    }
}
