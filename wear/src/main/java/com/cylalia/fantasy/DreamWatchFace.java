/*
 * Runs a Wear canvas watch face whose whole look comes from a face package: a JSON config plus
 * images and fonts stored flat in one folder per face, or a built-in assets face when no config
 * file exists. The Engine loads the selected face's drawables in init and loadResources, then
 * onDraw stacks background, battery, date, time, text, step, weather and hand layers, placing each
 * one relative to a 512-pixel design square. New faces arrive as zip assets through the Wearable
 * data layer. They are unpacked, added to a recent list kept in Settings and switched to through
 * doChangeWatchFace, which a local broadcast can also trigger. A single worker thread loads slower
 * images and posts a redraw, while a Handler redraws on a fixed period only while the face is
 * visible and interactive.
 */
package com.cylalia.fantasy;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.SystemProviders;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.cylalia.fantasy.bean.RecentInfo;
import com.cylalia.fantasy.bean.TimePeriod;
import com.cylalia.fantasy.bean.WatchFaceData;
import com.cylalia.fantasy.bean.WeatherInfo;
import com.cylalia.fantasy.transport.TransmitionClient;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds the constants shared with the Engine and gives the platform a new Engine from
 * onCreateEngine; all drawing, sync and file state lives in the Engine instance.
 */
public class DreamWatchFace extends CanvasWatchFaceService {

    private static final String TAG = "DreamWatchFace";

    /**
     * Design width in pixels that face images are authored for. getDrawableWidth and
     * getDrawableHeight scale a bitmap by screenWidth / 512, so a 100-pixel-wide hand on a
     * 390-pixel screen is drawn 76 pixels wide (100 * 390 = 39000, integer-divided by 512).
     */
    private static final int STANDARD_SIZE = 512;
    /**
     * Local-broadcast action and its extra: the extra carries the folder name of the face to
     * switch to. mChangeFaceReceiver handles it, and it is registered at the end of onCreate.
     */
    public static final String ACTION_CHAGE_FACE = "com.cylalia.fantasy.ACTION_CHAGE_FACE";
    public static final String EXTRA_FACE_NAME = "face_name";
    /**
     * 最多保持30个表盘，如果超过了这个大小，后面缓存的表盘替换掉前面最长时间未使用的表盘
     */
    private static final int MAX_DIR_COUNT = 30;

    /**
     * Handler message codes. MSG_UPDATE_TIME drives the periodic redraw loop, and MSG_SHOW_TIME
     * ends the start-up delay that mData.timeDelay sets.
     */
    private static final int MSG_UPDATE_TIME = 0;
    private static final int MSG_SHOW_TIME = 1;
    /**
     * Complication slot id for the platform step-count provider. onCreate makes it the default
     * provider and activates it, and onComplicationDataUpdate reads its short text.
     */
    private static final int COMPLICATION_ID_STEP = 0;


    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Holds the Engine only through a weak reference, so delayed messages still queued do not keep
     * a destroyed Engine reachable; a message that arrives after the Engine is collected is
     * dropped.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<Engine> mWeakReference;

        public EngineHandler(Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            Engine engine = mWeakReference.get();
            if (engine != null) {
                // Any other message code is ignored.
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                    case MSG_SHOW_TIME:
                        engine.beginToShowTime();
                        break;
                }
            }
        }
    }

    /**
     * One instance per drawing surface. It is also the callback for the Google API client, the
     * data, message and node listeners and preference changes. It registers itself in onCreate and
     * onConnected and removes itself in onDestroy.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
            DataApi.DataListener, MessageApi.MessageListener, NodeApi.NodeListener,
            SharedPreferences.OnSharedPreferenceChangeListener {

        static final String SUFFIX_PNG = ".png";

        /**
         * Per-face hand images. Any of them may be null when the config leaves the name empty or
         * the file cannot be decoded, and the hand draw methods then skip that image.
         */
        Drawable mMinuteDrawable;
        Drawable mMinuteShadowDrawable;
        Drawable mAmbientMinuteDrawable;
        Drawable mSecondDrawable;
        Drawable mSecondShadowDrawable;

        Drawable mHourDrawable;
        Drawable mHourShadowDrawable;
        Drawable mAmbientHourDrawable;

        /**
         * Week-day and month images. onDraw loads them again when the calendar's day or month
         * differs from mCurrentWeekDay or mCurrentMonth.
         */
        Drawable mWeekDrawable;
        Drawable mMonthDrawable;

        /**
         * mAmbientBackgroundDrawable is not loaded by loadResources. It is loaded lazily on the
         * first ambient frame after a face change.
         */
        Drawable mBackgroundDrawable;
        Drawable mAmbientBackgroundDrawable;

        /**
         * mBatteryDrawable follows mCurrentBatteryDrawableIndex. mPercentDrawable is loaded lazily
         * by drawBatteryText the first time battery text is shown.
         */
        Drawable mBatteryDrawable;
        Drawable mPercentDrawable;

        /**
         * Set in loadResources when weather is known. The weather icon is reloaded on the worker
         * thread whenever a weather message arrives.
         */
        Drawable mPm25Drawable;
        Drawable mWeatherDrawable;

        /**
         * Config of the current face. init leaves it null when no config file exists, and
         * loadResources then replaces it with a built-in default, so it is not null once a face
         * has loaded.
         */
        WatchFaceData mData;

        /**
         * Redraw period of the interactive timer. loadResources uses the config's updateInterval
         * when positive, else one minute if the face has no second hand, else one second.
         */
        private long mUpdateRateMillis = TimeUnit.SECONDS.toMillis(1);
        /**
         * Reused calendar that onDraw sets to the current time at the start of each frame. It is
         * replaced in the new zone on a time-zone broadcast and rebuilt whenever the face becomes
         * visible.
         */
        Calendar mCalendar;
        /**
         * Guards registerReceiver and unregisterReceiver, so the time-zone and battery receiver is
         * registered at most once while visible.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        /**
         * True while the interruption filter is INTERRUPTION_FILTER_NONE, as updated in
         * onInterruptionFilterChanged.
         */
        boolean mMute;
        /**
         * Low-bit ambient flag copied from the platform properties in onPropertiesChanged.
         */
        boolean mLowBitAmbient;
        /**
         * 表盘资源的父目录
         */
        String mBaseDir;
        /**
         * Persistent store for the current face name, the last weather JSON and the recent-face
         * list. onCreate registers the Engine as its change listener.
         */
        private Settings mSettings;
        private EngineHandler mHandler;

        /**
         * 当前界面的天气
         */
        WeatherInfo mWeatherInfo;

        /**
         * Battery percentage clamped to 0..100 by the battery broadcast, and the battery image
         * index that is currently loaded.
         */
        int mBatteryLevel;
        int mCurrentBatteryDrawableIndex;

        /*======================表盘轮播背景图使用================*/
        final List<Drawable> mBackgroundDrawables = new ArrayList<>();
        /**
         * Index into mBackgroundDrawables of the frame onDraw shows next, and the number of
         * finished carousel passes, which canLoop compares with mData.loopCount. Both are reset on
         * a face change and when the animation stops.
         */
        int mCurrentBackgroundIndex = 0;
        int mLoopCount = 0;

        /*======================延迟显示时间使用==================*/
        boolean mCanDrawTime = true;

        /**
         * 表盘资源中定义的字体
         */
        List<Paint> mPaints = new ArrayList<>();

        /**
         * Shared with TransmitionClient in onCreate, so outgoing messages use the same connection.
         * Data, message and node listeners are added only in onConnected.
         */
        private GoogleApiClient mClient;

        /**
         * 该数组用于缓存步数中使用到的数字图片，以提升性能
         */
        private Drawable[] mStepDrawables;

        /**
         * 当前小时和分钟是为了判断是否需要重新加载背景图使用的
         */
        int mCurrentHour;
        /**
         * Hour and minute of the last drawn frame, recorded at the end of onDraw.
         * needReloadResources compares the stored hour's time period with the current one.
         */
        int mCurrentMinute;
        /*============================================================*/

        /*======================是否需要加载星期英文使用的====================*/
        int mCurrentWeekDay;
        /*==================================================================*/

        /*===========================加载月份需要==========================*/
        int mCurrentMonth;
        /*=================================================================*/

        /**
         * 手表时区及电量变化监听
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            // One receiver serves both the time-zone broadcast and the battery broadcast;
            // registerReceiver adds it with two filters.
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                    // Rebuilds the calendar in the zone named by the broadcast extra, so the next
                    // frame already uses local time.
                    mCalendar = Calendar.getInstance(TimeZone.getTimeZone(
                            intent.getStringExtra("time-zone")));
                    mCalendar.setTimeInMillis(System.currentTimeMillis());
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

                    // A level of 45 on a scale of 50 gives 45 * 100 / 50 = 90. The result is
                    // clamped to 0..100 so chooseBatteryImage and drawBatteryText get a value in
                    // range; level -1 with scale 100 becomes 0.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    mBatteryLevel = level * 100 / scale;
                    if(mBatteryLevel < 0) {
                        mBatteryLevel = 0;
                    } else if(mBatteryLevel > 100) {
                        mBatteryLevel = 100;
                    }
                    // Redraws so the battery image and battery text pick up the new level.
                    invalidate();
                }
            }
        };

        /**
         * 表盘变更的广播
         */
        final BroadcastReceiver mChangeFaceReceiver = new BroadcastReceiver() {

            // An empty name is ignored. Otherwise only the first recent entry with that name gets
            // a fresh timestamp, the whole list is saved and the face is switched. A name that is
            // not in the list still switches, but no entry is added.
            @Override
            public void onReceive(Context context, Intent intent) {
                //change watch face.
                if (ACTION_CHAGE_FACE.equals(intent.getAction())) {
                    String watchFace = intent.getStringExtra(EXTRA_FACE_NAME);
                    if (TextUtils.isEmpty(watchFace)) {
                        return;
                    }
                    //更新列表中的时间戳
                    List<RecentInfo> list = DreamApplication.getInstance().getRecentList();
                    for (RecentInfo info : list) {
                        if (watchFace.equals(info.name)) {
                            info.timestamp = System.currentTimeMillis();
                            break;
                        }
                    }
                    // Saves the list before switching, so the recent order is stored even if
                    // loading the new face logs errors.
                    mSettings.setRecentList(JSON.toJSONString(list));
                    doChangeWatchFace(watchFace);
                }
            }
        };

        private ExecutorService mThreadPool;

        /**
         * Threads are named "WatchFace #1", "WatchFace #2" and so on. Because the executor is
         * single-threaded, a new thread is made only when the previous one has ended.
         */
        private final ThreadFactory mThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r, "WatchFace #" + mCount.getAndIncrement());
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // A single worker runs the image loads for carousel frames, step digits and weather
            // images in the order they were submitted, one after another.
            mThreadPool = Executors.newSingleThreadExecutor(mThreadFactory);
            // connect() returns at once. onConnected or onConnectionFailed is called later, and
            // the Wearable listeners are added only then.
            mClient = new GoogleApiClient.Builder(DreamWatchFace.this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mClient.connect();
            TransmitionClient.getInstance().setClient(mClient);
            // The Engine listens for preference changes, and onDestroy removes it again.
            mSettings = new Settings();
            mSettings.registerChangeListener(this);
            mHandler = new EngineHandler(this);
            // Restores the last saved weather. JSON that is missing or fails to parse falls back
            // to createDefaultWeatherInfo, so mWeatherInfo is not null before loadResources picks
            // the weather icon.
            String json = mSettings.getWeatherInfo();
            try {
                mWeatherInfo = JSON.parseObject(json, WeatherInfo.class);
            } catch (Exception e) {
                Log.e(TAG, "Error when parse weather info, " + json, e);
            }
            if (mWeatherInfo == null) {
                //创建一个默认的
                mWeatherInfo = createDefaultWeatherInfo();
            }
            // Short card peek, background shown for interruptive cards, and system time hidden,
            // because the face draws its own time.
            setWatchFaceStyle(new WatchFaceStyle.Builder(DreamWatchFace.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false).build());
            // Step counts arrive as short-text complication data, which onComplicationDataUpdate
            // parses into mStepCount.
            setDefaultSystemComplicationProvider(COMPLICATION_ID_STEP,
                    SystemProviders.STEP_COUNT,
                    ComplicationData.TYPE_SHORT_TEXT);
            //激活步数属性
            setActiveComplications(COMPLICATION_ID_STEP);

            // The calendar must exist before init, because loadResources reads the day, month and
            // hour from it.
            mCalendar = Calendar.getInstance();
            init();
            // Registered last, after init has loaded the first face, and unregistered in
            // onDestroy.
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .registerReceiver(mChangeFaceReceiver,
                            new IntentFilter(ACTION_CHAGE_FACE));
        }

        /**
         * Fallback weather used when nothing valid is stored or received. Because pm25 is null,
         * the PM2.5 layer is skipped until real data arrives.
         */
        private WeatherInfo createDefaultWeatherInfo() {
            WeatherInfo info = new WeatherInfo();
            info.weather = "晴";
            info.temperature = "10";
            info.pm25 = null;
            return info;
        }

        /**
         * Frees the previous face's bitmaps first, then reads the config of the face named in
         * Settings. A missing config file leaves mData null, and loadResources then builds the
         * assets-based default face.
         */
        private void init() {
            resetAll();
            String parentDir = getWatchfaceSaveDir();
            Log.d(TAG, "parentDir=" + parentDir);
            // For a face named "f1" the path is "<save dir>/f1/watchface_config.json".
            String configPath = parentDir + "/" + mSettings.getCurrentWatchFace()
                    + "/watchface_config.json";
            File configFile = new File(configPath);
            if (configFile.exists()) {
                mData = Util.fromJsonFile(configFile);
            } else {
                mData = null;
            }
            loadResources();
        }

        /**
         * Picks mBaseDir and fills the drawables in one of three ways: the built-in default, one
         * set of images from the config, or the time-period entry covering the current hour. It
         * then sets mUpdateRateMillis and starts the step-digit load. onDraw calls it again when
         * the hour moves into another period.
         */
        private void loadResources() {
            String parentDir = getWatchfaceSaveDir();
            String currentWatchFace = mSettings.getCurrentWatchFace();
            // "default" is a folder inside the app assets. The default config created below sets
            // isFromAssets, so getDrawable opens "default/bg.jpg" from the assets and not from
            // storage.
            if (mData != null) {
                //文件夹名
                mBaseDir = parentDir + "/" + currentWatchFace;
            } else {
                mBaseDir = "default";
            }
            // The built-in face has only a background and digital time, centred horizontally at
            // 15% of the design height; it has no hands or date images.
            if (this.mData == null) {
                mData = new WatchFaceData();
                mData.isFromAssets = true;
                mData.background = "bg.jpg";
                mData.showTime = true;
                mData.timePositionX = 0.5f;
                mData.timePositionY = 0.15f;
                mBackgroundDrawable = getDrawable(mBaseDir, chooseBackground());
                // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives 0 to 6, the index that
                // Util.getWeekDayResourceName receives.
                mCurrentWeekDay = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
                mCurrentMonth = mCalendar.get(Calendar.MONTH);
            } else {
                // Each config font becomes one Paint in mPaints, in the order of mData.fonts. Text
                // layers pick a Paint by that index, and an index outside the list skips the text.
                if (mData.fonts != null) {
                    for (String font : mData.fonts) {
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        // saveWatchFace unpacks every entry, fonts too, flat into the face folder.
                        paint.setTypeface(Typeface.createFromFile(mBaseDir + "/" + font));
                        mPaints.add(paint);
                    }
                }
                // Without time periods, one set of images serves all day. With time periods, each
                // period carries its own background and hands.
                if (mData.timePeriods == null) {
                    mBackgroundDrawable = getDrawable(mBaseDir, chooseBackground());
                    // The carousel frames are loaded on the worker thread, so until they are ready
                    // onDraw shows the single background just loaded.
                    loadBackgroundDrawables();
                    mHourDrawable = getDrawable(mBaseDir, mData.hourHand);
                    mAmbientHourDrawable = getDrawable(mBaseDir, mData.ambientHourHand);
                    mHourShadowDrawable = getDrawable(mBaseDir, mData.hourHandShadow);
                    mMinuteDrawable = getDrawable(mBaseDir, mData.minuteHand);
                    mAmbientMinuteDrawable = getDrawable(mBaseDir, mData.ambientMinuteHand);
                    mMinuteShadowDrawable = getDrawable(mBaseDir, mData.minuteHandShadow);
                    mSecondDrawable = getDrawable(mBaseDir, mData.secondHand);
                    mSecondShadowDrawable = getDrawable(mBaseDir, mData.secondHandShadow);
                    // Records the day and month whose images are loaded now; onDraw compares
                    // against them.
                    mCurrentWeekDay = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
                    mCurrentMonth = mCalendar.get(Calendar.MONTH);
                    mWeekDrawable = getDrawable(mBaseDir, Util.getWeekDayResourceName(mCurrentWeekDay));
                    mMonthDrawable = getDrawable(mBaseDir, Util.getMonthResourceName(mCurrentMonth));
                } else {
                    // isTimePeriodMode also requires a non-empty list, so an empty timePeriods
                    // list loads neither background nor hands here.
                    if (isTimePeriodMode()) {
                        // Sets the calendar to now, because loadResources can run from onCreate or
                        // a face change before any onDraw has done it.
                        mCalendar.setTimeInMillis(System.currentTimeMillis());
                        int hour = Util.getHour(mCalendar);
                        // getHourPeriodIndex returns 0 when no period covers the hour, so the
                        // first period's images are used then.
                        int index = getHourPeriodIndex(hour, mData.timePeriods);
                        mBackgroundDrawable = getDrawable(mBaseDir, mData.timePeriods.get(index).background);
                        mHourDrawable = getDrawable(mBaseDir, mData.timePeriods.get(index).hourHand);
                        mAmbientHourDrawable = getDrawable(mBaseDir, mData.timePeriods.get(index).ambientHourHand);
                        mHourShadowDrawable = getDrawable(mBaseDir, mData.timePeriods.get(index).hourHandShadow);
                        mMinuteDrawable = getDrawable(mBaseDir, mData.timePeriods.get(index).minuteHand);
                        mAmbientMinuteDrawable = getDrawable(mBaseDir, mData.timePeriods.get(index).ambientMinuteHand);
                        mMinuteShadowDrawable = getDrawable(mBaseDir, mData.timePeriods.get(index).minuteHandShadow);
                        mSecondDrawable = getDrawable(mBaseDir, mData.timePeriods.get(index).secondHand);
                        mSecondShadowDrawable = getDrawable(mBaseDir, mData.timePeriods.get(index).secondHandShadow);
                    }
                }
                // The weather icon file name is Util.getWeatherStatus(mWeatherInfo) plus ".png",
                // looked up in the face folder.
                if(mWeatherInfo != null) {
                    mPm25Drawable = getDrawable(mBaseDir, mData.pm25Icon);
                    mWeatherDrawable = getDrawable(mBaseDir, Util.getWeatherStatus(mWeatherInfo) + SUFFIX_PNG);
                }
            }

            // For example, updateInterval 50 redraws every 50 ms. With 0 the presence of a second
            // hand decides between one second and one minute.
            if (mData != null && mData.updateInterval > 0) {
                mUpdateRateMillis = mData.updateInterval;
            } else if (mSecondDrawable == null) {
                mUpdateRateMillis = TimeUnit.MINUTES.toMillis(1);
            } else {
                mUpdateRateMillis = TimeUnit.SECONDS.toMillis(1);
            }
            // Step digits belong to the face, so they are loaded again from the new mBaseDir.
            initStepDrawables();
        }

        /**
         * Recycles the bitmaps of every cached drawable and nulls the fields, so the previous
         * face's images are released before new ones load. It also clears the carousel, fonts and
         * step digits and resets the counters.
         */
        private void resetAll() {
            recycleDrawable(mBackgroundDrawable);
            mBackgroundDrawable = null;
            recycleDrawable(mAmbientBackgroundDrawable);
            mAmbientBackgroundDrawable = null;
            recycleDrawable(mHourDrawable);
            mHourDrawable = null;
            recycleDrawable(mHourShadowDrawable);
            mHourShadowDrawable = null;
            recycleDrawable(mMinuteDrawable);
            mMinuteDrawable = null;
            recycleDrawable(mMinuteShadowDrawable);
            mMinuteShadowDrawable = null;
            recycleDrawable(mSecondDrawable);
            mSecondDrawable = null;
            recycleDrawable(mSecondShadowDrawable);
            mSecondShadowDrawable = null;

            recycleDrawable(mWeekDrawable);
            mWeekDrawable = null;
            recycleDrawable(mMonthDrawable);
            mMonthDrawable = null;

            recycleDrawable(mBatteryDrawable);
            mBatteryDrawable = null;
            recycleDrawable(mPercentDrawable);
            mPercentDrawable = null;

            recycleDrawable(mPm25Drawable);
            mPm25Drawable = null;

            recycleDrawable(mWeatherDrawable);
            mWeatherDrawable = null;

            // Step digits are recycled one by one, then the array is dropped, so drawStepImage
            // returns early until the worker publishes a new array.
            if (mStepDrawables != null) {
                for (Drawable drawable : mStepDrawables) {
                    recycleDrawable(drawable);
                }
                mStepDrawables = null;
            }

            for (Drawable drawable : mBackgroundDrawables) {
                recycleDrawable(drawable);
            }
            mBackgroundDrawables.clear();

            mLoopCount = 0;
            mCurrentBackgroundIndex = 0;
            mPaints.clear();
            // -1 matches no real day (0 to 6) or month (0 to 11), so the week and month images
            // count as changed afterwards.
            mCurrentWeekDay = -1;
            mCurrentMonth = -1;
        }

        /**
         * Only a BitmapDrawable whose bitmap is not yet recycled is recycled; other drawable types
         * are left alone. A recycled bitmap must not be drawn again, which is why callers null the
         * field straight after.
         */
        private void recycleDrawable(Drawable drawable) {
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }

        /**
         * True only for faces with time periods when the period covering the last drawn hour
         * differs from the period for the current hour. With periods [0,12) and [12,24), a frame
         * at 11:59 followed by one at 12:00 maps index 0 to index 1 and triggers a reload.
         */
        private boolean needReloadResources() {
            return mData != null && mData.timePeriods != null && !mData.timePeriods.isEmpty()
                        && getHourPeriodIndex(mCurrentHour, mData.timePeriods)
                        != getHourPeriodIndex(Util.getHour(mCalendar), mData.timePeriods);
        }

        /**
         * Returns the first period with startHour <= hour < endHour, so endHour is exclusive. A
         * period that wraps midnight, such as 22 to 6, matches no hour. For hour 12 with [0,12)
         * and [12,24) the result is 1, and no match at all gives 0.
         */
        private int getHourPeriodIndex(int hour, List<TimePeriod> timePeriods) {
            for (int index = 0; index < timePeriods.size(); index++) {
                TimePeriod period = timePeriods.get(index);
                if (period.startHour <= hour && period.endHour > hour) {
                    return index;
                }
            }
            return 0;
        }

        /**
         * Loads every carousel frame on the worker thread into mBackgroundDrawables while holding
         * its lock, then posts a redraw. When the config lists no backgrounds the task does
         * nothing and onDraw keeps the single background.
         */
        private void loadBackgroundDrawables() {

            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (mData != null && mData.backgrounds != null && !mData.backgrounds.isEmpty()) {
                        synchronized (mBackgroundDrawables) {
                            mBackgroundDrawables.clear();
                            for (String background : mData.backgrounds) {
                                // A frame that cannot be loaded is added as null. drawBackground
                                // returns for null, so that frame shows only the black fill.
                                mBackgroundDrawables.add(getDrawable(mBaseDir, background));
                            }
                        }
                        postInvalidate();
                    }
                }
            });

        }

        /**
         * Tears down in reverse of setup: stop the redraw timer, drop the preference, broadcast
         * and Wearable listeners, disconnect, free the bitmaps and stop the worker thread.
         */
        @Override
        public void onDestroy() {
            mHandler.removeMessages(MSG_UPDATE_TIME);
            mSettings.unregisterChangeListener(this);
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(mChangeFaceReceiver);
            Wearable.DataApi.removeListener(mClient, this);
            Wearable.MessageApi.removeListener(mClient, this);
            Wearable.NodeApi.removeListener(mClient, this);
            mClient.disconnect();
            resetAll();
            // shutdownNow drops queued loads and interrupts the one that is running.
            mThreadPool.shutdownNow();
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);

            // Defaults to false when the platform does not supply the property.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        /**
         * In ambient mode the redraw timer is stopped, so this per-minute tick from the platform
         * is what moves the display.
         */
        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            invalidate();
            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();

            // Leaving ambient restarts the carousel at frame 0 and the start-up time delay.
            // Entering ambient resets the carousel counters.
            if (!inAmbientMode) {
                onBackgroundAnimationStart();
            } else {
                onBackgroundAnimationStop();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            Log.d(TAG, "onVisibilityChanged: " + visible);
            if (visible) {
                // Receivers are registered only while visible, and the sticky battery broadcast
                // delivers the current level as soon as the receiver is registered.
                registerReceiver();
                // Update time zone in case it changed while we weren't visible.
                mCalendar = Calendar.getInstance();
                onBackgroundAnimationStart();
            } else {
                unregisterReceiver();
                onBackgroundAnimationStop();
            }
            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        /**
         * 更新步数信息
         */
        @Override
        public void onComplicationDataUpdate(
                int complicationId, ComplicationData complicationData) {
            super.onComplicationDataUpdate(complicationId, complicationData);
            switch (complicationId) {
                case COMPLICATION_ID_STEP:
                    try {
                        // The short text must be a plain integer. Text such as "1,234", or data
                        // without short text, throws and is silently ignored, so the previous
                        // count stays. Only a changed count starts a new digit load.
                        int stepCount = Integer.parseInt(complicationData
                                .getShortText().getText(getApplicationContext(), System.currentTimeMillis()).toString());
                        if (mStepCount != stepCount) {
                            mStepCount = stepCount;
                            initStepDrawables();
                        }
                    } catch (Exception e) {

                    }
                    break;
            }
        }

        /**
         * Digit images are named digit + stepSuffix + ".png", for example "7_step.png" when
         * stepSuffix is "_step". Nothing is loaded unless the face shows step images.
         */
        private void initStepDrawables() {
            if (mData != null && mData.showStepImage) {
                final String baseDir = mBaseDir;
                final String stepSuffix = mData.stepSuffix;
                mThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The array is filled first and published when full, with the face read
                        // when the load was asked for, so a face change meanwhile (resetAll) never
                        // meets a half-filled array. It reruns for every step count change,
                        // reloading all ten images on the loader thread.
                        Drawable[] drawables = new Drawable[10];
                        for (int index = 0; index < 10; index++) {
                            drawables[index] = getNumberDrawable(baseDir,
                                    index,
                                    stepSuffix);
                        }
                        mStepDrawables = drawables;
                        postInvalidate();
                    }
                });
            }
        }

        /**
         * Restarts the carousel at frame 0. If the config sets timeDelay in milliseconds, it hides
         * every layer above the background until MSG_SHOW_TIME arrives. A pending MSG_SHOW_TIME is
         * removed first, so only one delay runs at a time.
         */
        private void onBackgroundAnimationStart() {
            mCurrentBackgroundIndex = 0;
            if (mData != null && mData.timeDelay > 0) {
                mCanDrawTime = false;
                if (mHandler.hasMessages(MSG_SHOW_TIME)) {
                    mHandler.removeMessages(MSG_SHOW_TIME);
                }
                mHandler.sendEmptyMessageDelayed(MSG_SHOW_TIME, mData.timeDelay);
            }
        }

        /**
         * Acts only for carousel faces: it resets the pass counter and frame index and redraws, so
         * the next animation starts from the first frame.
         */
        private void onBackgroundAnimationStop() {
            if (mData != null && mData.backgrounds != null && !mData.backgrounds.isEmpty()) {
                mLoopCount = 0;
                mCurrentBackgroundIndex = 0;
                invalidate();
            }
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only INTERRUPTION_FILTER_NONE counts as muted, and a redraw happens only when that
            // state changes.
            boolean inMuteMode = (interruptionFilter == INTERRUPTION_FILTER_NONE);

            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                invalidate();
            }
        }

        /**
         * Draws one frame in a fixed layer order: black fill, then the ambient, carousel or single
         * background. Unless the start-up delay is active, it continues with battery, date, time,
         * date text, steps, PM2.5, temperature and weather icon, and finally the three hands in
         * priority order.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            mCalendar.setTimeInMillis(System.currentTimeMillis());

            // A change of time period reloads every period image on the drawing thread, in the
            // middle of this frame.
            if(needReloadResources()) {
                loadResources();
            }

            // The week and month images are looked up again whenever the current day or month
            // differs from the stored values.
            if (mCurrentWeekDay != (mCalendar.get(Calendar.DAY_OF_WEEK) - 1)) {
                mWeekDrawable = getDrawable(mBaseDir, Util.getWeekDayResourceName(mCalendar.get(Calendar.DAY_OF_WEEK) - 1));
            }

            if (mCurrentMonth != mCalendar.get(Calendar.MONTH)) {
                mMonthDrawable = getDrawable(mBaseDir, Util.getMonthResourceName(mCalendar.get(Calendar.MONTH)));
            }

            // The black fill shows wherever a background does not cover the canvas, for example
            // the side bars drawBackground leaves when an image is narrower than the screen.
            canvas.drawColor(Color.BLACK);
            int width = canvas.getWidth();
            boolean inAmbientMode = isInAmbientMode();
            if (inAmbientMode) {

                // The ambient background is loaded on the first ambient frame, and ambient mode
                // falls back to the normal background when the face has none.
                if (mAmbientBackgroundDrawable == null && mData != null) {
                    mAmbientBackgroundDrawable = getDrawable(mBaseDir, mData.ambientBackground);
                }
                if (mAmbientBackgroundDrawable != null) {
                    drawBackground(canvas, bounds, mAmbientBackgroundDrawable);
                } else if (mBackgroundDrawable != null) {
                    drawBackground(canvas, bounds, mBackgroundDrawable);
                }
            } else {
                // The carousel advances one frame per onDraw, so its speed follows
                // mUpdateRateMillis. With 3 frames and loopCount 2, frames 0, 1, 2 play,
                // mLoopCount becomes 1 and the index wraps to 0. After the second pass mLoopCount
                // is 2, canLoop is false and the index stays on frame 2.
                if (!mBackgroundDrawables.isEmpty()) {

                    int count = mBackgroundDrawables.size();
                    drawBackground(canvas, bounds, mBackgroundDrawables.get(mCurrentBackgroundIndex));
                    mCurrentBackgroundIndex++;
                    if (mCurrentBackgroundIndex >= count) {
                        mLoopCount++;
                        if (canLoop()) {
                            mCurrentBackgroundIndex %= count;
                        } else {
                            mCurrentBackgroundIndex = count - 1;
                        }
                    }
                } else if (mBackgroundDrawable != null) {
                    drawBackground(canvas, bounds, mBackgroundDrawable);
                }
            }

            // While the start-up delay is active, only the background is drawn; beginToShowTime
            // lifts the delay.
            if(!mCanDrawTime) {return;}

            // Battery, day, month, date and week layers are drawn only in interactive mode.
            if (!inAmbientMode && mData != null) {
                //画电量
                drawBatteryImage(canvas);
                //画电量文字
                drawBatteryText(canvas);

                //画日期
                if (mData.showDay) {
                    drawSingleNumber(canvas, mCalendar.get(Calendar.DAY_OF_MONTH), mData.daySuffix,
                            mData.dayPositionX, mData.dayPositionY, mData.dayRotateDegree);
                }
                //画月份
                if (mData.showMonth) {
                    drawImage(canvas, mMonthDrawable, mData.monthPositionX, mData.monthPositionY, mData.monthRotateDegree);
                }
                //画月份和日期
                if (mData.showDate) {
                    // Calendar.MONTH is zero-based, so 1 is added to show January as 1.
                    drawPairNumber(canvas, mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DAY_OF_MONTH), mData.dateSuffix,
                            mData.datePositionX, mData.datePositionY);
                }
                //画星期
                if (mData.showWeek && mWeekDrawable != null) {
                    drawImage(canvas, mWeekDrawable, mData.weekPositionX, mData.weekPositionY, mData.weekRotateDegree);
                }
            }

            //画时间
            if (mData != null && mData.showTime) {
                // The time is drawn in ambient mode too, using the ambient digit set named by
                // ambientTimeSuffix.
                drawPairNumber(canvas, Util.getHour(mCalendar), mCalendar.get(Calendar.MINUTE),
                        inAmbientMode ? mData.ambientTimeSuffix : mData.timeSuffix,
                        mData.timePositionX, mData.timePositionY, mData.timeRotateDegree);
            }

            if(mData != null && mData.showDateText) {
                drawDateText(canvas);
            }

            if(mData != null && mData.showStepText) {
                drawStepText(canvas);
            }

            if(mData != null && mData.showStepImage) {
                drawStepImage(canvas);
            }

            //画PM2.5
            if (!inAmbientMode && mData != null && mData.showPm25 && mWeatherInfo != null && !TextUtils.isEmpty(mWeatherInfo.pm25)) {
                // Drawn only when the weather has a non-empty PM2.5 value. The icon is centred on
                // its design position with no rotation.
                drawImage(canvas, mPm25Drawable, mData.pm25IconPositionX, mData.pm25IconPositionY, 0);
                // Text color is parsed from a string such as "#FFFFFF", and the align value
                // indexes Paint.Align (0 LEFT, 1 CENTER, 2 RIGHT). Size and position are fractions
                // of the canvas width: size 0.05 on a 400-pixel canvas is 20 pixels.
                if (mData.pm25TextPaintIndex >= 0 && mData.pm25TextPaintIndex <= mPaints.size() - 1) {
                    Paint paint = mPaints.get(mData.pm25TextPaintIndex);
                    paint.setColor(Color.parseColor(mData.pm25TextColor));
                    paint.setTextAlign(Paint.Align.values()[mData.pm25TextAlign]);
                    paint.setTextSize(mData.pm25TextSize * width);
                    String pm25 = mWeatherInfo.pm25;
                    if (!TextUtils.isEmpty(pm25)) {
                        canvas.drawText(pm25, mData.pm25TextPositionX * width, mData.pm25TextPositionY * width, paint);
                    }
                }
            }

            //画气温
            if (mData != null && mData.showTemperature && mWeatherInfo != null) {
                // Uses the same paint-index check as PM2.5, and both coordinates are multiplied by
                // the canvas width.
                if (mData.temperatureTextPaintIndex >= 0 && mData.temperatureTextPaintIndex <= mPaints.size() - 1) {
                    Paint paint = mPaints.get(mData.temperatureTextPaintIndex);
                    paint.setColor(Color.parseColor(mData.temperatureTextColor));
                    paint.setTextAlign(Paint.Align.values()[mData.temperatureTextAlign]);
                    paint.setTextSize(mData.temperatureTextSize * width);
                    String temperatureStr = mWeatherInfo.temperature;
                    if (!TextUtils.isEmpty(temperatureStr)) {
                        // The degree-Celsius sign is appended after the temperature.
                        canvas.drawText(mWeatherInfo.temperature + "°C", mData.temperatureTextPositionX * width,
                                mData.temperatureTextPositionY * width, paint);
                    }
                }
            }

            //画天气
            if (mData != null && mData.showWeatherIcon && mWeatherInfo != null) {
                drawImage(canvas, mWeatherDrawable, mData.weatherIconPositionX, mData.weatherIconPositionY, 0);
            }

            // Hands with lower priority are drawn first and so end up underneath. The six branches
            // cover every ordering, and ties go to the first branch that matches, so equal
            // priorities draw hour, minute, second. For hour 2, minute 0 and second 1, only the
            // fourth branch matches: minute, second, hour.
            int hourHandZIndex = mData != null ? mData.hourHandPriority : 0;
            int minuteHandZIndex = mData != null ? mData.minuteHandPriority : 0;
            int secondHandZIndex = mData != null ? mData.secondHandPriority : 0;
            if (hourHandZIndex <= minuteHandZIndex
                    && minuteHandZIndex <= secondHandZIndex) {
                drawHourHand(canvas);
                drawMinuteHand(canvas);
                drawSecondHand(canvas);
            } else if (hourHandZIndex <= secondHandZIndex
                    && secondHandZIndex <= minuteHandZIndex) {
                drawHourHand(canvas);
                drawSecondHand(canvas);
                drawMinuteHand(canvas);
            } else if (minuteHandZIndex <= hourHandZIndex
                    && hourHandZIndex <= secondHandZIndex) {
                drawMinuteHand(canvas);
                drawHourHand(canvas);
                drawSecondHand(canvas);
            }else if (minuteHandZIndex <= secondHandZIndex
                    && secondHandZIndex <= hourHandZIndex) {
                drawMinuteHand(canvas);
                drawSecondHand(canvas);
                drawHourHand(canvas);
            }else if (secondHandZIndex <= hourHandZIndex
                    && hourHandZIndex <= minuteHandZIndex) {
                drawSecondHand(canvas);
                drawHourHand(canvas);
                drawMinuteHand(canvas);
            }else if (secondHandZIndex <= minuteHandZIndex
                    && minuteHandZIndex <= hourHandZIndex) {
                drawSecondHand(canvas);
                drawMinuteHand(canvas);
                drawHourHand(canvas);
            }

            // Stored after drawing so the next frame's needReloadResources compares against the
            // hour just shown.
            mCurrentHour = Util.getHour(mCalendar);
            mCurrentMinute = mCalendar.get(Calendar.MINUTE);
        }

        /**
         * Scales the image to the canvas size while keeping its aspect ratio and centres it. On a
         * 400x400 canvas, a 400x500 image gives deltaHeight = 500 * 400 / 400 - 400 = 100 and
         * bounds (0, -50, 400, 450). A 500x400 image gives -80 and bounds (0, 40, 400, 360),
         * leaving black bands. The result is written into the caller's bounds.
         */
        private void drawBackground(Canvas canvas, Rect bounds, Drawable background) {
            if (background == null) {
                return;
            }
            //保证原图的长宽比，不拉伸或压缩图片
            int width = canvas.getWidth();
            int height = canvas.getHeight();

            int realWidth = background.getIntrinsicWidth();
            int realHeight = background.getIntrinsicHeight();

            int left;
            int top;
            int right;
            int bottom;
            int deltaWidth;
            int deltaHeight;
            // Wide canvas: the image height is fitted to the canvas height. A 400x400 image on a
            // 480x400 canvas gives deltaWidth -80 and bounds (40, 0, 440, 400).
            if (width > height) {
                deltaWidth = realWidth * height / realHeight - width;
                left = -deltaWidth / 2;
                top = 0;
                right = width + deltaWidth / 2;
                bottom = height;
            } else if (width < height) {
                deltaHeight = realHeight * width / realWidth - height;
                left = 0;
                top = -deltaHeight / 2;
                right = width;
                bottom = height + deltaHeight / 2;
            } else {
                deltaHeight = realHeight * width / realWidth - height;
                left = 0;
                top = -deltaHeight / 2;
                right = width;
                bottom = height + deltaHeight / 2;
            }

            bounds.set(left, top, right, bottom);
            background.setBounds(bounds);
            background.draw(canvas);
        }

        /**
         * loopCount -1 loops without end. Because mLoopCount is raised before this check,
         * loopCount N gives N passes, and both 0 and 1 give a single pass.
         */
        private boolean canLoop() {
            return mData != null
                    && (mData.loopCount == -1
                    || mLoopCount < mData.loopCount);
        }

        /**
         * Runs from MSG_SHOW_TIME after timeDelay; it enables the layers above the background and
         * redraws.
         */
        private void beginToShowTime() {
            mCanDrawTime = true;
            invalidate();
        }

        /**
         * Builds the month number (1 to 12) and the day of month joined with the two literal
         * characters shown. Unlike PM2.5 and temperature, the color here is already an int and the
         * position goes through getRealWidth and getRealHeight.
         */
        private void drawDateText(Canvas canvas) {
            if(!mData.showDateText) {
                return;
            }
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            if (mData.dateTextPaintIndex >= 0 && mData.dateTextPaintIndex <= mPaints.size() - 1) {
                Paint paint = mPaints.get(mData.dateTextPaintIndex);
                paint.setColor(mData.dateTextColor);
                paint.setTextAlign(Paint.Align.values()[mData.dateTextAlign]);
                paint.setTextSize(mData.dateTextSize * width);
                String dateStr = (mCalendar.get(Calendar.MONTH) + 1)
                        + "月"
                        + mCalendar.get(Calendar.DAY_OF_MONTH)
                        + "日";
                canvas.drawText(dateStr, getRealWidth(mData.dateTextPositionX, width, height),
                        getRealHeight(mData.dateTextPositionY, width, height), paint);
            }
        }

        /**
         * 步数
         */
        private int mStepCount = -1;

        /**
         * 画步数文字
         */
        private void drawStepText(Canvas canvas) {
            // Shows "--" while mStepCount is still -1, that is, before any step data has parsed.
            if(!mData.showStepText) {
                return;
            }
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            if (mData.stepTextPaintIndex >= 0 && mData.stepTextPaintIndex <= mPaints.size() - 1) {
                Paint paint = mPaints.get(mData.stepTextPaintIndex);
                paint.setColor(mData.stepTextColor);
                paint.setTextAlign(Paint.Align.values()[mData.stepTextAlign]);
                paint.setTextSize(mData.stepTextSize * width);
                String stepStr = mStepCount >= 0 ? String.valueOf(mStepCount) : "--";
                canvas.drawText(stepStr, getRealWidth(mData.stepTextPositionX, width, height),
                        getRealHeight(mData.stepTextPositionY, width, height), paint);
            }
        }

        /**
         * The guards require step images enabled, a published digit array and a known step count;
         * otherwise nothing is drawn.
         */
        private void drawStepImage(Canvas canvas) {
            if(mData == null || !mData.showStepImage) {
                return;
            }

            if(mStepDrawables == null) {
                return;
            }

            if(mStepCount < 0) {
                return;
            }

            // All ten digit images must be loaded, or nothing is drawn.
            for(Drawable drawable : mStepDrawables) {
                if(drawable == null) {
                    return;
                }
            }

            // All digits use the size of image 0, so each digit fills an equal slot. For 1234 with
            // 20-pixel slots the group is 80 pixels wide, its left edge is shifted to centerX -
            // 40, and it is rotated about its own centre.
            int limitWidth = canvas.getWidth();
            int limitHeight = canvas.getHeight();
            String stepCountStr = String.valueOf(mStepCount);
            int digitCount = stepCountStr.length();
            int digitWidth = (int) getDrawableWidth(mStepDrawables[0], limitWidth);
            int digitHeight = (int) getDrawableHeight(mStepDrawables[0], limitWidth);
            float centerX = getRealWidth(mData.stepPositionX, limitWidth, limitHeight);
            float centerY = getRealHeight(mData.stepPositionY, limitWidth, limitHeight);
            canvas.save();
            canvas.translate(centerX - digitWidth * digitCount / 2f, centerY - digitHeight / 2f);
            canvas.rotate(mData.stepRotateDegree, digitWidth * digitCount / 2f, digitHeight / 2f);
            for (int i = 0; i < digitCount; i++) {
                // Each character of the decimal string is turned back into 0 to 9 to index the
                // digit array.
                Drawable drawable = mStepDrawables[Integer.parseInt(stepCountStr.substring(i, i + 1))];
                drawable.setBounds(i * digitWidth, 0, (i + 1) * digitWidth, digitHeight);
                drawable.draw(canvas);
            }
            canvas.restore();
        }

        /**
         * 画时针及壳
         */
        private void drawHourHand(Canvas canvas) {
            // Ambient mode uses the ambient hour hand when the face has one, otherwise the normal
            // hand.
            Drawable hourHandToDraw = null;
            if (isInAmbientMode() && mAmbientHourDrawable != null) {
                hourHandToDraw = mAmbientHourDrawable;
            } else {
                hourHandToDraw = mHourDrawable;
            }
            if (hourHandToDraw != null) {
                // The angle comes from Util.caculateHourDegree, which is given the time-period
                // flag and the config's isHour24 value.
                float hDegree = Util.caculateHourDegree(mCalendar, isTimePeriodMode(),
                        mData != null && mData.isHour24);

                // When hourHandClockwise is set, the angle's sign is flipped before the shadow and
                // the hand are drawn.
                if (mData != null && mData.hourHandClockwise) {
                    hDegree = -hDegree;
                }
                //非Ambient模式下才画背影
                if (!isInAmbientMode() && mHourShadowDrawable != null) {
                    // The shadow is drawn first, with the same angle, offset from the hand by the
                    // shadow translate fractions of the design square.
                    if (mData != null) {
                        drawImage(canvas, mHourShadowDrawable,
                                mData.hourHandPositionX + mData.hourShadowTranslateX,
                                mData.hourHandPositionY + mData.hourShadowTranslateY, hDegree);
                    }
                }

                drawImage(canvas, hourHandToDraw,
                        mData == null ? 0.5f : mData.hourHandPositionX,
                        mData == null ? 0.5f : mData.hourHandPositionY, hDegree);
            }
        }

        /**
         * 画分针及壳
         */
        private void drawMinuteHand(Canvas canvas) {

            Drawable minuteHandToDraw = null;
            if (isInAmbientMode() && mAmbientMinuteDrawable != null) {
                minuteHandToDraw = mAmbientMinuteDrawable;
            } else {
                minuteHandToDraw = mMinuteDrawable;
            }
            // The minute angle is computed even when there is no minute image; the sign flip
            // follows minuteHandClockwise.
            float mDegree = Util.caculateMinuteDegree(mCalendar, isTimePeriodMode());
            if (mData != null && mData.minuteHandClockwise) {
                mDegree = -mDegree;
            }
            if (minuteHandToDraw != null) {
                if (!isInAmbientMode() && mMinuteShadowDrawable != null) {
                    if (mData != null) {
                        drawImage(canvas, mMinuteShadowDrawable,
                                mData.minuteHandPositionX + mData.minuteShadowTranslateX,
                                mData.minuteHandPositionY + mData.minuteShadowTranslateY, mDegree);
                    }
                }
                drawImage(canvas, minuteHandToDraw,
                        mData == null ? 0.5f : mData.minuteHandPositionX,
                        mData == null ? 0.5f : mData.minuteHandPositionY, mDegree);
            }
        }

        /**
         * 画秒针及壳(Ambient模式下不显示秒针)
         */
        private void drawSecondHand(Canvas canvas) {
            // No second hand is drawn in ambient mode, and none when the face has no second-hand
            // image.
            if (isInAmbientMode() || mSecondDrawable == null) {
                return;
            }

            // The second argument tells Util.caculateSecondDegree whether the redraw period is one
            // second or longer.
            float sDegree = Util.caculateSecondDegree(mCalendar, mUpdateRateMillis >= 1000);
            if (mData != null && mData.secondHandClockwise) {
                sDegree = -sDegree;
            }
            //Ambient模式下不画秒的正影
            if (!isInAmbientMode()) {
                if (mSecondShadowDrawable != null) {
                    if (mData != null) {
                        drawImage(canvas, mSecondShadowDrawable,
                                mData.secondHandPositionX + mData.secondShadowTranslateX,
                                mData.secondHandPositionY + mData.secondShadowTranslateY, sDegree);
                    }
                }
            }
            drawImage(canvas, mSecondDrawable,
                    mData == null ? 0.5f : mData.secondHandPositionX,
                    mData == null ? 0.5f : mData.secondHandPositionY, sDegree);
        }

        /**
         * 画一位或两位数
         */
        private void drawSingleNumber(Canvas canvas, int number, String suffix, float positionX, float positionY, float rotateDegree) {
            // A number from 0 to 9 is drawn as one digit centred on the point. From 10 on, the
            // tens digit ends at the point and the ones digit starts there, each rotated about the
            // point's edge. For day 25, "2" sits left of x and "5" right of x.
            int width = canvas.getWidth();
            int height = canvas.getHeight();

            float realPositionX = getRealWidth(positionX, width, height);
            float realPositionY = getRealHeight(positionY, width, height);

            if (number < 10) {
                Drawable drawable = getNumberDrawable(mBaseDir, number, suffix);
                if (drawable != null) {
                    canvas.save();
                    int drawableWidth = (int) getDrawableWidth(drawable, width);
                    int drawableHeight = (int) getDrawableHeight(drawable, width);
                    canvas.translate(realPositionX - drawableWidth / 2, realPositionY - drawableHeight / 2);
                    // The rotation pivot uses integer halves, so a 21-pixel digit pivots at 10.
                    canvas.rotate(rotateDegree, drawableWidth / 2, drawableHeight / 2);
                    drawable.setBounds(0, 0, drawableWidth, drawableHeight);
                    drawable.draw(canvas);
                    canvas.restore();
                }
            } else {
                int tenNumber = number / 10;
                int onesNumber = number % 10;
                Drawable drawableTens = getNumberDrawable(mBaseDir, tenNumber, suffix);
                if(drawableTens != null) {
                    canvas.save();
                    int tensWidth = (int) getDrawableWidth(drawableTens, width);
                    int tensHeight = (int) getDrawableHeight(drawableTens, width);
                    canvas.translate(realPositionX - tensWidth, realPositionY - tensHeight / 2);
                    canvas.rotate(rotateDegree, tensWidth, tensHeight / 2);
                    drawableTens.setBounds(0, 0, tensWidth, tensHeight);
                    drawableTens.draw(canvas);
                    canvas.restore();
                }
                Drawable drawableOnes = getNumberDrawable(mBaseDir, onesNumber, suffix);
                if(drawableOnes != null) {
                    canvas.save();
                    int onesWidth = (int) getDrawableWidth(drawableOnes, width);
                    int onesHeight = (int) getDrawableHeight(drawableOnes, width);
                    canvas.translate(realPositionX, realPositionY - onesHeight / 2);
                    canvas.rotate(rotateDegree, 0, onesHeight / 2);
                    drawableOnes.setBounds(0, 0, onesWidth, onesHeight);
                    drawableOnes.draw(canvas);
                    canvas.restore();
                }
            }
        }

        /**
         * 画冒号分隔的两组数字
         */
        private void drawPairNumber(Canvas canvas, int hour, int minute, String suffix, float positionX, float positionY) {
            // Same as the full overload with no rotation; used for the month and day date layer.
            drawPairNumber(canvas, hour, minute, suffix, positionX, positionY, 0);
        }

        /**
         * Lays out HH:MM around a colon centred on the position, and the whole group is rotated
         * about that point. Nothing is drawn when the colon image is missing. For 09:41 with a
         * 10-pixel colon at x 200 and 20-pixel digits: colon 195..205, "9" 175..195, "0" 155..175,
         * "4" 205..225, "1" 225..245.
         */
        private void drawPairNumber(Canvas canvas, int hour, int minute, String suffix, float positionX, float positionY, float rotateDegree) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            canvas.save();
            float realPositionX = getRealWidth(positionX, width, height);
            float realPositionY = getRealHeight(positionY, width, height);
            canvas.rotate(rotateDegree, realPositionX, realPositionY);
            int hourTens = hour / 10;
            int hourOnes = hour % 10;
            int minuteTens = minute / 10;
            int minuteOnes = minute % 10;

            // The colon image shares the digits' suffix, for example "colon_a.png" when the suffix
            // is "_a".
            Drawable colon = getDrawable(mBaseDir, "colon" + (suffix == null ? "" : suffix) + SUFFIX_PNG);
            if (colon != null) {
                int colonWidth = (int) getDrawableWidth(colon, width);
                int colonHeight = (int) getDrawableHeight(colon, width);
                int colonLeft = (int) (realPositionX - colonWidth / 2);
                int colonTop = (int) (realPositionY - colonHeight / 2);
                colon.setBounds(colonLeft, colonTop, colonLeft + colonWidth, colonTop + colonHeight);
                colon.draw(canvas);

                //数字从冒号开始依次向两侧排列
                int left = colonLeft;
                // lastWidth ends up as the minute tens width, so the minute ones digit starts
                // right after it.
                int lastWidth = colonWidth;

                Drawable h0 = getNumberDrawable(mBaseDir, hourOnes, suffix);
                if (h0 != null) {
                    int h0Width = (int) getDrawableWidth(h0, width);
                    int h0Height = (int) getDrawableHeight(h0, width);
                    lastWidth = h0Width;
                    left -= h0Width;
                    int h0Top = (int) (realPositionY - h0Height / 2);
                    h0.setBounds(left, h0Top, left + h0Width, h0Top + h0Height);
                    h0.draw(canvas);
                }

                Drawable h1 = getNumberDrawable(mBaseDir, hourTens, suffix);
                if (h1 != null) {
                    int h1Width = (int) getDrawableWidth(h1, width);
                    int h1Height = (int) getDrawableHeight(h1, width);
                    lastWidth = h1Width;
                    left -= h1Width;
                    int h1Top = (int) (realPositionY - h1Height / 2);
                    h1.setBounds(left, h1Top, left + h1Width, h1Top + h1Height);
                    h1.draw(canvas);
                }


                Drawable m0 = getNumberDrawable(mBaseDir, minuteTens, suffix);
                if (m0 != null) {
                    int m0Width = (int) getDrawableWidth(m0, width);
                    int m0Height = (int) getDrawableHeight(m0, width);
                    lastWidth = m0Width;
                    left = (int) (realPositionX + colonWidth / 2);
                    int m0Top = (int) (realPositionY - m0Height / 2);
                    m0.setBounds(left, m0Top, left + m0Width, m0Top + m0Height);
                    m0.draw(canvas);
                }

                Drawable m1 = getNumberDrawable(mBaseDir, minuteOnes, suffix);
                if (m1 != null) {
                    int m1Left = left + lastWidth;
                    int m1Width = (int) getDrawableWidth(m1, width);
                    int m1Height = (int) getDrawableHeight(m1, width);
                    int m1Top = (int) (realPositionY - m1Height / 2);
                    m1.setBounds(m1Left, m1Top, m1Left + m1Width, m1Top + m1Height);
                    m1.draw(canvas);
                }
            }
            canvas.restore();
        }

        /**
         * Maps a 0..1 design x to canvas pixels. On a wide canvas the design square is the centred
         * square the height of the canvas. For 480x400, deltaWidth is 40 and x 0.5 maps to (480 -
         * 80) * 0.5 + 40 = 240. Tall and square canvases use x times the width.
         */
        private int getRealWidth(float relatePositionX, int limitWidth, int limitHeight) {
            float deltaWidth = Math.abs((limitWidth - limitHeight) / 2);
            if (limitWidth > limitHeight) {
                return (int) ((limitWidth - deltaWidth * 2f) * relatePositionX + deltaWidth);
            } else if (limitWidth < limitHeight) {
                return (int) (relatePositionX * limitWidth);
            } else {
                return (int) (relatePositionX * limitWidth);
            }
        }

        /**
         * The vertical counterpart: on a tall 400x480 canvas, deltaHeight is 40 and y 0.25 maps to
         * 400 * 0.25 + 40 = 140. Wide and square canvases use y times the height.
         */
        private int getRealHeight(float relativePositionY, int limitWidth, int limitHeight) {
            float deltaHeight = Math.abs((limitWidth - limitHeight) / 2);
            if (limitWidth > limitHeight) {
                return (int) (relativePositionY * limitHeight);
            } else if (limitWidth < limitHeight) {
                return (int) ((limitHeight - deltaHeight * 2f) * relativePositionY + deltaHeight);
            } else {
                return (int) (limitHeight * relativePositionY);
            }
        }

        /**
         * 获取背景图路径
         */
        private String chooseBackground() {

            // With showWeatherBackground the name is the weather status plus "_bg.jpg", taken from
            // the current face folder; otherwise it is the config's single background.
            String background = null;
            if (mData != null) {
                if (mData.showWeatherBackground) {
                    String weatherStatus = Util.getWeatherStatus(mWeatherInfo);
                    background = weatherStatus + "_bg.jpg";
                } else {
                    background = mData.background;
                }
            }
            return background;
        }

        /**
         * 加载电池图
         */
        @SuppressLint("DefaultLocale")
        private void chooseBatteryImage(final int count) {
            // Maps 0..100 onto battery0..battery(count-1). With count 5, level 60 picks index
            // 60 * 4 / 100 = 2 and level 100 picks index 4. The file is reloaded only
            // when the index changes or nothing is loaded yet.
            int index = mBatteryLevel * (count - 1) / 100;
            if (index != mCurrentBatteryDrawableIndex || mBatteryDrawable == null) {
                mCurrentBatteryDrawableIndex = index;
                String suffix = checkBatterySuffix();
                // Produces names such as "battery2.jpg", or "battery2.png" when batterySuffix is
                // "png".
                String path = String.format("battery%d.%s", index, suffix);
                mBatteryDrawable = getDrawable(mBaseDir, path);
            }
        }

        /**
         * 获取电池图片的后缀，默认为jpg
         */
        private String checkBatterySuffix() {
            // Reads mData without a null check; its only caller, drawBatteryImage, checks mData
            // first.
            String suffix = mData.batterySuffix;
            if (TextUtils.isEmpty(suffix)) {
                suffix = "jpg";
            }
            return suffix;
        }

        /**
         * A batteryImageCount of 0 or less turns the battery image off; otherwise the image for
         * the current level is chosen and centred on its design position.
         */
        private void drawBatteryImage(Canvas canvas) {
            if (mData != null && mData.batteryImageCount > 0) {
                chooseBatteryImage(mData.batteryImageCount);
                if (mBatteryDrawable != null) {
                    drawImage(canvas, mBatteryDrawable, mData.batteryImagePositionX, mData.batteryImagePositionY, 0);
                }
            }
        }

        /**
         * Draws the percentage from digit images followed by "percent.jpg". At 100 it draws "1",
         * "0", "0" with the last zero starting at x. From 10 to 99 the ones digit is centred on x
         * with the tens to its left. Below 10 the single digit ends at x. In each case the percent
         * image follows the ones digit.
         */
        private void drawBatteryText(Canvas canvas) {
            if (mData != null && mData.showBatteryText) {
                if (mPercentDrawable == null) {
                    mPercentDrawable = getDrawable(mBaseDir, "percent.jpg");
                }
                if (mPercentDrawable == null) {
                    return;
                }
                int width = canvas.getWidth();
                int height = canvas.getHeight();
                int realPositionX = getRealWidth(mData.batteryTextPositionX, width, height);
                int realPositionY = getRealHeight(mData.batteryTextPositionY, width, height);
                // At 100 the "0" image is loaded twice: once for the ones and once for the tens.
                if (mBatteryLevel >= 100) { //100%
                    Drawable drawableOnes = getNumberDrawable(mBaseDir, 0, mData.batteryTextSuffix);
                    Drawable drawableTens = getNumberDrawable(mBaseDir, 0, mData.batteryTextSuffix);
                    Drawable drawableHundreds = getNumberDrawable(mBaseDir, 1, mData.batteryTextSuffix);
                    if (drawableOnes == null || drawableTens == null || drawableHundreds == null) {
                        return;
                    }
                    int onesWidth = (int) getDrawableWidth(drawableOnes, width);
                    int onesHeight = (int) getDrawableHeight(drawableOnes, width);
                    drawableOnes.setBounds(realPositionX, (int) (realPositionY - onesHeight / 2),
                            realPositionX + onesWidth, (int) (realPositionY + onesHeight / 2));
                    drawableOnes.draw(canvas);
                    int tensHeight = (int) getDrawableHeight(drawableTens, width);
                    int tensWidth = (int) getDrawableWidth(drawableTens, width);
                    drawableTens.setBounds(realPositionX - tensWidth, (int) (realPositionY - tensHeight / 2),
                            realPositionX, (int) (realPositionY + tensHeight / 2));
                    drawableTens.draw(canvas);

                    int hundredsHeight = (int) getDrawableHeight(drawableHundreds, width);
                    int hundredsWidth = (int) getDrawableWidth(drawableHundreds, width);
                    drawableHundreds.setBounds(realPositionX - tensWidth - hundredsWidth, (int) (realPositionY - hundredsHeight / 2),
                            realPositionX - tensWidth, (int) (realPositionY + hundredsHeight / 2));
                    drawableHundreds.draw(canvas);

                    int percentWidth = (int) getDrawableWidth(mPercentDrawable, width);
                    int percentHeight = (int) getDrawableHeight(mPercentDrawable, width);
                    mPercentDrawable.setBounds(realPositionX + onesWidth, realPositionY - percentHeight / 2,
                            realPositionX + onesWidth + percentWidth, realPositionY + percentHeight / 2);
                    mPercentDrawable.draw(canvas);
                } else if (mBatteryLevel >= 10) { //10% ~ 99%
                    // For 57, unit is 7 and decade is 5, so "5" is drawn to the left of the
                    // centred "7".
                    int unit = mBatteryLevel % 10;
                    int decade = mBatteryLevel / 10;
                    Drawable drawableOnes = getNumberDrawable(mBaseDir, unit, mData.batteryTextSuffix);
                    Drawable drawableTens = getNumberDrawable(mBaseDir, decade, mData.batteryTextSuffix);
                    if (drawableOnes == null || drawableTens == null) {
                        return;
                    }
                    int onesWidth = (int) getDrawableWidth(drawableOnes, width);
                    int onesHeight = (int) getDrawableHeight(drawableOnes, width);
                    int onesLeft = realPositionX - onesWidth / 2;
                    int onesTop = (int) (realPositionY - onesHeight / 2);
                    int onesRight = realPositionX + onesWidth / 2;
                    int onesBottom = (int) (realPositionY + onesHeight / 2);
                    drawableOnes.setBounds(onesLeft, onesTop, onesRight, onesBottom);
                    drawableOnes.draw(canvas);

                    int tensWidth = (int) getDrawableWidth(drawableTens, width);
                    int tensHeight = (int) getDrawableHeight(drawableTens, width);
                    int tensBottom = (int) (realPositionY + tensHeight / 2);
                    int tensTop = (int) (realPositionY - tensHeight / 2);
                    drawableTens.setBounds(onesLeft - tensWidth, tensTop, onesLeft, tensBottom);
                    drawableTens.draw(canvas);

                    int percentWidth = (int) getDrawableWidth(mPercentDrawable, width);
                    int percentHeight = (int) getDrawableHeight(mPercentDrawable, width);
                    mPercentDrawable.setBounds(onesRight, realPositionY - percentHeight / 2,
                            onesRight + percentWidth, realPositionY + percentHeight / 2);
                    mPercentDrawable.draw(canvas);
                } else {
                    Drawable drawableOnes = getNumberDrawable(mBaseDir, mBatteryLevel, mData.batteryTextSuffix);
                    if (drawableOnes == null) {
                        return;
                    }
                    int onesWidth = (int) getDrawableWidth(drawableOnes, width);
                    int onesHeight = (int) getDrawableHeight(drawableOnes, width);
                    int percentWidth = (int) getDrawableWidth(mPercentDrawable, width);
                    int percentHeight = (int) getDrawableHeight(mPercentDrawable, width);
                    drawableOnes.setBounds(realPositionX - onesWidth, realPositionY - onesHeight / 2,
                            realPositionX, realPositionY + onesHeight / 2);
                    drawableOnes.draw(canvas);
                    mPercentDrawable.setBounds(realPositionX, realPositionY - percentHeight / 2,
                            realPositionX + percentWidth, realPositionY + percentHeight / 2);
                    mPercentDrawable.draw(canvas);
                }
            }
        }

        /**
         * Both actions go to one receiver, and the flag keeps a second visibility change from
         * registering it twice.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            DreamWatchFace.this.registerReceiver(mTimeZoneReceiver, filter);
            filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            DreamWatchFace.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            // A single unregister call removes the receiver for both filters.
            DreamWatchFace.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Starts/stops the {@link #mHandler} timer based on the state of the watch face.
         */
        private void updateTimer() {
            // Any pending tick is removed first, so at most one redraw loop runs.
            mHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Handle updating the time periodically in interactive mode.
         */
        private void handleUpdateTimeMessage() {
            invalidate();
            if (shouldTimerBeRunning()) {
                long timeMs = System.currentTimeMillis();
                // The delay aligns the next tick to a multiple of the period. With a 1000 ms
                // period and a clock ending in 1234 ms, the delay is 1000 - 234 = 766 ms; a 60000
                // ms period lands on the next whole minute.
                long delayMs = mUpdateRateMillis - (timeMs
                         % mUpdateRateMillis);
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }

        /**
         * Returns whether the {@link #mHandler} timer should be running. The timer should
         * only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            // Redraws in ambient mode come from onTimeTick, so this timer runs only while visible
            // and interactive.
            return isVisible() && !isInAmbientMode();
        }

        @Override
        public void onConnected(Bundle bundle) {
            Log.d(TAG, "onConnected");
            // The listeners are added once connected and removed in onDestroy. A weather refresh
            // is requested from the peer right away.
            Wearable.NodeApi.addListener(mClient, this);
            Wearable.MessageApi.addListener(mClient, this);
            Wearable.DataApi.addListener(mClient, this);
            TransmitionClient.getInstance().sendAction(Constants.MessageId.MESSAGE_UPDATE_WEATHER);
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.d(TAG, "onConnectionSuspended " + i);
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        }

        @Override
        public void onDataChanged(DataEventBuffer dataEventBuffer) {
            Log.d(TAG, "onDataChanged");

            // The events are copied, so they stay usable after the buffer is released just below.
            final List<DataEvent> events = FreezableUtils.freezeIterable(
                    dataEventBuffer);

            dataEventBuffer.release();
            for (DataEvent event : events) {
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    String path = event.getDataItem().getUri().getPath();
                    Log.d(TAG, "path=" + path);
                    // Only data items on the face-change path are handled; other changed items and
                    // deletions are ignored.
                    if (Constants.DataItemId.DATA_CHANGE_WATCHFACE.equals(path)) {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                        Asset zipAsset = dataMapItem.getDataMap().getAsset(Constants.Key.KEY_WATCHFACE_ZIP);
                        Asset previewAsset = dataMapItem.getDataMap().getAsset(Constants.Key.KEY_PREVIEW);
                        String watchface = dataMapItem.getDataMap().getString(Constants.Key.KEY_WATCHFACE_NAME);
                        String displayName = dataMapItem.getDataMap().getString(Constants.Key.KEY_DISPLAY_NAME);
                        boolean overwrite = dataMapItem.getDataMap().getBoolean(Constants.Key.KEY_FORCE_UPDATE);
                        boolean isDiy = dataMapItem.getDataMap().getBoolean(Constants.Key.KEY_IS_DIY);
                        String saveDir = getWatchfaceSaveDir();
                        // Rejects empty names and names that do not resolve to a folder directly
                        // inside the save directory, before anything is written.
                        if (!isWatchFaceNameInDir(saveDir, watchface)) {
                            Log.w(TAG, "Ignore watch face with invalid name: " + watchface);
                            continue;
                        }
                        Bitmap previewBitmap = Util.loadBitmapFromAsset(mClient, previewAsset);
                        Log.d(TAG, "onDataChanged " + (previewBitmap == null) + ", " + watchface + ", " + displayName);
                        // An existing face is unpacked again only when the sender forces it.
                        // Otherwise the stored copy is switched to directly. A face that fails to
                        // unpack is not switched to, listed or answered.
                        if (new File(saveDir, watchface).exists()) {
                            //如果需要覆盖，则覆盖
                            if (overwrite) {
                                if (saveWatchFace(saveDir, zipAsset, watchface)) {
                                    doChangeWatchFace(watchface);
                                } else {
                                    continue;
                                }
                            } else {
                                doChangeWatchFace(watchface); //否则，直接更换
                            }
                        } else {
                            if (saveWatchFace(saveDir, zipAsset, watchface)) {
                                doChangeWatchFace(watchface);
                            } else {
                                continue;
                            }
                        }
                        //将表盘的信息添加到列表中去
                        RecentInfo info = new RecentInfo();
                        // The preview is saved under the face name, and an entry is added only if
                        // the list holds no entry equal to it under RecentInfo's equals.
                        info.name = watchface;
                        info.preview = saveWatchFacePreview(previewBitmap, watchface);
                        info.timestamp = System.currentTimeMillis();
                        info.displayName = displayName;
                        //最近表盘列表
                        List<RecentInfo> recent = DreamApplication.getInstance().getRecentList();
                        if (!recent.contains(info)) {
                            recent.add(info);
                        }
                        //列表中最多维持5项
                        if (recent.size() > 5) {
                            //按照时间序列升序排列
                            Collections.sort(recent, new Comparator<RecentInfo>() {
                                @Override
                                public int compare(RecentInfo o1, RecentInfo o2) {
                                    if (o1.timestamp > o2.timestamp) {
                                        return 1;
                                    } else if (o1.timestamp < o2.timestamp) {
                                        return -1;
                                    } else {
                                        return 0;
                                    }
                                }
                            });

                            recent.remove(0);
                        }
                        // Saves the updated list and reports success to the peer with isDiy sent
                        // as the string "true" or "false".
                        mSettings.setRecentList(JSON.toJSONString(recent));
                        TransmitionClient.getInstance().sendMessage(Constants.MessageId.MESSAGE_SUCCESS_CHANGING,
                                String.valueOf(isDiy));
                        Log.d(TAG, "success change watch face.");
                    }
                }
            }
        }

        /**
         * 改变表盘
         */
        private void doChangeWatchFace(String watchface) {
            // The name is saved first because init reads the current face from Settings. Then
            // resources are reloaded, the face is redrawn, the screen is woken and the peer is
            // notified.
            mSettings.setCurrentWatchFace(watchface);
            init();
            invalidate();
            wakeUpScreen();
            TransmitionClient.getInstance().sendAction(Constants.MessageId.MESSAGE_CHNAGE_WATCHFACE);
        }

        /**
         * Requests a full wake lock that turns the screen on, with a 5000 ms timeout, and releases
         * it at once; ON_AFTER_RELEASE asks the system to keep the screen on a little longer after
         * release.
         */
        private void wakeUpScreen() {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            |PowerManager.ACQUIRE_CAUSES_WAKEUP
                            |PowerManager.ON_AFTER_RELEASE,
                    "DreamWatchFace::Face");
            wl.acquire(5000);
            wl.release();
        }

        /**
         * Writes the preview as JPEG at quality 100 into the preview folder, named after the face
         * without an extension. It returns that path, or null when there is no bitmap or the write
         * fails.
         */
        private String saveWatchFacePreview(Bitmap bitmap, String watchface) {
            if (bitmap != null) {
                String dir = getPreviewSaveDir();
                String path = dir + "/" + watchface;
                try {
                    FileOutputStream out = new FileOutputStream(path);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    return path;
                } catch (IOException e) {
                    Log.e(TAG, "save preview error.", e);
                }
            }
            return null;
        }

        /**
         * Blocks on await() until the asset's stream is available, so it must run off the main
         * thread. It returns true only after every entry has been written and old faces pruned,
         * and false when there is no stream or an IOException occurs.
         */
        private boolean saveWatchFace(String parentDir, Asset zipAsset, String watchface) {
            final DataApi.GetFdForAssetResult result =
                    Wearable.DataApi.getFdForAsset(mClient, zipAsset).await();
            InputStream is = result.getInputStream();

            if (is == null) {
                return false;
            }

            Log.d(TAG, "save watch face, baseDir=" + parentDir);
            if (!watchface.endsWith("/")) {
                watchface += "/";
            }
            File localDir = new File(parentDir + "/" + watchface);
            if(!localDir.isDirectory()) {
                localDir.mkdirs();
            }

            ZipInputStream zipInputStream = new ZipInputStream(is);
            FileOutputStream fileOutputStream = null;
            ZipEntry zipEntry;
            try {
                //遍历zipInputStream
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    Log.d(TAG, "iterator " + zipEntry.getName());
                    //是否为目录，不是文件则创建文件夹
                    if (zipEntry.isDirectory()) {
                        String name = zipEntry.getName();
                        if (name.startsWith(Constants.DIR_MACOSX)) {
                            continue;
                        }
                        localDir = new File(parentDir + "/" + watchface);
                        if(!localDir.isDirectory()) {
                            localDir.mkdirs();
                        }
                    } else {
                        //Mac会有一个文件夹__MACOSX，里面的资源是多余的，过滤掉。
                        String name = zipEntry.getName();
                        if (name.startsWith(Constants.DIR_MACOSX)) {
                            continue;
                        }
                        //zip中可能有文件夹
                        int index = name.lastIndexOf("/");
                        if (index > -1) {
                            // Drops any folder part, so "images/bg.jpg" in the zip is saved as
                            // "bg.jpg".
                            name = name.substring(index + 1, name.length());
                        }
                        name = parentDir + "/" + watchface + name;

                        fileOutputStream = new FileOutputStream(name);
                        byte[] bs = new byte[8192];
                        int read = 0;
                        // Copies the current entry in 8 KB chunks until read returns no more
                        // bytes.
                        while ((read = zipInputStream.read(bs)) > 0) {
                            fileOutputStream.write(bs, 0, read);
                        }
                        zipInputStream.closeEntry();
                        fileOutputStream.close();
                    }
                }
                // Pruning runs only after a complete unpack, so a failed save leaves the other
                // faces in place.
                deleteOldestWatchFace();
                return true;
            }catch (IOException e) {
                Log.e(TAG, "Error save watch face, " + watchface, e);
            } finally {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    //do nothing;
                }
                try {
                    // Closed again after a failed entry; closing a closed stream does nothing.
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    //do nothing;
                }
            }
            return false;
        }

        /**
         * 删除最久未使用的表盘
         */
        private void deleteOldestWatchFace() {
            // Counts the face folders and, for each one above MAX_DIR_COUNT, deletes the folder
            // with the oldest modification time and the preview of the same name. With 32 folders,
            // two are removed.
            Log.d(TAG, "deleteOldestWatchFace");
            File parentFile = new File(getWatchfaceSaveDir());
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            };
            File[] files = parentFile.listFiles(fileFilter);
            if (files == null) {
                return;
            }
            int length = files.length;
            int needDeleteCount = length - MAX_DIR_COUNT;
            File oldestFile = null;
            List<String> ignoreFiles = new ArrayList<>();
            Log.d(TAG, "needDeleteCount = " + needDeleteCount);
            for (int i = 0; i < needDeleteCount; i++) {
                oldestFile = findOldestFile(files, ignoreFiles);
                Log.d(TAG, "oldest file: " + oldestFile);
                if (oldestFile != null) {
                    // Adding the name to ignoreFiles keeps the next round from picking the same
                    // folder again.
                    ignoreFiles.add(oldestFile.getName());
                    File previewFile = new File(getPreviewSaveDir(), oldestFile.getName());
                    Log.d(TAG, "will delete watchface file: " + oldestFile.getName() + ", " + oldestFile.getAbsolutePath());
                    Log.d(TAG, "will delete preview file: " + previewFile.getAbsolutePath() + ", " + previewFile.exists());
                    delete(oldestFile);
                    delete(previewFile);
                }
            }
        }

        /**
         * Returns the folder with the smallest lastModified whose name is not in ignoreFiles, or
         * null when every folder is ignored.
         */
        private File findOldestFile(File[] files, List<String> ignoreFiles) {
            long timestamp = Long.MAX_VALUE;
            File target = null;
            for (File file : files) {
                if (ignoreFiles != null && !ignoreFiles.contains(file.getName())) {
                    if (file.lastModified() < timestamp) {
                        timestamp = file.lastModified();
                        target = file;
                    }
                }
            }
            return target;
        }

        /**
         * Deletes depth first, children before their folder, because File.delete does not remove a
         * non-empty directory.
         */
        private void delete(File file) {
            if (file.isFile()) {
                file.delete();
                return;
            }

            if (file.isDirectory()) {
                File[] childFiles = file.listFiles();
                if (childFiles == null || childFiles.length == 0) {
                    file.delete();
                    return;
                }

                for (int i = 0; i < childFiles.length; i++) {
                    delete(childFiles[i]);
                }
                file.delete();
            }
        }

        /**
         * Faces live in a "watchface" folder under the app's external files directory. Callers
         * create subfolders as needed.
         */
        private String getWatchfaceSaveDir() {
            File file = new File(getExternalFilesDir(null), "watchface");
            return file.getAbsolutePath();
        }

        /**
         * 表盘名必须对应保存目录下的直接子目录
         */
        private boolean isWatchFaceNameInDir(String parentDir, String watchface) {
            // Resolves both paths canonically and accepts only when the face folder's direct
            // parent is the save directory. "face1" is accepted, while "a/b", ".." and "../x" are
            // rejected. Empty names and resolution errors return false.
            if (TextUtils.isEmpty(watchface)) {
                return false;
            }
            try {
                File base = new File(parentDir).getCanonicalFile();
                File target = new File(base, watchface).getCanonicalFile();
                return base.equals(target.getParentFile());
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Creates the preview folder on first use so saveWatchFacePreview can open a file in it.
         */
        private String getPreviewSaveDir() {
            File file = new File(getExternalFilesDir(null), "preview");
            if (!file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.mkdirs();
            }
            return file.getAbsolutePath();
        }

        @Override
        public void onMessageReceived(MessageEvent messageEvent) {
            String path = messageEvent.getPath();
            // A connected message is answered by sending the same path back to the peer.
            if (Constants.MessageId.MESSAGE_CONNECTED.equals(path)) {
                TransmitionClient.getInstance().sendAction(path);
            } else if (Constants.MessageId.MESSAGE_UPDATE_WEATHER.equals(path)) {
                // The payload is decoded with the platform default charset and parsed as weather
                // JSON. A failed parse falls back to the default weather.
                String json = new String(messageEvent.getData());
                try {
                    mWeatherInfo = JSON.parseObject(json, WeatherInfo.class);
                } catch (Exception e) {
                    Log.e(TAG, "Error when parse weather info, " + json, e);
                }
                if (mWeatherInfo == null) {
                    mWeatherInfo = createDefaultWeatherInfo();
                }
                mThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mWeatherInfo != null) {
                            String weatherStatus = Util.getWeatherStatus(mWeatherInfo);
                            // The weather background replaces the current one only when
                            // "<status>_bg.jpg" exists in the current face folder; the weather
                            // icon is always looked up again.
                            Drawable drawable = getDrawable(mBaseDir, weatherStatus + "_bg.jpg");
                            if (drawable != null) {
                                mBackgroundDrawable = drawable;
                            }
                            mWeatherDrawable = getDrawable(mBaseDir, weatherStatus + SUFFIX_PNG);
                            postInvalidate();
                        }
                    }
                });
            }
        }

        @Override
        public void onPeerConnected(Node node) {

        }

        @Override
        public void onPeerDisconnected(Node node) {

        }

        /**
         * Centres a scaled image on a design-relative point and rotates it about its own centre. A
         * 100x300 bitmap on a 400-pixel canvas becomes 78x234. Without a config the image is
         * instead fitted to the centred square of the canvas and rotated about the canvas centre.
         */
        private void drawImage(Canvas canvas, Drawable drawable, float relateX, float relateY, float rotationDegree) {
            if (drawable == null) {
                Log.d(TAG, "drawImage drawable is null");
                return;
            }
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            if (mData == null) {
                canvas.save();
                canvas.rotate(rotationDegree, canvas.getWidth() / 2, canvas.getHeight() / 2);
                if (width > height) {
                    int deltaWidth = (width - height) / 2;
                    drawable.setBounds(deltaWidth, 0, width - deltaWidth, height);
                } else if (width < height) {
                    int deltaHeight = (height - width) / 2;
                    drawable.setBounds(0, deltaHeight, width, height - deltaHeight);
                } else {
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                }
                drawable.draw(canvas);
                canvas.restore();
                return;
            }
            // Display density scales only non-bitmap drawables, inside getDrawableWidth and
            // getDrawableHeight.
            float scale = getResources().getDisplayMetrics().density;
            if(mData == null) {
                scale = 1;
            }
            float imageWidth = getDrawableWidth(drawable, width, scale);
            float imageHeight = getDrawableHeight(drawable, width, scale);
            canvas.save();
            float realX = getRealWidth(relateX, width, height);
            float realY = getRealHeight(relateY, width, height);

            canvas.translate(realX - imageWidth / 2f, realY - imageHeight / 2f);
            canvas.rotate(rotationDegree, imageWidth / 2f, imageHeight / 2f);
            drawable.setBounds(0, 0, (int) imageWidth, (int) imageHeight);
            drawable.draw(canvas);
            canvas.restore();
        }

        /**
         * For example, number 5 with suffix "_d" gives "5_d.png". A null or empty suffix gives
         * "5.png".
         */
        private Drawable getNumberDrawable(String parent, int number, String suffix) {
            String path = String.valueOf(number) + (suffix == null || suffix.isEmpty() ? "" : suffix) + SUFFIX_PNG;
            return getDrawable(parent, path);
        }

        /**
         * Returns null for an empty path or when the asset cannot be opened, logging a warning;
         * the stream is closed in every case.
         */
        private Drawable getDrawableFromAssets(String path) {
            if (!TextUtils.isEmpty(path)) {
                Drawable d = null;
                InputStream is = null;
                try {
                    is = getApplicationContext().getAssets().open(path);
                    d = Drawable.createFromStream(is, null);
                } catch (IOException e) {
                    Log.w(TAG, "Error get drawable from assets path = " + path);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            //do nothing
                        }
                    }
                }
                return d;
            }
            return null;
        }

        /**
         * The source follows mData.isFromAssets: app assets for the built-in face, files on
         * storage otherwise. An empty name returns null, and a file that cannot be decoded also
         * yields null from createFromPath.
         */
        private Drawable getDrawable(String parent, String path) {
            if (!TextUtils.isEmpty(path)) {
                if (mData != null && mData.isFromAssets) {
                    return getDrawableFromAssets(parent + "/" + path);
                } else {
                    return Drawable.createFromPath(parent + "/" + path);
                }
            }
            return null;
        }

        /**
         * 按照STANDARD_SIZE换算图片在当前屏幕上的宽度，scale只作用于非位图
         */
        private float getDrawableWidth(Drawable drawable, int limitScreenWidth, float scale) {
            // Bitmaps use their pixel width with integer math, so 100 * 390 / 512 becomes 76.
            // Other drawables use their intrinsic width times density in float, so 24 * 2 * 390 /
            // 512 is about 36.6.
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                return bitmapDrawable.getBitmap().getWidth()
                        * limitScreenWidth / STANDARD_SIZE;
            } else {
               return drawable.getIntrinsicWidth() * scale
                       * limitScreenWidth / STANDARD_SIZE;
            }
        }

        /**
         * Uses the display density as the scale for non-bitmap drawables.
         */
        private float getDrawableWidth(Drawable drawable, int limitScreenWidth) {
            float scale = getResources().getDisplayMetrics().density;
           return getDrawableWidth(drawable, limitScreenWidth, scale);
        }

        /**
         * 按照STANDARD_SIZE换算图片在当前屏幕上的高度，scale只作用于非位图
         */
        private float getDrawableHeight(Drawable drawable, int limitScreenWidth, float scale) {
            // Same scaling as the width: bitmap pixel height times screen width over 512, with
            // density applied only to non-bitmap drawables.
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                return bitmapDrawable.getBitmap().getHeight()
                         * limitScreenWidth / STANDARD_SIZE;
            } else {
                return drawable.getIntrinsicHeight() * scale
                        * limitScreenWidth / STANDARD_SIZE;
            }
        }

        private float getDrawableHeight(Drawable drawable, int limitScreenWidth) {
            float scale = getResources().getDisplayMetrics().density;
           return getDrawableHeight(drawable, limitScreenWidth, scale);
        }

        /**
         * True only when the config has a non-empty list of time periods; the hour and minute
         * angle helpers receive this flag.
         */
        private boolean isTimePeriodMode() {
            return mData != null
                    && mData.timePeriods != null
                    && !mData.timePeriods.isEmpty();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        }
    }

}
