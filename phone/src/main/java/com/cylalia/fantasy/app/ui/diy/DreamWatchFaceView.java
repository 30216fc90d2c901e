/*
 * Renders a round watch-face preview from drawables: one background (ambient image, animated frame
 * sequence or static image), optional hour, minute and second hands with shadows, and day, date,
 * week, month and battery indicators placed by a WatchFaceData layout. Each loading method decodes
 * or downloads on a single worker thread, then posts the result to mHandler, which assigns the
 * fields and clears the loading flag; onDraw paints only the fill colour while a load is pending.
 * mHandler also redraws on ticks aligned to mUpdateRateMillis, which is 1 s normally and 100 ms
 * while a dynamic background plays. Attaching starts the ticks and makes sure an executor exists;
 * detaching stops the ticks, clears the drawables and shuts the executor down.
 */
package com.cylalia.fantasy.app.ui.diy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;

import com.cylalia.fantasy.util.DiyManager;
import com.cylalia.fantasy.watchface.WatchFaceData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Layout positions are fractions of the canvas width on both axes, and image sizes are scaled from
 * a 512-wide reference canvas, so a face keeps its proportions at any view size.
 */
public class DreamWatchFaceView extends View {
  private static final String TAG = "DreamWatchFaceView";
  private static final int MSG_UPDATE_TIME = 0;
  /**
   * Reference canvas width: an image's intrinsic size times display density is multiplied by
   * canvasWidth / 512, so 40 px at density 2 on a 256-wide canvas becomes 40 * 2 * 256 / 512 = 40.
   */
  private static final int STANDARD_SIZE = 512;

  /**
   * Tick interval, read by mHandler to align the next redraw and by drawSecondHand;
   * setDynamicBackground lowers it to 100 ms and resetUpdateRate restores 1 s.
   */
  private long mUpdateRateMillis = TimeUnit.SECONDS.toMillis(1);

  List<Paint> mPaints = new ArrayList<>();
  Rect mBounds = new Rect();
  /**
   * Bounding box of the digits drawn by drawPairNumber: left, top and bottom come from the first
   * number's tens digit, then right comes from the second number's ones digit and top and bottom
   * are widened to include it.
   */
  Rect mTimeBorder = new Rect();
  boolean mIsInAmbientMode;
  boolean mShowTime;
  Drawable mBackgroundDrawable;
  Drawable[] mDynamicBackgroundDrawables;
  /**
   * Frame index into mDynamicBackgroundDrawables, advanced once per draw and reset to 0 by
   * setDynamicBackground and resetAll.
   */
  int mCurrentBackgroundIndex = 0;
  Drawable mHourDrawable;
  Drawable mHourShadowDrawable;
  Drawable mMinuteDrawable;
  Drawable mMinuteShadowDrawable;
  Drawable mSecondDrawable;
  Drawable mSecondShadowDrawable;
  Drawable mWeekDrawable;
  Drawable mMonthDrawable;
  Drawable mBatteryDrawable;
  Drawable mColonDrawable;
  Drawable mPercentDrawable;

  Drawable mAmbientBackgroundDrawable;
  Drawable[] mDigitalDrawables;

  WatchFaceData mData;
  String mBaseDir;
  Path mPath = new Path();

  Calendar mCalendar;
  /**
   * -1 matches no Calendar month or weekday index, so the first draw after construction or
   * resetAll loads the month and week images.
   */
  int mCurrentMonth = -1;
  int mCurrentWeekDay = -1;
  int mCurrentHour;
  int mCurrentMinute;
  int mCurrentBatteryDrawableIndex;
  /**
   * Battery percentage read by chooseBatteryImage and drawBatteryText; both expect 0 to 100.
   */
  int mBatteryLevel;

  /**
   * Set on the main thread before a load is queued and cleared when its result is posted back;
   * while true, onDraw skips drawWatchFace.
   */
  boolean mIsLoading;
  /**
   * Single-thread executor, so queued loads run one at a time in submission order, and their
   * results are posted back in that same order.
   */
  private ExecutorService mThreadPool;
  private Callback mCallback;

  @SuppressLint("HandlerLeak")
  Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (msg.what == MSG_UPDATE_TIME) {
        invalidate();
        long timeMs = System.currentTimeMillis();
        // Delays until the next multiple of the rate: at a 1000 ms rate and a clock ending in
        // 12345 ms the delay is 1000 - 345 = 655, so ticks land on whole seconds; at 100 ms the
        // delay is 100 - 45 = 55.
        long delayMs = mUpdateRateMillis - (timeMs % mUpdateRateMillis);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
      }
    }
  };

  /**
   * Notified from showLoadingStatus and hideLoadingStatus, so onStartLoading fires when a load is
   * queued and onEndLoading fires when its result has been applied.
   */
  public interface Callback {
    void onStartLoading();

    void onEndLoading();
  }

  public DreamWatchFaceView(Context context) {
    super(context);
    init();
  }

  public DreamWatchFaceView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public DreamWatchFaceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * A null callback turns the notifications off.
   */
  public void setCallback(Callback callback) {
    this.mCallback = callback;
  }

  public void setFaceBackground(final @DrawableRes int res) {
    // showLoadingStatus is main-thread only, so both setFaceBackground overloads and setFaceHand
    // must be called on the main thread.
    showLoadingStatus();
    mThreadPool.execute(new Runnable() {
      @Override
      public void run() {
        // Resource resolution happens on the worker thread; only the field assignment below runs
        // on the handler's thread.
        final Drawable drawable = ContextCompat.getDrawable(getContext(), res);
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            // Dynamic frames take precedence over the static image in drawWatchFace, so they are
            // dropped here, and the tick rate is returned to 1 s because no animation is left.
            mDynamicBackgroundDrawables = null;
            mBackgroundDrawable = drawable;
            resetUpdateRate();
            hideLoadingStatus();
          }
        });
      }
    });
  }

  public void setFaceBackground(final String path, final String faceId) {
    // An empty path returns before the loading state is entered, so the callback hears nothing and
    // the current background stays.
    if (TextUtils.isEmpty(path)) {
      return;
    }

    showLoadingStatus();
    mThreadPool.execute(new Runnable() {
      @Override
      public void run() {
        Drawable drawable = null;
        // URLs are downloaded into the face's temporary folder; any other path is decoded only if
        // the file exists, and otherwise drawable stays null, which clears the background when
        // posted.
        if (path.startsWith("http://") || path.startsWith("https://")) {
          drawable = downloadAndLoadResource(path, faceId);
        } else {
          if (new File(path).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            drawable = new BitmapDrawable(bitmap);
          }
        }

        final Drawable finalDrawable = drawable;
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            mDynamicBackgroundDrawables = null;
            mBackgroundDrawable = finalDrawable;
            resetUpdateRate();
            hideLoadingStatus();
          }
        });
      }
    });
  }

  /**
   * The ambient image is shown at once, because setting it also switches the view into ambient
   * mode.
   */
  public void setAmbientBackground(Drawable drawable) {
    mAmbientBackgroundDrawable = drawable;
    enterAmbientMode();
  }

  public void setDynamicBackground(Drawable[] drawables) {
    mDynamicBackgroundDrawables = drawables;
    mCurrentBackgroundIndex = 0;
    // One frame is drawn per tick, so the sequence advances about every 100 ms; drawWatchFace
    // restores the 1 s rate after the last frame.
    mUpdateRateMillis = TimeUnit.MILLISECONDS.toMillis(100);
    // postInvalidate works from any thread, unlike the invalidate calls used on the main thread.
    postInvalidate();
  }

  public void enterAmbientMode() {
    mIsInAmbientMode = true;
    postInvalidate();
  }

  public void exitAmbientMode() {
    mIsInAmbientMode = false;
    postInvalidate();
  }

  /**
   * Hides the hands: drawWatchFace draws them only while mShowTime is false, and setFaceHand
   * clears the flag again.
   */
  public void setShowTime() {
    mShowTime = true;
  }

  public void setFaceHand(final String hour, final String hourShadow,
                          final String minute, final String minuteShadow,
                          final String second, final String secondShadow,
                          final String faceId) {
    mShowTime = false;
    showLoadingStatus();
    mThreadPool.execute(new Runnable() {
      @Override
      public void run() {
        // The six images are fetched one after another on the worker thread; an empty URL or
        // faceId yields null, and a null hand image makes its draw method skip that hand.
        Drawable hourDrawable = downloadAndLoadResource(hour, faceId);
        Drawable hourShadowDrawable = downloadAndLoadResource(hourShadow, faceId);

        Drawable minuteDrawable = downloadAndLoadResource(minute, faceId);
        Drawable minuteShadowDrawable = downloadAndLoadResource(minuteShadow, faceId);

        Drawable secondDrawable = downloadAndLoadResource(second, faceId);
        Drawable secondShadowDrawable = downloadAndLoadResource(secondShadow, faceId);

        mHandler.post(new Runnable() {
          @Override
          public void run() {
            // All six hands are replaced inside one handler message, so a draw on the same thread
            // sees either the whole old set or the whole new set.
            mHourDrawable = hourDrawable;
            mHourShadowDrawable = hourShadowDrawable;

            mMinuteDrawable = minuteDrawable;
            mMinuteShadowDrawable = minuteShadowDrawable;

            mSecondDrawable = secondDrawable;
            mSecondShadowDrawable = secondShadowDrawable;
            hideLoadingStatus();
          }
        });
      }
    });
  }

  private final ThreadFactory mThreadFactory = new ThreadFactory() {
    private final AtomicInteger mCount = new AtomicInteger(1);

    public Thread newThread(@NonNull Runnable r) {
      // Threads are named WatchFace #1, #2 and so on; the counter lives in this view, so an
      // executor recreated after reattaching gets the next number.
      return new Thread(r, "WatchFace #" + mCount.getAndIncrement());
    }
  };

  private void init() {
    // Called by every constructor, so mThreadPool and mCalendar exist before any setter runs.
    mThreadPool = Executors.newSingleThreadExecutor(mThreadFactory);
    mCalendar = Calendar.getInstance();
  }

  @MainThread
  private void showLoadingStatus() {
    mIsLoading = true;
    // The redraw makes the face disappear while loading, leaving only the fill colour inside the
    // circle.
    invalidate();
    if (mCallback != null) {
      mCallback.onStartLoading();
    }
  }

  @MainThread
  private void hideLoadingStatus() {
    mIsLoading = false;
    invalidate();
    if (mCallback != null) {
      mCallback.onEndLoading();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Filled before clipping, so the area outside the circle keeps this colour.
    canvas.drawColor(0xfffafafa);
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    mBounds.set(0, 0, width, height);
    // Every time-dependent part of this draw reads the same snapshot, so hands and date agree
    // within a frame.
    mCalendar.setTimeInMillis(System.currentTimeMillis());
    mPath.reset();
    // Centre and radius both come from the width, so on a non-square view the circle has the width
    // as diameter and is centred at (w/2, w/2).
    mPath.addCircle(width / 2, width / 2, width / 2, Path.Direction.CW);
    canvas.clipPath(mPath);
    if (!mIsLoading) {
      drawWatchFace(canvas);
    }
  }

  private void drawWatchFace(Canvas canvas) {
    // DAY_OF_WEEK runs 1 to 7 with Sunday as 1, so subtracting 1 gives a 0 to 6 index; the image
    // is reloaded whenever the cached index differs.
    if (mCurrentWeekDay != (mCalendar.get(Calendar.DAY_OF_WEEK) - 1)) {
      mWeekDrawable = getDrawable(mBaseDir, Util.getWeekDayResourceName(mCalendar.get(Calendar.DAY_OF_WEEK) - 1));
    }

    // MONTH is zero-based, 0 for January to 11 for December, and is passed to the name lookup
    // unchanged.
    if (mCurrentMonth != (mCalendar.get(Calendar.MONTH))) {
      mMonthDrawable = getDrawable(mBaseDir, Util.getMonthResourceName(mCalendar.get(Calendar.MONTH)));
    }

    // Background precedence: the ambient image only when ambient mode is on and it is set, then
    // dynamic frames, then the static image.
    if (mIsInAmbientMode && mAmbientBackgroundDrawable != null) {
      mAmbientBackgroundDrawable.setBounds(mBounds);
      mAmbientBackgroundDrawable.draw(canvas);
    } else if (mDynamicBackgroundDrawables != null && mDynamicBackgroundDrawables.length > 0) {
      int count = mDynamicBackgroundDrawables.length;
      mDynamicBackgroundDrawables[mCurrentBackgroundIndex].setBounds(mBounds);
      mDynamicBackgroundDrawables[mCurrentBackgroundIndex].draw(canvas);
      // With 3 frames the draws show frames 0, 1 and 2; the next increment gives 3, which is
      // clamped to 2, so the last frame stays on screen and ticks return to 1 s.
      mCurrentBackgroundIndex++;
      if (mCurrentBackgroundIndex >= count) {
        mCurrentBackgroundIndex = count - 1;
        resetUpdateRate();
      }
    } else if (mBackgroundDrawable != null) {
      mBackgroundDrawable.setBounds(mBounds);
      mBackgroundDrawable.draw(canvas);
    }

    // Battery, day, month, date and week indicators are drawn only when layout data is present.
    if (mData != null) {
      drawBatteryImage(canvas);
      drawBatteryText(canvas);
      if (mData.showDay) {
        drawSingleNumber(canvas, mCalendar.get(Calendar.DAY_OF_MONTH),
            mData.daySuffix, mData.dayPositionX, mData.dayPositionY, mData.dayRotateDegree);
      }

      if (mData.showMonth) {
        drawImage(canvas, mMonthDrawable, mData.monthPositionX, mData.monthPositionY, mData.monthRotateDegree);
      }

      if (mData.showDate) {
        // MONTH is zero-based, so 1 is added: March 7 is passed as 3 and 7 and shown as 03:07.
        drawPairNumber(canvas, mCalendar.get(Calendar.MONTH) + 1,
            mCalendar.get(Calendar.DAY_OF_MONTH), mData.datePositionX, mData.datePositionY);
      }

      if (mData.showWeek && mWeekDrawable != null) {
        drawImage(canvas, mWeekDrawable, mData.weekPositionX, mData.weekPositionY, mData.weekRotateDegree);
      }
    }

    if (!mShowTime) {
      // Hands are drawn lowest priority first, so the highest priority ends on top; without layout
      // all three are 0, and ties take the first matching branch, here hour, minute, second. The
      // six branches cover every ordering, so one always matches.
      int hourPriority = (mData != null) ? mData.hourHandPriority : 0;
      int minutePriority = (mData != null) ? mData.minuteHandPriority : 0;
      int secondPriority = (mData != null) ? mData.secondHandPriority : 0;
      if (hourPriority <= minutePriority && minutePriority <= secondPriority) {
        drawHourHand(canvas);
        drawMinuteHand(canvas);
        drawSecondHand(canvas);
      } else if (hourPriority <= secondPriority && secondPriority <= minutePriority) {
        drawHourHand(canvas);
        drawSecondHand(canvas);
        drawMinuteHand(canvas);
      } else if (minutePriority <= hourPriority && hourPriority <= secondPriority) {
        drawMinuteHand(canvas);
        drawHourHand(canvas);
        drawSecondHand(canvas);
      } else if (minutePriority <= secondPriority && secondPriority <= hourPriority) {
        drawMinuteHand(canvas);
        drawSecondHand(canvas);
        drawHourHand(canvas);
      } else if (secondPriority <= hourPriority && hourPriority <= minutePriority) {
        drawSecondHand(canvas);
        drawHourHand(canvas);
        drawMinuteHand(canvas);
      } else if (secondPriority <= minutePriority && minutePriority <= hourPriority) {
        drawSecondHand(canvas);
        drawMinuteHand(canvas);
        drawHourHand(canvas);
      }
    }

    // Taken from the same calendar snapshot that was used for drawing.
    mCurrentHour = Util.getHour(mCalendar);
    mCurrentMinute = mCalendar.get(Calendar.MINUTE);
  }

  private void resetUpdateRate() {
    mUpdateRateMillis = TimeUnit.SECONDS.toMillis(1);
  }

  /**
   * Clears loaded images, the paint list and the frame index, and sets the week and month caches
   * back to -1 so the next draw reloads them; mData, digit, colon, ambient and dynamic-frame
   * fields are kept.
   */
  private void resetAll() {
    mBackgroundDrawable = null;
    mHourDrawable = null;
    mHourShadowDrawable = null;

    mMinuteDrawable = null;
    mMinuteShadowDrawable = null;

    mSecondDrawable = null;
    mSecondShadowDrawable = null;

    mWeekDrawable = null;
    mMonthDrawable = null;

    mBatteryDrawable = null;
    mPercentDrawable = null;

    mCurrentBackgroundIndex = 0;
    mPaints.clear();

    mCurrentWeekDay = -1;
    mCurrentMonth = -1;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Starts the tick loop with an immediate first redraw; every tick schedules the next one.
    mHandler.sendEmptyMessage(MSG_UPDATE_TIME);
    // A pool shut down by an earlier detach is replaced, so loads work again after reattaching.
    if (mThreadPool.isShutdown()) {
      mThreadPool = Executors.newSingleThreadExecutor(mThreadFactory);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Stops the tick loop so the handler no longer redraws a detached view.
    mHandler.removeMessages(MSG_UPDATE_TIME);
    resetAll();
    // The pool is created in init and again on the next attach. While detached the executor
    // rejects new tasks, so load calls before reattaching fail.
    mThreadPool.shutdownNow();
  }

  /** Draw hour hand **/
  private void drawHourHand(Canvas canvas) {
    if (mHourDrawable == null) {
      return;
    }

    // The 24-hour option comes from the layout and is false without one.
    float rotateDegree = Util.caculateHourDegree(mCalendar, false, mData != null && mData.isHour24);
    // The layout's clockwise flag negates the angle returned by Util before it is applied to the
    // canvas.
    if (mData != null && mData.hourHandClockwise) {
      rotateDegree = -rotateDegree;
    }

    // The shadow is drawn first, so the hand covers it; it is offset by the layout's shadow
    // translation, which is why a layout is needed.
    if (mHourShadowDrawable != null && mData != null) {
      drawImage(canvas, mHourShadowDrawable, mData.hourHandPositionX + mData.hourShadowTranslateX,
          mData.hourHandPositionY + mData.hourShadowTranslateY, rotateDegree);
    }

    // Without a layout drawImage ignores the anchor and stretches the image over the whole canvas,
    // rotated about the canvas centre.
    drawImage(canvas, mHourDrawable, mData == null ? 0.5f : mData.hourHandPositionX,
        mData == null ? 0.5f : mData.hourHandPositionY, rotateDegree);
  }

  /**
   * Draw minute hand
   **/
  private void drawMinuteHand(Canvas canvas) {
    Drawable minuteDrawable = mMinuteDrawable;
    // Same sign rule as the hour hand; the angle is ready before the null check, and a missing
    // image still draws nothing.
    float rotateDegree = Util.caculateMinuteDegree(mCalendar, false);
    if (mData != null && mData.minuteHandClockwise) {
      rotateDegree = -rotateDegree;
    }

    if (minuteDrawable == null) {
      return;
    }

    // Shadow drawn beneath the hand, shifted by the layout's minute shadow offset.
    if (mMinuteShadowDrawable != null && mData != null) {
      drawImage(canvas, mMinuteShadowDrawable, mData.minuteHandPositionX + mData.minuteShadowTranslateX,
          mData.minuteHandPositionY + mData.minuteShadowTranslateY, rotateDegree);
    }

    drawImage(canvas, minuteDrawable, mData == null ? 0.5f : mData.minuteHandPositionX,
        mData == null ? 0.5f : mData.minuteHandPositionY, rotateDegree);
  }

  /**
   * Draw second hand
   **/
  private void drawSecondHand(Canvas canvas) {
    if (mSecondDrawable == null) {
      return;
    }

    // 控制秒针的速度，当速度大于1s/次时，精确到秒即可。
    float rotateDegree = Util.caculateSecondDegree(mCalendar, mUpdateRateMillis >= 1000);
    if (mData != null && mData.secondHandClockwise) {
      rotateDegree = -rotateDegree;
    }

    // Shadow first, shifted by the layout's second shadow offset, so the hand lies on top.
    if (mSecondShadowDrawable != null && mData != null) {
      drawImage(canvas, mSecondShadowDrawable, mData.secondHandPositionX + mData.secondShadowTranslateX,
          mData.secondHandPositionY + mData.secondShadowTranslateY, rotateDegree);
    }

    drawImage(canvas, mSecondDrawable, mData == null ? 0.5f : mData.secondHandPositionX,
        mData == null ? 0.5f : mData.secondHandPositionY, rotateDegree);
  }

  /**
   * Need to draw single number
   **/
  private void drawSingleNumber(Canvas canvas, int num, String suffix, float anchorX, float anchorY, float rotateDegree) {
    int canvasWidth = canvas.getWidth();
    // Both coordinates scale with the width, matching the square layout used everywhere else.
    int x = getPosition(anchorX, canvasWidth);
    int y = getPosition(anchorY, canvasWidth);
    // A single digit is centred on the anchor; two digits meet at the anchor, the tens digit
    // ending at x and the ones digit starting there, for example day 25 as 2 and 5.
    if (num < 10) {
      Drawable drawable = getNumberDrawable(num);
      if (drawable == null) {
        return;
      }

      canvas.save();
      int width = (int) getDrawableWidth(drawable, canvasWidth);
      int height = (int) getDrawableHeight(drawable, canvasWidth);
      canvas.translate(x - width / 2, y - height / 2);
      // Rotation pivots on the digit's own centre after translating its top-left corner to the
      // target spot.
      canvas.rotate(rotateDegree, width / 2, height / 2);
      drawable.setBounds(0, 0, width, height);
      drawable.draw(canvas);
      canvas.restore();
    } else {
      int high = num / 10;
      int low = num % 10;
      Drawable drawable = getNumberDrawable(high);
      if (drawable != null) {
        canvas.save();
        int width = (int) getDrawableWidth(drawable, canvasWidth);
        int height = (int) getDrawableHeight(drawable, canvasWidth);
        canvas.translate(x - width, y - height / 2);
        // The tens digit pivots on the midpoint of its right edge and the ones digit on the
        // midpoint of its left edge, so both rotate about the shared point (x, y).
        canvas.rotate(rotateDegree, width, height / 2);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        canvas.restore();
      }

      drawable = getNumberDrawable(low);
      if (drawable != null) {
        canvas.save();
        int width = (int) getDrawableWidth(drawable, canvasWidth);
        int height = (int) getDrawableHeight(drawable, canvasWidth);
        canvas.translate(x, y - height / 2);
        canvas.rotate(rotateDegree, 0, height / 2);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        canvas.restore();
      }
    }
  }

  /**
   * Draws two two-digit numbers on either side of the colon
   **/
  private void drawPairNumber(Canvas canvas, int high, int low, float anchorX, float anchorY) {
    int canvasWidth = canvas.getWidth();
    // The colon is the reference for every digit position, so nothing is drawn without it.
    if (mColonDrawable == null) {
      return;
    }

    int colonWidth = (int) getDrawableWidth(mColonDrawable, canvasWidth);
    int colonHeight = (int) getDrawableHeight(mColonDrawable, canvasWidth);
    int x = getPosition(anchorX, canvasWidth);
    int y = getPosition(anchorY, canvasWidth);
    int halfColonWidth = colonWidth / 2;
    // Despite its name this is a left edge: the colon's left edge first, then moved left by each
    // digit width placed before the colon.
    int centerX = x - halfColonWidth;
    int centerY = y - colonHeight / 2;
    mColonDrawable.setBounds(centerX, centerY, centerX + colonWidth, centerY + colonHeight);
    mColonDrawable.draw(canvas);

    // Each number is split into tens and ones, so values 0 to 99 show two digits with a leading
    // zero, for example 3 as 0 and 3.
    int highTens = high / 10;
    int highOnes = high % 10;
    Drawable digitalDrawable = getNumberDrawable(highOnes);
    if (digitalDrawable != null) {
      colonWidth = (int) getDrawableWidth(digitalDrawable, canvasWidth);
      colonHeight = (int) getDrawableHeight(digitalDrawable, canvasWidth);
      centerX -= colonWidth;
      centerY = y - colonHeight / 2;
      digitalDrawable.setBounds(centerX, centerY, centerX + colonWidth, centerY + colonHeight);
      digitalDrawable.draw(canvas);
    }
    digitalDrawable = getNumberDrawable(highTens);
    if (digitalDrawable != null) {
      colonWidth = (int) getDrawableWidth(digitalDrawable, canvasWidth);
      colonHeight = (int) getDrawableHeight(digitalDrawable, canvasWidth);
      centerX -= colonWidth;
      centerY = y - colonHeight / 2;
      digitalDrawable.setBounds(centerX, centerY, centerX + colonWidth, centerY + colonHeight);
      digitalDrawable.draw(canvas);
      // Only the leftmost digit sets these three edges; the right edge is set after the second
      // number's ones digit.
      mTimeBorder.left = centerX;
      mTimeBorder.top = centerY;
      mTimeBorder.bottom = centerY + colonHeight;
    }

    int lowTens = low / 10;
    int lowOnes = low % 10;
    int left;
    int top;
    int right;
    int bottom;
    digitalDrawable = getNumberDrawable(lowTens);
    if (digitalDrawable != null) {
      colonWidth = (int) getDrawableWidth(digitalDrawable, canvasWidth);
      colonHeight = (int) getDrawableHeight(digitalDrawable, canvasWidth);
      // The second number starts at the colon's right side and grows rightward, tens first.
      centerX = x + halfColonWidth;
      top = y - colonHeight / 2;
      digitalDrawable.setBounds(centerX, top, centerX + colonWidth, top + colonHeight);
      digitalDrawable.draw(canvas);
    }

    digitalDrawable = getNumberDrawable(lowOnes);
    if (digitalDrawable != null) {
      // Must be computed before colonWidth is reassigned: it uses the tens digit's left edge and
      // width to place the ones digit right after it.
      left = centerX + colonWidth;
      colonWidth = (int) getDrawableWidth(digitalDrawable, canvasWidth);
      colonHeight = (int) getDrawableHeight(digitalDrawable, canvasWidth);
      top = y - colonHeight / 2;
      right = left + colonWidth;
      bottom = top + colonHeight;
      digitalDrawable.setBounds(left, top, right, bottom);
      digitalDrawable.draw(canvas);
      mTimeBorder.right = right;
      mTimeBorder.top = Math.min(mTimeBorder.top, top);
      mTimeBorder.bottom = Math.max(mTimeBorder.bottom, bottom);
    }
  }

  /**
   * Picks one of imageCount images named battery<index>.jpg in mBaseDir, spread over 0..100 in
   * imageCount - 1 steps. Example: 5 images give level 60 battery2.jpg and level 100
   * battery4.jpg; a single image is always battery0.jpg. The file is reloaded only when the index
   * changes or nothing is loaded yet.
   */
  private void chooseBatteryImage(int imageCount) {
    int index = mBatteryLevel * (imageCount - 1) / 100;

    if (index != mCurrentBatteryDrawableIndex || mBatteryDrawable == null) {
      mCurrentBatteryDrawableIndex = index;
      mBatteryDrawable = getDrawable(mBaseDir, String.format("battery%s.jpg", index));
    }
  }

  private void drawBatteryImage(Canvas canvas) {
    // A count of zero or less returns here, so chooseBatteryImage always divides a level by 100
    // after multiplying by a count of at least 1.
    if (mData == null || mData.batteryImageCount <= 0) {
      return;
    }

    chooseBatteryImage(mData.batteryImageCount);
    if (mBatteryDrawable == null) {
      return;
    }

    drawImage(canvas, mBatteryDrawable, mData.batteryImagePositionX,
        mData.batteryImagePositionY, 0f);
  }

  private void drawBatteryText(Canvas canvas) {
    if (mData == null || !mData.showBatteryText) {
      return;
    }

    // Loaded once and cached until resetAll clears it.
    if (mPercentDrawable == null) {
      mPercentDrawable = getDrawable(mBaseDir, "percent.jpg");
    }
    if (mPercentDrawable == null) {
      return;
    }

    int canvasWidth = canvas.getWidth();
    // Both coordinates are fractions of the width, as in getPosition.
    int x = (int) (canvas.getWidth() * mData.batteryTextPositionX);
    int y = (int) (canvas.getWidth() * mData.batteryTextPositionY);

    // At 100 or more the digits 1, 0, 0 are shown whatever the exact level; x is the border
    // between the tens and ones zeros, with the hundreds digit further left and the percent sign
    // after the ones digit.
    if (mBatteryLevel >= 100) {
      Drawable onesDrawable = getNumberDrawable(0);
      Drawable tensDrawable = getNumberDrawable(0);
      Drawable hundredsDrawable = getNumberDrawable(1);
      if (onesDrawable == null || tensDrawable == null || hundredsDrawable == null) {
        return;
      }

      int batteryDrawableWidth = (int) getDrawableWidth(onesDrawable, canvasWidth);
      int batteryDrawableHeight = (int) getDrawableHeight(onesDrawable, canvasWidth);
      int percentLeft = x + batteryDrawableWidth;
      onesDrawable.setBounds(x, y - batteryDrawableHeight / 2, percentLeft, y + batteryDrawableHeight / 2);
      onesDrawable.draw(canvas);

      batteryDrawableWidth = (int) getDrawableWidth(tensDrawable, canvasWidth);
      batteryDrawableHeight = (int) getDrawableHeight(tensDrawable, canvasWidth);
      int tensLeft = x - batteryDrawableWidth;
      tensDrawable.setBounds(tensLeft, y - batteryDrawableHeight / 2, x, y + batteryDrawableHeight / 2);
      tensDrawable.draw(canvas);

      batteryDrawableWidth = (int) getDrawableWidth(hundredsDrawable, canvasWidth);
      batteryDrawableHeight = (int) getDrawableHeight(hundredsDrawable, canvasWidth);
      hundredsDrawable.setBounds(tensLeft - batteryDrawableWidth, y - batteryDrawableHeight / 2, tensLeft, y + batteryDrawableHeight / 2);
      hundredsDrawable.draw(canvas);

      batteryDrawableWidth = (int) getDrawableWidth(mPercentDrawable, canvasWidth);
      batteryDrawableHeight = (int) getDrawableHeight(mPercentDrawable, canvasWidth);
      mPercentDrawable.setBounds(percentLeft, y - batteryDrawableHeight / 2, percentLeft + batteryDrawableWidth, y + batteryDrawableHeight / 2);
      mPercentDrawable.draw(canvas);
    } else if (mBatteryLevel >= 10) {
      Drawable onesDrawable = getNumberDrawable(mBatteryLevel % 10);
      Drawable tensDrawable = getNumberDrawable(mBatteryLevel / 10);
      if (onesDrawable == null || tensDrawable == null) {
        return;
      }

      int batteryDrawableWidth = (int) getDrawableWidth(onesDrawable, canvasWidth);
      int batteryDrawableHeight = (int) getDrawableHeight(onesDrawable, canvasWidth);
      int unitsLeft = x - batteryDrawableWidth / 2;
      int unitsRight = x + batteryDrawableWidth / 2;
      onesDrawable.setBounds(unitsLeft, y - batteryDrawableHeight / 2,
          unitsRight, y + batteryDrawableHeight / 2);
      onesDrawable.draw(canvas);

      batteryDrawableWidth = (int) getDrawableWidth(tensDrawable, canvasWidth);
      batteryDrawableHeight = (int) getDrawableHeight(tensDrawable, canvasWidth);
      tensDrawable.setBounds(unitsLeft - batteryDrawableWidth, y - batteryDrawableHeight / 2,
          unitsLeft, y + batteryDrawableHeight / 2);
      tensDrawable.draw(canvas);

      batteryDrawableWidth = (int) getDrawableWidth(mPercentDrawable, canvasWidth);
      batteryDrawableHeight = (int) getDrawableHeight(mPercentDrawable, canvasWidth);
      mPercentDrawable.setBounds(unitsRight, y - batteryDrawableHeight / 2,
          unitsRight + batteryDrawableWidth, y + batteryDrawableHeight / 2);
      mPercentDrawable.draw(canvas);
    } else {
      Drawable onesDrawable = getNumberDrawable(mBatteryLevel);
      if (onesDrawable == null) {
        return;
      }

      int batteryDrawableWidth = (int) getDrawableWidth(onesDrawable, canvasWidth);
      int batteryDrawableHeight = (int) getDrawableHeight(onesDrawable, canvasWidth);
      onesDrawable.setBounds(x - batteryDrawableWidth, y - batteryDrawableHeight / 2, x, y + batteryDrawableHeight / 2);
      onesDrawable.draw(canvas);

      batteryDrawableWidth = (int) getDrawableWidth(mPercentDrawable, canvasWidth);
      batteryDrawableHeight = (int) getDrawableHeight(mPercentDrawable, canvasWidth);
      mPercentDrawable.setBounds(x, y - batteryDrawableHeight / 2, x + batteryDrawableWidth, y + batteryDrawableHeight / 2);
      mPercentDrawable.draw(canvas);
    }
  }

  /**
   * Without a layout the image fills the canvas and rotates about the canvas centre; with one it
   * is sized from the 512 reference, centred on the anchor fractions and rotated about its own
   * centre.
   */
  private void drawImage(Canvas canvas, Drawable drawable, float anchorX, float anchorY, float rotateDegree) {
    if (drawable == null) {
      Log.d(TAG, "drawImage drawable is null");
      return;
    }

    if (mData == null) {
      canvas.save();
      canvas.rotate(rotateDegree, canvas.getWidth() / 2, canvas.getHeight() / 2);
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
      canvas.restore();
    } else {
      int canvasWidth = canvas.getWidth();
      float scale = getResources().getDisplayMetrics().density;
      if (mData == null) {
        scale = 1.0f;
      }
      float drawableWidth = drawable.getIntrinsicWidth() * scale;
      float drawableHeight = drawable.getIntrinsicHeight() * scale;
      // Example: 30 x 60 intrinsic at density 2 on a 384-wide canvas gives 60 * 384 / 512 = 45 by
      // 120 * 384 / 512 = 90.
      drawableWidth = drawableWidth * canvasWidth / STANDARD_SIZE;
      drawableHeight = drawableHeight * canvasWidth / STANDARD_SIZE;
      canvas.save();
      canvas.translate(anchorX * canvasWidth - drawableWidth / 2, anchorY * canvasWidth - drawableHeight / 2);
      canvas.rotate(rotateDegree, drawableWidth / 2, drawableHeight / 2);
      drawable.setBounds(0, 0, (int) drawableWidth, (int) drawableHeight);
      drawable.draw(canvas);
      canvas.restore();
    }
  }

  /**
   * Returns null when no digit set is loaded; callers then skip that digit, and num must be a
   * valid index into the set.
   */
  private Drawable getNumberDrawable(int num) {
    if (mDigitalDrawables != null) {
      return mDigitalDrawables[num];
    }
    return null;
  }

  /**
   * An empty name returns null without opening anything; an IOException is logged and also gives
   * null, and the stream is closed in every case.
   */
  private Drawable getDrawableFromAssets(String name) {
    InputStream is = null;
    Drawable d = null;
    try {
      if (!TextUtils.isEmpty(name)) {
        is = getContext().getAssets().open(name);
        d = Drawable.createFromStream(is, null);
      }
    } catch (IOException e) {
      Log.w(TAG, "Error get drawable from assets path = " + name);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          //Ignore this
        }
      }
    }
    return d;
  }

  /**
   * Names are relative to baseDir; the layout's isFromAssets flag picks the asset manager, and
   * without a layout the name is read as a file path. An empty name returns null.
   */
  private Drawable getDrawable(String baseDir, String name) {
    if (!TextUtils.isEmpty(name)) {
      if (mData != null && mData.isFromAssets) {
        return getDrawableFromAssets(baseDir + "/" + name);
      } else {
        return Drawable.createFromPath(baseDir + "/" + name);
      }
    }
    return null;
  }

  /**
   * Same scaling as drawImage's layout branch: 20 px at density 3 on a 384-wide canvas gives 20 *
   * 3 * 384 / 512 = 45.
   */
  private float getDrawableWidth(Drawable drawable, int canvasWidth) {
    float scale = getResources().getDisplayMetrics().density;
    int width = drawable.getIntrinsicWidth();
    return (width * scale) * canvasWidth / STANDARD_SIZE;
  }

  private float getDrawableHeight(Drawable drawable, int canvasWidth) {
    float scale = getResources().getDisplayMetrics().density;
    int height = drawable.getIntrinsicHeight();
    return (height * scale) * canvasWidth / STANDARD_SIZE;
  }

  @WorkerThread
  private Drawable downloadAndLoadResource(String url, String faceId) {
    // Empty inputs return null before any folder is created or download is attempted.
    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(faceId)) {
      return null;
    }
    // Each face gets its own subfolder of the DIY temporary folder, created on first use.
    File parentDir = new File(DiyManager.getInstance().getDiyTmpDir(), faceId);
    if (!parentDir.isDirectory()) {
      parentDir.mkdirs();
    }
    String targetPath = parentDir.getAbsolutePath();
    String fileName;
    // The file name is everything after the last slash, so two URLs that end in the same name
    // write to the same file in a face's folder.
    int index = url.lastIndexOf("/");
    if (index != -1) {
      fileName = url.substring(index + 1, url.length());
    } else {
      fileName = url;
    }
    // downloadFile swallows its errors, so decoding goes ahead on whatever file is at the path,
    // which may come from an earlier download.
    downloadFile(url, targetPath, fileName);
    String filePath = targetPath + "/" + fileName;
    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
    // A BitmapDrawable is returned for any non-empty inputs, so callers get a non-null drawable
    // whether or not decoding succeeded.
    return new BitmapDrawable(bitmap);
  }

  @WorkerThread
  private void downloadFile(String url, String targetPath, String fileName) {
    InputStream inputStream = null;
    FileOutputStream fos = null;
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      // Only a connect timeout of 3 s is set; reading the body has no timeout here.
      conn.setConnectTimeout(3 * 1000);
      conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
      inputStream = conn.getInputStream();
      // The whole body is held in memory before the file is opened, so a failed read creates no
      // new file.
      byte[] data = readInputStream(inputStream);
      File file = new File(targetPath);
      if (!file.exists()) {
        // mkdir creates only the last level, which is enough because downloadAndLoadResource
        // already made the folder tree.
        file.mkdir();
      }

      File imageFile = new File(file + File.separator + fileName);
      fos = new FileOutputStream(imageFile);
      fos.write(data);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // The output file is closed first, then the network stream; a close failure is ignored.
      try {
        if (fos != null) {
          fos.close();
        }
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException e) {
        //Ignore this
      }
    }
  }

  @WorkerThread
  private static byte[] readInputStream(InputStream inputStream) throws IOException {
    byte[] buffer = new byte[8912];
    int len;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // read returns -1 only at end of stream, so the whole response is copied chunk by chunk.
    while ((len = inputStream.read(buffer)) != -1) {
      bos.write(buffer, 0, len);
    }
    // Closing a ByteArrayOutputStream has no effect; the bytes stay available to toByteArray.
    bos.close();
    return bos.toByteArray();
  }

  private int getPosition(float percent, int canvasWidth) {
    // The fraction is multiplied by the width and truncated: 0.25 on a 454-wide canvas gives
    // 113.5, stored as 113.
    return (int) (percent * canvasWidth);
  }
}
