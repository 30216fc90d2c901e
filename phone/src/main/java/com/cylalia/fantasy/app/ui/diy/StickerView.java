/*
 * A custom View that draws one bitmap through a Matrix built from a centre fraction and an angle,
 * and maps touches back through the inverse matrix. The first finger picks a mode (drag, turn by
 * the corner handle, or delete); each move then updates the clamped centre or the normalised angle
 * and redraws. The parent StickerViewLayout is told on select(). Since every element covers its
 * whole parent, a touch that misses this bitmap and its handles returns false so the element below
 * can take it.
 */
package com.cylalia.fantasy.app.ui.diy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * One element (digital time, day, month, week) placed on the DIY face. The view covers its parent
 * and draws the bitmap centred on a point, turned by an angle. One finger on the bitmap moves it;
 * the handle at its lower right corner, or a second finger, turns it. While selected it shows a
 * frame, the turn handle and a delete handle at its upper left corner, which removes it.
 * The position is kept as a fraction of the view's size, as the watch face config wants it.
 */
public class StickerView extends View {

    /**
     * Touch modes: none, drag with one finger, turn by the corner handle, turn with two fingers.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ROTATE = 2;
    private static final int MODE_TWO_FINGER = 3;

    private final Bitmap mBitmap;
    /**
     * Maps bitmap coordinates to view pixels; rebuilt from the centre, angle and view size before
     * each draw and each touch.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * The inverse of mMatrix, used to test whether a touch lies on the bitmap.
     */
    private final Matrix mInverse = new Matrix();
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Handle radius in pixels, 10 dp; a handle reacts to touches within 1.5 times this.
     */
    private final float mHandleRadius;

    /** Centre of the bitmap as a fraction of the view's width and height. */
    private float mCenterX = 0.5f;
    private float mCenterY = 0.5f;
    private float mDegree;
    /**
     * A new element starts selected, so its frame and handles show at once.
     */
    private boolean mSelected = true;
    private boolean mRemoved;

    private int mMode = MODE_NONE;
    /**
     * Last finger position in drag mode, in view pixels.
     */
    private float mLastX, mLastY;
    /**
     * The finger's angle when a turn began, and mDegree at that moment; a turn sets the degree to
     * the start degree plus the change in angle.
     */
    private float mStartAngle, mStartDegree;

    public StickerView(Context context, Bitmap bitmap) {
        super(context);
        mBitmap = bitmap;
        float density = getResources().getDisplayMetrics().density;
        mHandleRadius = 10 * density;
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(1.5f * density);
        mFramePaint.setColor(Color.WHITE);
        mMarkPaint.setStyle(Paint.Style.STROKE);
        mMarkPaint.setStrokeWidth(2 * density);
        mMarkPaint.setStrokeCap(Paint.Cap.ROUND);
        mMarkPaint.setColor(Color.WHITE);
    }

    public boolean isRemoved() {
        return mRemoved;
    }

    /**
     * The bitmap's centre as {x, y}, each a fraction (0..1) of the view's width and height.
     */
    public float[] getCenterPointNormal() {
        return new float[]{mCenterX, mCenterY};
    }

    /**
     * Clockwise turn in degrees, 0 to 360.
     */
    public float getDegree() {
        return mDegree;
    }

    public boolean isSelectedSticker() {
        return mSelected;
    }

    public void select() {
        mSelected = true;
        ViewParent parent = getParent();
        if (parent instanceof StickerViewLayout) {
            ((StickerViewLayout) parent).onStickerSelected(this);
        }
        invalidate();
    }

    public void unselect() {
        mSelected = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes all the room the parent offers, so the element can be moved anywhere on the face.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (mBitmap == null ? 0 : mBitmap.getWidth()) : MeasureSpec.getSize(widthMeasureSpec);
        // Only an UNSPECIFIED spec falls back to the bitmap size; AT_MOST and EXACTLY both take
        // the offered size.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (mBitmap == null ? 0 : mBitmap.getHeight()) : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private void updateMatrix() {
        mMatrix.reset();
        if (mBitmap != null) {
            // The order matters: the bitmap's centre goes to the origin, turns there, then moves
            // to the centre point in pixels. E.g. a 100 x 40 bitmap at 90 degrees with centre 0.5,
            // 0.5 in a 400 x 400 view: corner (0,0) goes to (-50,-20), turns to (20,-50) and ends
            // at (220,150).
            mMatrix.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
            mMatrix.postRotate(mDegree);
            mMatrix.postTranslate(mCenterX * getWidth(), mCenterY * getHeight());
        }
        mMatrix.invert(mInverse);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mRemoved) {
            return;
        }
        // Rebuilt here because the view size, centre or angle may have changed since the last
        // frame.
        updateMatrix();
        canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
        if (!mSelected) {
            return;
        }
        canvas.save();
        // The frame is drawn in bitmap coordinates through the same matrix, so it turns with the
        // bitmap.
        canvas.concat(mMatrix);
        canvas.drawRect(0, 0, mBitmap.getWidth(), mBitmap.getHeight(), mFramePaint);
        canvas.restore();

        // The handles are drawn after restore, in view pixels, so they stay round and the same
        // size at any angle.
        float[] corners = getHandlePoints();
        float r = mHandleRadius;
        // Delete handle: a red disc with a cross.
        mHandlePaint.setColor(0xFFE53935);
        canvas.drawCircle(corners[0], corners[1], r, mHandlePaint);
        float d = r * 0.45f;
        canvas.drawLine(corners[0] - d, corners[1] - d, corners[0] + d, corners[1] + d, mMarkPaint);
        canvas.drawLine(corners[0] - d, corners[1] + d, corners[0] + d, corners[1] - d, mMarkPaint);
        // Turn handle: a blue disc with an open arc.
        mHandlePaint.setColor(0xFF1E88E5);
        canvas.drawCircle(corners[2], corners[3], r, mHandlePaint);
        RectF arc = new RectF(corners[2] - r * 0.5f, corners[3] - r * 0.5f, corners[2] + r * 0.5f, corners[3] + r * 0.5f);
        // The arc runs 270 degrees from -60, leaving a 90-degree gap.
        canvas.drawArc(arc, -60, 270, false, mMarkPaint);
    }

    /**
     * The upper left (delete) and lower right (turn) corners of the bitmap in view coordinates.
     */
    private float[] getHandlePoints() {
        float[] points = {0, 0, mBitmap.getWidth(), mBitmap.getHeight()};
        // mapPoints writes the view pixels over the bitmap corners in place; with the matrix of
        // the example above, (0,0) becomes (220,150).
        mMatrix.mapPoints(points);
        return points;
    }

    private boolean isOnBitmap(float x, float y) {
        float[] point = {x, y};
        // Mapping the touch back into bitmap coordinates makes the test a plain rectangle check at
        // any angle.
        mInverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= mBitmap.getWidth() && point[1] <= mBitmap.getHeight();
    }

    private boolean isNear(float x, float y, float px, float py) {
        float dx = x - px;
        float dy = y - py;
        float reach = mHandleRadius * 1.5f;
        // Squared distances spare a square root; at density 2 the radius is 20 px and a touch
        // within 30 px of the centre counts.
        return dx * dx + dy * dy <= reach * reach;
    }

    private float angleOf(float x1, float y1, float x2, float y2) {
        // Screen y grows downward, so a larger angle here is a clockwise turn, the same sense as
        // Matrix.postRotate; e.g. from (0,0) to (0,10) gives 90.
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A view not yet laid out takes no touches, as moveBy divides by its width and height.
        if (mBitmap == null || mRemoved || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        // Rebuilt so the hit tests use the current position even before the first draw.
        updateMatrix();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The bitmap comes first: on a small element the handles' reach covers it all.
                float[] corners = getHandlePoints();
                if (isOnBitmap(x, y)) {
                    mMode = MODE_DRAG;
                    mLastX = x;
                    mLastY = y;
                    select();
                } else if (mSelected && isNear(x, y, corners[0], corners[1])) {
                    remove();
                    return true;
                } else if (mSelected && isNear(x, y, corners[2], corners[3])) {
                    mMode = MODE_ROTATE;
                    // The angle is taken from the bitmap's centre to the finger, so the turn
                    // follows the finger round the centre.
                    mStartAngle = angleOf(mCenterX * getWidth(), mCenterY * getHeight(), x, y);
                    mStartDegree = mDegree;
                } else {
                    // Not this element: the touch goes on to the one below, or to the layout.
                    return false;
                }
                // Keeps a scrolling parent from taking the gesture once this element has claimed
                // it.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only pointers 0 and 1 set the angle; further fingers are ignored.
                if (event.getPointerCount() >= 2) {
                    mMode = MODE_TWO_FINGER;
                    // Starting from the current degree means putting down a second finger does not
                    // make the element jump.
                    mStartAngle = angleOf(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    mStartDegree = mDegree;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_DRAG) {
                    moveBy(x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                } else if (mMode == MODE_ROTATE) {
                    float angle = angleOf(mCenterX * getWidth(), mCenterY * getHeight(), x, y);
                    // E.g. a start degree of 30, with the finger moving from 0 to 45 degrees round
                    // the centre, shows the element at 75 degrees.
                    setDegree(mStartDegree + angle - mStartAngle);
                } else if (mMode == MODE_TWO_FINGER && event.getPointerCount() >= 2) {
                    float angle = angleOf(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    setDegree(mStartDegree + angle - mStartAngle);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP: {
                // The finger left on the screen goes on moving the element.
                int up = event.getActionIndex();
                // When pointer 0 lifts, pointer 1 is kept, else pointer 0; the drag restarts from
                // that finger's position so the next move does not jump.
                int keep = up == 0 ? 1 : 0;
                mMode = MODE_DRAG;
                mLastX = event.getX(keep);
                mLastY = event.getY(keep);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMode = MODE_NONE;
                return true;
            default:
                return true;
        }
    }

    private void moveBy(float dx, float dy) {
        // Each pixel moved becomes a fraction of the view size, clamped to 0..1 so the centre
        // stays inside; e.g. 40 px right in a 400 px wide view adds 0.1.
        mCenterX = Math.max(0f, Math.min(1f, mCenterX + dx / getWidth()));
        mCenterY = Math.max(0f, Math.min(1f, mCenterY + dy / getHeight()));
        invalidate();
    }

    private void setDegree(float degree) {
        // Java's % keeps the sign, so negatives are lifted by 360: -30 gives 330 and 390 gives 30.
        degree %= 360f;
        if (degree < 0) {
            degree += 360f;
        }
        mDegree = degree;
        invalidate();
    }

    /**
     * Removes the element from the face; isRemoved() tells the owner it is gone.
     */
    private void remove() {
        mRemoved = true;
        mSelected = false;
        // GONE at once stops it drawing and taking touches before the removal runs.
        setVisibility(View.GONE);
        final ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            // Taken out after the touch has been handled, not while the parent dispatches it.
            ((ViewGroup) parent).post(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) parent).removeView(StickerView.this);
                }
            });
        }
    }
}
