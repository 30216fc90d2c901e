/*
 * Lets the user build a custom watch face on the phone from server themes and local images,
 * previews it live, and then packages it to save in the local list or push to the connected watch.
 * The theme list fetched in onCreate builds the tabs and pager fragments. Those fragments call the
 * public set* methods, which record the choice in fields, set mHasChanged, and update the preview
 * view or add a draggable StickerView. On save or send, composeWatchFaceInfo downloads every
 * chosen file into a temp directory for this session, writes a JSON config from the field and
 * sticker state, snapshots a preview JPEG and zips the directory. Sending wraps the zip and
 * preview as Wearable data assets. A success event arrives over EventBus, and a handler timeout
 * resets the send animation if none comes.
 */
package com.cylalia.fantasy.app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.download.DownloadWatchFaceDbManager;
import com.cylalia.fantasy.app.http.face.FaceApiHelper;
import com.cylalia.fantasy.app.http.face.FaceInfo;
import com.cylalia.fantasy.app.http.face.FaceThemeInfo;
import com.cylalia.fantasy.app.http.face.ThemeListResponse;
import com.cylalia.fantasy.app.ui.diy.CustomFaceUtil;
import com.cylalia.fantasy.app.ui.diy.DreamWatchFaceView;
import com.cylalia.fantasy.app.ui.diy.SaveFaceDialog;
import com.cylalia.fantasy.app.ui.diy.StickerView;
import com.cylalia.fantasy.app.ui.diy.StickerViewLayout;
import com.cylalia.fantasy.app.ui.fragment.DiyFragment;
import com.cylalia.fantasy.util.DebugLog;
import com.cylalia.fantasy.util.DiyManager;
import com.cylalia.fantasy.util.ZipUtils;
import com.cylalia.fantasy.watchface.ChangeFaceParam;
import com.cylalia.fantasy.watchface.Constants;
import com.cylalia.fantasy.watchface.WatchFaceData;
import com.cylalia.fantasy.watchface.event.ChangeWatchFaceEvent;
import com.cylalia.fantasy.watchface.transport.TransmitionClient;

import de.greenrobot.event.EventBus;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DiyActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "DiyActivity";

    /**
     * Milliseconds before the sending animation is reset when no success event arrives: 10000 ms
     * is 10 seconds.
     */
    private static final int TRANSPORT_DELAY = 10000;

    /**
     * Shared Wearable client, taken when the activity is constructed. sendFaceToWatch blocks on
     * its connection from a background thread.
     */
    private GoogleApiClient mClient = TransmitionClient.getInstance().getClient();

    private TabLayout mTabLayout;
    private ViewPager mPager;
    private DreamWatchFaceView mPreviewIv;
    private RelativeLayout mFaceLayout;
    private View mContentView;
    private ProgressBar mLoadingView;
    private ProgressBar mFaceLoading;
    private ImageButton mSaveBtn;
    private ImageView mSendBtn;
    /**
     * Tab index, pager position and list index all refer to the same theme, because initPages adds
     * one tab per entry in list order.
     */
    private List<FaceThemeInfo> mThemes;
    /**
     * Random id for this editing session: a UUID with its dashes removed, 32 hex characters. It
     * names the temp directory, the .mh zip and the .jpg preview, and it is passed to the preview
     * view and the download helper so all of the session's files share one folder.
     */
    private String mDiyFaceId;
    /**
     * Server background theme, used for both static and dynamic backgrounds. setCustomBackground
     * clears it and setFaceBackground clears mBackgroundFile, so only one background source is
     * composed.
     */
    private FaceInfo mBackgroundInfo;
    /**
     * Local image picked as the background. Composing moves it into the temp directory as bg.jpg;
     * copyFile deletes the source.
     */
    private File mBackgroundFile;
    /**
     * Holds either an analog hands theme or a digital time theme. composeWatchFaceInfo downloads
     * every file in its filelist, whichever kind it is.
     */
    private FaceInfo mHandInfo;
    /**
     * Local image picked for ambient mode, copied over ambient_bg.jpg when composing.
     * setAmbientBackground clears it so a downloaded ambient image is not overwritten.
     */
    private File mAmbientBackgroundFile;
    /**
     * Set by every setter before its filelist check, so even an empty theme enables save and send.
     * composeWatchFaceInfo does nothing while this is false.
     */
    private boolean mHasChanged;
    /**
     * Chooses which half of the config composeWatchFaceInfo writes: analog hand entries when
     * false, digital time sticker position and rotation when true.
     */
    private boolean mHasDigitalTime;
    private boolean mHasDynamicBackground;
    /**
     * Frame count parsed from usenum. It is kept only when that count is non-zero, and
     * generateDynamicBackgrounds uses it to rebuild the frame names.
     */
    private int mDynamicBackgroundSize;
    private StickerViewLayout mStickerLayout;
    /**
     * Sticker views stay null until their first selection. When composing, each one adds its
     * normalized center and rotation to the config unless the user has removed it.
     */
    private StickerView mTimeView;
    private StickerView mDayView;
    private StickerView mMonthView;
    private StickerView mWeekView;
    private Handler mHandler = new Handler();
    /**
     * Posted when a send starts. finishTransportAnim and onDestroy remove it, so it fires only if
     * neither a success event nor a cancel came first.
     */
    private Runnable mTransportTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "transport timeout");
            finishTransportAnim();
        }
    };
    /**
     * Created lazily and set back to null on hide, so each show after a hide builds a new dialog.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diy);
        // Registration lets onEventMainThread receive ChangeWatchFaceEvent. It is paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
        // 清除上次关闭Activity时的残留文件
        delete(DiyManager.getInstance().getDiyTmpDir());
        // Created after the cleanup so the new session's folder starts in an emptied temp root.
        mDiyFaceId = UUID.randomUUID().toString().replace("-", "");

        mFaceLayout = findViewById(R.id.layout_face);
        mStickerLayout = findViewById(R.id.sticker_layout);
        mFaceLoading = findViewById(R.id.face_loading);
        mContentView = findViewById(R.id.layout_content);
        mLoadingView = findViewById(R.id.loading);

        mPreviewIv = findViewById(R.id.preview);
        // Default image shown until the user picks a background.
        mPreviewIv.setFaceBackground(R.drawable.diy_default);
        mTabLayout = findViewById(R.id.tablayout);
        mPager = findViewById(R.id.pager);
        mSendBtn = findViewById(R.id.send);
        mSaveBtn = findViewById(R.id.save);

        // The preview view reports its own remote image loads. These callbacks swap it with the
        // spinner so a half-loaded face is never shown.
        mPreviewIv.setCallback(new DreamWatchFaceView.Callback() {
            @Override
            public void onStartLoading() {
                mPreviewIv.setVisibility(View.GONE);
                mFaceLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEndLoading() {
                mPreviewIv.setVisibility(View.VISIBLE);
                mFaceLoading.setVisibility(View.GONE);
            }
        });

        mSendBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        // Content stays hidden until the theme list arrives. If the request fails, only a toast
        // appears and the loading spinner remains.
        mLoadingView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
        // A limit of 100 keeps practically every theme page alive once it has been created, so
        // far-apart tabs keep their loaded state.
        mPager.setOffscreenPageLimit(100);

        // Fetched on the io scheduler and delivered on the main thread. A null response, null
        // themes or an empty list gets the same toast as a network error.
        new FaceApiHelper().getThemeList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ThemeListResponse>() {
                    @Override
                    public void call(ThemeListResponse themeListResponse) {
                        if (themeListResponse == null
                                || themeListResponse.themes == null
                                || themeListResponse.themes.isEmpty()) {
                            Toast.makeText(getApplicationContext(), "服务器错误，请稍后重试", Toast.LENGTH_SHORT).show();
                        } else {
                            initPages(themeListResponse.themes);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Toast.makeText(getApplicationContext(), "服务器错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops a pending timeout from touching the send button after the activity is gone.
        mHandler.removeCallbacks(mTransportTimeoutRunnable);
    }

    /**
     * EventBus delivers this on the main thread. Only TYPE_SUCCESS is acted on; the TYPE_TIMEOUT
     * that sendFaceToWatch posts is only logged here, so the animation runs on until the handler
     * timeout.
     */
    public void onEventMainThread(ChangeWatchFaceEvent event) {
        Log.d(TAG, "onEventMainThread " + event.type);
        if (event.type == ChangeWatchFaceEvent.TYPE_SUCCESS) {
            finishTransportAnim();
            Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
        }
    }

    private void initPages(final List<FaceThemeInfo> themeList) {
        // Stored before the adapter is built, because PagerAdapter.getItem and the tab listener
        // read mThemes by position.
        mThemes = themeList;
        mContentView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);

        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        for (FaceThemeInfo faceTheme: themeList) {
            mTabLayout.addTab(mTabLayout.newTab().setText(faceTheme.name));
        }
        // The page count is fixed to the tab count at this moment and does not follow later
        // changes to the list.
        final PagerAdapter adapter = new PagerAdapter
                (getSupportFragmentManager(), mTabLayout.getTabCount());
        mPager.setAdapter(adapter);
        // Two-way link: swipes move the tab indicator through this listener, and tab taps move the
        // pager in onTabSelected.
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                mPager.setCurrentItem(position);
                // Themes that FaceThemeInfo classes as ambient backgrounds switch the preview into
                // ambient mode, so the user sees the layer being edited. Any other tab switches it
                // back.
                if (FaceThemeInfo.isAmbientBgType(mThemes.get(position).name)) {
                    mPreviewIv.enterAmbientMode();
                } else {
                    mPreviewIv.exitAmbientMode();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.save) {
            // Clears sticker selection before anything is checked or composed; the send branch
            // does the same.
            unselectAll();
            if (!mHasChanged) {
                Toast.makeText(DiyActivity.this, "请选择表盘资源", Toast.LENGTH_SHORT).show();
                return;
            }
            SaveFaceDialog dialog = new SaveFaceDialog(this, new SaveFaceDialog.Callback() {
                @Override
                public void onWatchfaceSaved(final String name, final String author) {
                    showProgressDialog("保存中");
                    // Save pipeline: the map runs on the io scheduler and the result returns on
                    // the main thread. A download failure inside composeWatchFaceInfo throws
                    // IllegalStateException and lands in the error action.
                    Observable.just("")
                            .map(new Func1<String, String>() {
                                @Override
                                public String call(String s) {
                                    // The face is composed only when no .mh exists yet at this
                                    // external-files path. Otherwise the existing package is
                                    // registered as it is.
                                    File zipFile = new File(getExternalFilesDir("diy"), mDiyFaceId + ".mh");
                                    if (!zipFile.exists()) {
                                        composeWatchFaceInfo();
                                    }
                                    // The saved record points at the zip and preview by absolute
                                    // path and uses the session id as its name. The dialog
                                    // supplies the display name and author.
                                    ChangeFaceParam param = new ChangeFaceParam();
                                    param.faceAsset = new File(getExternalFilesDir("diy"), mDiyFaceId + ".mh").getAbsolutePath();
                                    param.forceUpdate = true;
                                    param.previewAsset = new File(getExternalFilesDir("diy/"), mDiyFaceId + ".jpg").getAbsolutePath();
                                    param.displayName = name;
                                    param.name = mDiyFaceId;
                                    param.author = author;
                                    param.createTime = System.currentTimeMillis();
                                    DiyManager.getInstance().addDiyItem(param);
                                    return "";
                                }
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<String>() {
                                @Override
                                public void call(String s) {
                                    hideProgressDialog();
                                    Toast.makeText(getApplicationContext(), "保存成功!", Toast.LENGTH_SHORT).show();
                                    DebugLog.v(TAG, "success save diy watch face.");
                                    // A successful save closes the editor, and the session id and
                                    // its files go with that instance.
                                    finish();
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    hideProgressDialog();
                                    DebugLog.v(TAG, "error save diy watch face.");
                                    Toast.makeText(getApplicationContext(), "保存失败!", Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            });
            dialog.show();
        } else if (id == R.id.send) {
            unselectAll();
            // The watch connection is checked before any work, then the change flag. Neither check
            // starts the animation.
            if (!TransmitionClient.getInstance().isConnected()) {
                Toast.makeText(DiyActivity.this, "没有连接到手表", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!mHasChanged) {
                Toast.makeText(DiyActivity.this, "请选择表盘资源", Toast.LENGTH_SHORT).show();
                return;
            }
            // The send button also cancels: an AnimationDrawable in it means a send is running. A
            // second tap only resets the animation and the timeout; the background pipeline keeps
            // running.
            Drawable drawable = mSendBtn.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                finishTransportAnim();
                Toast.makeText(DiyActivity.this, "您已停止更换表盘", Toast.LENGTH_SHORT).show();
                return;
            }

            // The animated drawable is set and started, then the timeout is armed, so a send with
            // no success event resets itself after TRANSPORT_DELAY.
            mSendBtn.setImageResource(R.drawable.diy_sending);
            ((AnimationDrawable)mSendBtn.getDrawable()).start();
            mHandler.postDelayed(mTransportTimeoutRunnable, TRANSPORT_DELAY);

            // Unlike save, send always recomposes, so the package reflects the latest sticker
            // positions. Both maps run in order on the io thread.
            Observable.just("")
                    .map(new Func1<String, String>() {
                        @Override
                        public String call(String s) {
                            composeWatchFaceInfo();
                            return "";
                        }
                    })
                    .map(new Func1<String, String>() {
                        @Override
                        public String call(String s) {
                            ChangeFaceParam param = new ChangeFaceParam();
                            param.faceAsset = new File(getExternalFilesDir("diy"), mDiyFaceId + ".mh").getAbsolutePath();
                            param.forceUpdate = true;
                            param.previewAsset = new File(getExternalFilesDir("diy/"), mDiyFaceId + ".jpg").getAbsolutePath();
                            param.displayName = "自定义表盘";
                            param.name = mDiyFaceId;
                            param.createTime = System.currentTimeMillis();
                            // Blocks for up to 10 seconds while connecting. A null return tells
                            // the subscriber the send failed; "" means the request was queued.
                            boolean send = sendFaceToWatch(getApplicationContext(), mClient, param);
                            return send ? "" : null;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String watchface) {
                            // Success needs no action here. The animation stops when the success
                            // event arrives or the timeout fires.
                            if (watchface == null) {
                                Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
                                finishTransportAnim();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
                            finishTransportAnim();
                        }
                    });
        }
    }

    /**
     * Safe to call repeatedly: it removes the timeout, stops the animation only if one is showing,
     * and restores the static send icon. The timeout, the success event, the error paths and a
     * cancel tap all call it.
     */
    private void finishTransportAnim() {
        mHandler.removeCallbacks(mTransportTimeoutRunnable);
        Drawable drawable = mSendBtn.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
        mSendBtn.setImageResource(R.drawable.diy_send);
    }

    public void setCustomBackground(File bgFile) {
        // A local file replaces any server or dynamic background, so only bg.jpg from this file is
        // packaged.
        mBackgroundInfo = null;
        mBackgroundFile = bgFile;
        mHasDynamicBackground = false;
        mPreviewIv.setFaceBackground(bgFile.getAbsolutePath(), mDiyFaceId);
        mHasChanged = true;
    }

    public void setFaceBackground(FaceInfo info) {
        mBackgroundInfo = info;
        mBackgroundFile = null;
        mHasDynamicBackground = false;
        boolean hasBg = false;
        // The theme is accepted for preview only if its filelist contains exactly bg.jpg.
        // mBackgroundInfo is still replaced on a miss, so composing downloads whatever files that
        // theme lists.
        if (mBackgroundInfo.filelist != null) {
            for (String name: mBackgroundInfo.filelist) {
                if ("bg.jpg".equals(name)) {
                    hasBg = true;
                }
            }
        }
        if (hasBg) {
            // Image path is the server upload directory, then the theme id, then /bg.jpg.
            String bgUrl = "http://faces.example/clockadmin/upload/" + mBackgroundInfo.id + "/bg.jpg";
            mPreviewIv.setFaceBackground(bgUrl, mDiyFaceId);
            mHasChanged = true;
        } else {
            Toast.makeText(this, "此资源已损坏，请重新选择", Toast.LENGTH_SHORT).show();
        }
    }

    public void setFaceHand(FaceInfo info) {
        mHandInfo = info;
        mHasChanged = true;
        // Flags are set before the empty-filelist return, so choosing an empty hands theme still
        // switches the face to analog mode.
        mHasDigitalTime = false;
        if (info.filelist == null || info.filelist.length <= 0) return;
        String hourUrl = null;
        // Each hand part and shadow gets a URL only if the theme lists that exact file name.
        // Missing parts reach setFaceHand as null.
        if (containsResource("hour.png", info.filelist)) {
            hourUrl = "http://faces.example/clockadmin/upload/" + mHandInfo.id + "/hour.png";
        }
        String minuteUrl = null;
        if (containsResource("minute.png", info.filelist)) {
            minuteUrl = "http://faces.example/clockadmin/upload/" + mHandInfo.id + "/minute.png";
        }
        String secondUrl = null;
        if (containsResource("second.png", info.filelist)) {
            secondUrl = "http://faces.example/clockadmin/upload/" + mHandInfo.id + "/second.png";
        }
        String hourShadowUrl = null;
        if (containsResource("hourHandShadow.png", info.filelist)) {
            hourShadowUrl = "http://faces.example/clockadmin/upload/" + mHandInfo.id + "/hourHandShadow.png";
        }
        String minuteShadowUrl = null;
        if (containsResource("minuteHandShadow.png", info.filelist)) {
            minuteShadowUrl = "http://faces.example/clockadmin/upload/" + mHandInfo.id + "/minuteHandShadow.png";
        }
        String secondShadowUrl = null;
        if (containsResource("secondHandShadow.png", info.filelist)) {
            secondShadowUrl = "http://faces.example/clockadmin/upload/" + mHandInfo.id + "/secondHandShadow.png";
        }
        mPreviewIv.setFaceHand(hourUrl, hourShadowUrl, minuteUrl, minuteShadowUrl, secondUrl, secondShadowUrl, mDiyFaceId);
        // Analog hands and digital time are exclusive, so an existing time sticker is dropped and
        // later composes see it as absent.
        if (mTimeView != null) {
            mStickerLayout.removeView(mTimeView);
            mTimeView = null;
        }
    }

    public void setDigitalTime(FaceInfo info) {
        mHandInfo = info;
        mHasChanged = true;
        mHasDigitalTime = true;
        if (info.filelist == null || info.filelist.length <= 0) return;

        // mHandInfo is replaced as well, so composing downloads this theme's full filelist in
        // addition to the images fetched below.
        final String baseUrl = "http://faces.example/clockadmin/upload/" + mHandInfo.id;
        Observable.just("").map(new Func1<String, Bitmap>() {
            @Override
            public Bitmap call(String s) {
                // Downloads 0.png through 9.png, then colon.png, one by one on the io thread.
                // Every download lands in the session temp folder, and a failed one throws and
                // ends in the error action.
                Drawable[] numbers = new Drawable[10];
                for (int i = 0; i < 10; i++) {
                    String numberUrl = baseUrl + "/" + i + ".png";
                    numbers[i] = downloadAndLoadResource(numberUrl, mDiyFaceId);
                }
                String maoUrl = baseUrl + "/colon.png";
                Drawable mao = downloadAndLoadResource(maoUrl, mDiyFaceId);
                // Assets are scaled to the preview's pixel width over 512: a 256 px preview gives
                // 0.5. The width is read here on the io thread.
                float scale = mPreviewIv.getWidth() / 512f;
                return CustomFaceUtil.generateTime(mao, numbers, scale);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        // Only one time sticker exists at a time. The new one replaces the old and
                        // starts centered in the sticker layout.
                        if (mTimeView != null) {
                            mStickerLayout.removeView(mTimeView);
                        }

                        mTimeView = new StickerView(DiyActivity.this, bitmap);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);

                        mTimeView.setLayoutParams(params);
                        mStickerLayout.addView(mTimeView);
                        // Called after the sticker is added, so the preview switches to its time
                        // display only once the digits are on screen.
                        mPreviewIv.setShowTime();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "error set digital time element.");
                    }
                });
    }

    public void setDayOfMonth(FaceInfo info) {
        mHasChanged = true;

        // The theme itself is not kept in a field. Its digit images still reach the package
        // because downloadAndLoadResource saves them into the same session folder that
        // composeWatchFaceInfo zips.
        if (info.filelist == null || info.filelist.length <= 0) return;
        final String baseUrl = "http://faces.example/clockadmin/upload/" + info.id;
        Observable.just("").map(new Func1<String, Bitmap>() {
            @Override
            public Bitmap call(String s) {
                Drawable[] numbers = new Drawable[10];
                for (int i = 0; i < 10; i++) {
                    // Digit files are named with a -d suffix, such as 7-d.png. This matches the
                    // daySuffix written to the config.
                    String numberUrl = baseUrl + "/" + i + "-d.png";
                    numbers[i] = downloadAndLoadResource(numberUrl, mDiyFaceId);
                }
                float scale = mPreviewIv.getWidth() / 512f;
                return CustomFaceUtil.generateDay(numbers, scale);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        if (mDayView != null) {
                            mStickerLayout.removeView(mDayView);
                        }
                        // Existing stickers are deselected before the new centered sticker is
                        // added, so it is the one the user goes on to place.
                        unselectAll();
                        mDayView = new StickerView(DiyActivity.this, bitmap);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);

                        mDayView.setLayoutParams(params);
                        mStickerLayout.addView(mDayView);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "error set day of month element.");
                    }
                });
    }

    public void setMonth(FaceInfo info) {
        mHasChanged = true;

        if (info.filelist == null || info.filelist.length <= 0) return;
        final String baseUrl = "http://faces.example/clockadmin/upload/" + info.id;
        Observable.just("").map(new Func1<String, Bitmap>() {
            @Override
            public Bitmap call(String s) {
                // All twelve month images are downloaded so the package holds every month, but
                // only the current one is shown. Calendar.MONTH counts from 0, so in March the
                // value 2 selects months[2], loaded from month-3.png.
                int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
                Drawable[] months = new Drawable[12];
                for (int i = 0; i < 12; i++) {
                    String monthUrl = baseUrl + "/month-" + (i + 1) + ".png";
                    months[i] = downloadAndLoadResource(monthUrl, mDiyFaceId);
                }
                float scale = mPreviewIv.getWidth() / 512f;
                return CustomFaceUtil.generateScaledImage(months[currentMonth], scale);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        if (mMonthView != null) {
                            mStickerLayout.removeView(mMonthView);
                        }
                        // Same replace-and-center handling as the day sticker.
                        unselectAll();
                        mMonthView = new StickerView(DiyActivity.this, bitmap);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);

                        mMonthView.setLayoutParams(params);
                        mStickerLayout.addView(mMonthView);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "error set month element.");
                    }
                });
    }

    public void setWeek(FaceInfo info) {
        mHasChanged = true;

        if (info.filelist == null || info.filelist.length <= 0) return;
        final String baseUrl = "http://faces.example/clockadmin/upload/" + info.id;
        Observable.just("").map(new Func1<String, Bitmap>() {
            @Override
            public Bitmap call(String s) {
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0 to 6:
                // a Wednesday gives 4 - 1 = 3. CustomFaceUtil.WEEKS must therefore hold at least
                // seven names, starting from Sunday.
                int currentWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                Drawable[] weeks = new Drawable[CustomFaceUtil.WEEKS.length];
                for (int i = 0; i < weeks.length; i++) {
                    // Each file name comes straight from CustomFaceUtil.WEEKS. All of them are
                    // downloaded into the session folder for packaging.
                    String weekUrl = baseUrl + "/" + CustomFaceUtil.WEEKS[i];
                    weeks[i] = downloadAndLoadResource(weekUrl, mDiyFaceId);
                }
                float scale = mPreviewIv.getWidth() / 512f;
                return CustomFaceUtil.generateScaledImage(weeks[currentWeek], scale);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        if (mWeekView != null) {
                            mStickerLayout.removeView(mWeekView);
                        }
                        unselectAll();
                        mWeekView = new StickerView(DiyActivity.this, bitmap);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);

                        mWeekView.setLayoutParams(params);
                        mStickerLayout.addView(mWeekView);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "error set week element.");
                    }
                });
    }

    public void setAmbientBackground(FaceInfo info) {
        // Dropping the local ambient file keeps composeWatchFaceInfo from copying over the
        // ambient_bg.jpg downloaded below.
        mAmbientBackgroundFile = null;
        mHasChanged = true;
        // 设置息屏背景
        if (info.filelist == null || info.filelist.length <= 0) return;
        // The image is saved as ambient_bg.jpg in the session folder, the name the config always
        // uses for the ambient background.
        final String baseUrl = "http://faces.example/clockadmin/upload/" + info.id;
        Observable.just("").map(new Func1<String, Drawable>() {
            @Override
            public Drawable call(String s) {
                String ambientBgUrl = baseUrl + "/ambient_bg.jpg";
                return downloadAndLoadResource(ambientBgUrl, mDiyFaceId);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Drawable>() {
                    @Override
                    public void call(Drawable drawable) {
                        Log.d(TAG, "success load ambient background.");
                        mPreviewIv.setAmbientBackground(drawable);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "error set ambient background element.");
                    }
                });
    }

    public void setDynamicBackground(final FaceInfo info) {
        // Stored as the background theme, so composing also downloads every file in its filelist.
        // mBackgroundFile is not cleared here.
        mBackgroundInfo = info;
        mHasChanged = true;
        mHasDynamicBackground = true;
        if (info.filelist == null || info.filelist.length <= 0) return;

        final String baseUrl = "http://faces.example/clockadmin/upload/" + mBackgroundInfo.id;
        // The preview is hidden while frames download and restored on both success and error.
        mPreviewIv.setVisibility(View.GONE);
        mFaceLoading.setVisibility(View.VISIBLE);
        Observable.just("").map(new Func1<String, Drawable[]>() {
            @Override
            public Drawable[] call(String s) {
                int size;
                try {
                    // usenum gives the frame count. A non-numeric value falls back to 0, and 0
                    // returns null, which leaves the preview unchanged and keeps the previous
                    // mDynamicBackgroundSize.
                    size = Integer.parseInt(info.usenum);
                } catch (Exception e) {
                    Log.e(TAG, "parse usenum error.", e);
                    size = 0;
                }
                if (size == 0) {
                    return null;
                }
                mDynamicBackgroundSize = size;
                Drawable[] backgrounds = new Drawable[size];
                for (int i = 0; i < size; i++) {
                    // Frames are numbered from 1 with four digits: usenum "3" loads bg0001.jpg,
                    // bg0002.jpg and bg0003.jpg. generateDynamicBackgrounds repeats the same
                    // pattern for the config.
                    String fileName = String.format(Locale.getDefault(), "bg%04d.jpg", i + 1);
                    String bgUrl = baseUrl + "/" + fileName;

                    backgrounds[i] = downloadAndLoadResource(bgUrl, mDiyFaceId);
                }
                return backgrounds;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Drawable[]>() {
                    @Override
                    public void call(Drawable[] drawables) {
                        Log.d(TAG, "success load dynamic background.");
                        mPreviewIv.setVisibility(View.VISIBLE);
                        mFaceLoading.setVisibility(View.GONE);
                        if (drawables != null && drawables.length > 0) {
                            mPreviewIv.setDynamicBackground(drawables);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "error set dynamic background element.");
                        mPreviewIv.setVisibility(View.VISIBLE);
                        mFaceLoading.setVisibility(View.GONE);
                    }
                });
    }

    public void setCustomAmbientBackground(final File bgFile) {
        // Copied into the package as ambient_bg.jpg when composing. The image is decoded off the
        // main thread for the preview.
        mAmbientBackgroundFile = bgFile;
        mHasChanged = true;

        Observable.just("")
                .map(new Func1<String, Drawable>() {
                    @Override
                    public Drawable call(String s) {
                        return new BitmapDrawable(BitmapFactory.decodeFile(bgFile.getAbsolutePath()));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Drawable>() {
                    @Override
                    public void call(Drawable drawable) {
                        Log.d(TAG, "success load ambient background.");
                        mPreviewIv.setAmbientBackground(drawable);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "error set ambient background element.");
                    }
                });
    }

    /**
     * Exact, case-sensitive match. The caller must pass a non-null array; the callers in this
     * class check for null first.
     */
    private boolean containsResource(String name, String[] filelist) {
        for (String s: filelist) {
            if (name.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run off the main thread. It blocks on network downloads and waits for the main thread
     * to draw the preview, which cannot happen if the caller already holds that thread. Both
     * callers run it on the io scheduler and ignore the return value.
     */
    private boolean composeWatchFaceInfo() {
        if (!mHasChanged) {
            return false;
        }
        // 创建临时目录
        File tmpDir = new File(DiyManager.getInstance().getDiyTmpDir(), mDiyFaceId);
        // The folder may already exist and hold images that the set* methods downloaded for the
        // preview; those files go into the zip too.
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        // 下载背景图
        if (mBackgroundInfo != null && mBackgroundInfo.filelist != null && mBackgroundInfo.filelist.length > 0) {
            // Every listed file is fetched into the session folder under its listed name. Any
            // failure without an earlier copy throws IllegalStateException and aborts the compose.
            for (String file: mBackgroundInfo.filelist) {
                String fileUrl = "http://faces.example/clockadmin/upload/" + mBackgroundInfo.id + "/" + file;
                downloadFile(fileUrl, tmpDir.getAbsolutePath(), file);
            }
        }
        // 下载指针
        if (mHandInfo != null && mHandInfo.filelist != null && mHandInfo.filelist.length > 0) {
            for (String file: mHandInfo.filelist) {
                String fileUrl = "http://faces.example/clockadmin/upload/" + mHandInfo.id + "/" + file;
                downloadFile(fileUrl, tmpDir.getAbsolutePath(), file);
            }
        }
        // 本地图片直接copy
        if (mBackgroundFile != null) {
            // Runs after the theme downloads, so a local background overrides a bg.jpg fetched
            // earlier. The source is deleted, so a later compose in the same session reuses the
            // bg.jpg already in the folder.
            File dest = new File(tmpDir, "bg.jpg");
            copyFile(mBackgroundFile, dest, true);
        }
        // copy息屏背景
        if (mAmbientBackgroundFile != null) {
            File dest = new File(tmpDir, "ambient_bg.jpg");
            copyFile(mAmbientBackgroundFile, dest, true);
        }
        // 写入config
        WatchFaceData data = new WatchFaceData();
        // A dynamic face lists its frame names instead of the single bg.jpg. The interval and loop
        // count are fixed values.
        if (mHasDynamicBackground) {
            data.updateInterval = 100;
            data.loopCount = 0;
            data.backgrounds = generateDynamicBackgrounds();
        } else {
            data.background = "bg.jpg";
        }
        // Set even when no ambient image was chosen.
        data.ambientBackground = "ambient_bg.jpg";
        if (!mHasDigitalTime) {
            // All three hands use the same position values and the same shadow offset of 0.015,
            // and they reference the file names the hands themes are expected to provide.
            data.hourHand = "hour.png";
            data.hourHandPositionX = 0.5f;
            data.hourHandPositionY = 0.5f;
            data.ambientHourHand = "amb_hour.png";
            data.hourHandShadow = "hourHandShadow.png";
            data.hourShadowTranslateX = 0.015f;
            data.hourShadowTranslateY = 0.015f;

            data.minuteHand = "minute.png";
            data.minuteHandPositionX = 0.5f;
            data.minuteHandPositionY = 0.5f;
            data.minuteHandShadow = "minuteHandShadow.png";
            data.minuteShadowTranslateX = 0.015f;
            data.minuteShadowTranslateY = 0.015f;
            data.ambientMinuteHand = "amb_minute.png";

            data.secondHand = "second.png";
            data.secondHandPositionX = 0.5f;
            data.secondHandPositionY = 0.5f;
            data.secondHandShadow = "secondHandShadow.png";
            data.secondShadowTranslateX = 0.015f;
            data.secondShadowTranslateY = 0.015f;
        } else {
            // Digital time is written only if the sticker exists and the user has not removed it.
            // Its position is its normalized center, and its rotation comes from getDegree.
            data.showTime = (mTimeView != null && !mTimeView.isRemoved());
            if (data.showTime) {
                float[] centerPoint = mTimeView.getCenterPointNormal();
                data.timePositionX = centerPoint[0];
                data.timePositionY = centerPoint[1];
                data.timeRotateDegree = mTimeView.getDegree();
            }
        }

        // Day, month and week each follow the same rule: a sticker that is present and not removed
        // adds its center and rotation. Day also adds the -d suffix its digit files use.
        data.showDay = (mDayView != null && !mDayView.isRemoved());
        if (data.showDay) {
            data.daySuffix = "-d";
            float[] centerPoint = mDayView.getCenterPointNormal();
            data.dayPositionX = centerPoint[0];
            data.dayPositionY = centerPoint[1];
            data.dayRotateDegree = mDayView.getDegree();
        }

        data.showMonth = (mMonthView != null && !mMonthView.isRemoved());
        if (data.showMonth) {
            float[] centerPoint = mMonthView.getCenterPointNormal();
            data.monthPositionX = centerPoint[0];
            data.monthPositionY = centerPoint[1];
            data.monthRotateDegree = mMonthView.getDegree();
        }

        data.showWeek = (mWeekView != null && !mWeekView.isRemoved());
        if (data.showWeek) {
            float[] centerPoint = mWeekView.getCenterPointNormal();
            data.weekPositionX = centerPoint[0];
            data.weekPositionY = centerPoint[1];
            data.weekRotateDegree = mWeekView.getDegree();
        }

        File configFile = new File(tmpDir, "watchface_config.json");
        try {
            // Written as Gson JSON. A write error is only printed, and composing goes on without a
            // valid config.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(configFile)));
            Gson gson = new Gson();
            writer.write(gson.toJson(data));
            writer.close();
            DebugLog.v(TAG, "success write config file.");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 生成预览图（表盘在主线程绘制，复制后再压缩）
        Bitmap bitmap = Observable.just(mFaceLayout).map(new Func1<View, Bitmap>() {
            @Override
            public Bitmap call(View faceLayout) {
                // This runs on the main thread through subscribeOn, while toBlocking().first()
                // makes the calling io thread wait for the copied bitmap. Copying detaches the
                // result from the view's drawing cache.
                faceLayout.setDrawingCacheEnabled(true);
                faceLayout.buildDrawingCache();
                return Bitmap.createBitmap(faceLayout.getDrawingCache());
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).toBlocking().first();
        // The preview JPEG is written at quality 100. An IOException is printed and the zip is
        // still built.
        File dest = new File(DiyManager.getInstance().getDiyDir(), mDiyFaceId + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(dest);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            DebugLog.v(TAG, "success generate watchface preview.");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 生成zip文件
        ArrayList<File> files = new ArrayList<>();
        // The whole session folder is zipped into the .mh file, so every file downloaded or copied
        // there is packaged.
        files.add(tmpDir);
        File zipFile = new File(DiyManager.getInstance().getDiyDir(), mDiyFaceId + ".mh");
        try {
            ZipUtils.zipFiles(files, zipFile);
            DebugLog.v(TAG, "success zip custom face.");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Existence of the zip is the only success signal. It can be true even when an earlier
        // step failed, or when a zip from an earlier compose is still there.
        return zipFile.exists();
    }

    private List<String> generateDynamicBackgrounds() {
        List<String> backgrounds = new ArrayList<>();
        // Rebuilds the frame names that setDynamicBackground downloaded: a size of 2 gives
        // [bg0001.jpg, bg0002.jpg].
        for (int i = 0; i < mDynamicBackgroundSize; i++) {
            backgrounds.add(String.format(Locale.getDefault(), "bg%04d.jpg", i + 1));
        }
        return backgrounds;
    }

    private Drawable downloadAndLoadResource(String url, String faceId) {
        // Blank input returns null without any download.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(faceId)) {
            return null;
        }

        File root = DiyManager.getInstance().getDiyTmpDir();
        File dir = new File(root, faceId);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        // The local name is the text after the last slash: a URL ending in /5-d.png is saved as
        // 5-d.png in the session folder. Without a slash the whole string is used.
        String fileName = url;
        int index = url.lastIndexOf("/");
        if (index != -1) {
            fileName = url.substring(index+1, url.length());
        }
        // Always downloads again, overwriting any earlier copy, and throws if nothing usable
        // exists afterwards.
        downloadFile(url, dir.getAbsolutePath(), fileName);
        String filePath = dir.getAbsolutePath() + "/" + fileName;
        // decodeFile returns null for a file it cannot decode, which gives a BitmapDrawable with
        // no bitmap instead of an exception.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        return new BitmapDrawable(bitmap);
    }

    private void downloadFile(String url,String path, String fileName){
        try {
            // Rejects a name whose canonical path falls outside the target folder, for example one
            // containing "..". A rejected name returns early, before the final existence check, so
            // no exception is thrown.
            if (!isInsideDir(new File(path), new File(path + File.separator + fileName))) {
                Log.e(TAG, "invalid file name: " + fileName);
                return;
            }
            URL mUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
            // Only a 3-second connect timeout is set. The response is read fully into memory
            // before the file is opened, so a failed read leaves any earlier file untouched.
            conn.setConnectTimeout(3000);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            byte[] data;
            // For error status codes HttpURLConnection throws an IOException here. The catch
            // blocks below swallow it.
            try (InputStream inStream = conn.getInputStream()) {
                data = readInputStream(inStream);
            }
            File saveDir = new File(path);
            if (!saveDir.exists()) {
                saveDir.mkdir();
            }
            // 创建输出流
            File f = new File(saveDir + File.separator + fileName);
            try (FileOutputStream outStream = new FileOutputStream(f)) {
                // 写入数据
                outStream.write(data);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 下载失败且没有之前下载的同名文件
        if (!new File(path, fileName).isFile()) {
            // Throws only if no file with this name exists after the attempt, so a copy left by an
            // earlier successful download satisfies a later failed one.
            throw new IllegalStateException("Can not download " + url);
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Canonical paths resolve "." and ".." segments and symbolic links. Adding the separator
        // stops a sibling such as /a/bc from matching the folder /a/b, and the folder itself does
        // not count as inside.
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private boolean copyFile(File src, File dest, boolean deleteSrc) {
        // Missing parent folders are created first so the output stream can be opened.
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dest).getChannel();
            // Copies the whole source in one transfer. The source is deleted only after the copy
            // finished without an exception.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            if (deleteSrc) {
                src.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Failures return false, but the callers in this class ignore the result.
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both channels are closed in finally whether or not the copy worked; close errors are
            // only printed.
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return true;
    }

    public static boolean sendFaceToWatch(Context context, GoogleApiClient client, final ChangeFaceParam watchFace) {
        // Blocks for up to 10 seconds, so it must run off the main thread. A failed connect posts
        // TYPE_TIMEOUT over EventBus and returns false.
        ConnectionResult result = client.blockingConnect(10, TimeUnit.SECONDS);
        if (!result.isSuccess()) {
            DebugLog.v(TAG, "blockingConnect timeout!");
            ChangeWatchFaceEvent event = new ChangeWatchFaceEvent();
            event.type = ChangeWatchFaceEvent.TYPE_TIMEOUT;
            EventBus.getDefault().post(event);
            return false;
        }
        String watchfaceName = watchFace.name;
        String zipfile = watchFace.faceAsset;
        PutDataMapRequest mapRequest = PutDataMapRequest.create(Constants.DataItemId.DATA_CHANGE_WATCHFACE);
        // The zip path must end in Constants.ZIP_SUFFIX or toAsset throws. A read failure returns
        // null, which aborts the send here.
        Asset zipAsset = toAsset(context, zipfile);
        if (zipAsset == null) {
            return false;
        }
        mapRequest.getDataMap().putAsset(Constants.Key.KEY_WATCHFACE_ZIP, zipAsset);

        try {
            // The preview is optional: if it is missing or cannot be decoded, the data item is
            // sent without it.
            Bitmap bp = BitmapFactory.decodeFile(watchFace.previewAsset);
            if (bp != null) {
                mapRequest.getDataMap().putAsset(Constants.Key.KEY_PREVIEW, toAsset(bp));
            }
        } catch (Exception e) {
            DebugLog.v(TAG, "Error get bitmap from picasso.", e);
        }
        mapRequest.getDataMap().putString(Constants.Key.KEY_WATCHFACE_NAME, watchfaceName);
        mapRequest.getDataMap().putBoolean(Constants.Key.KEY_FORCE_UPDATE, watchFace.forceUpdate);
        // Marks the item as a custom face and forces an update. The name sent is the session id;
        // displayName is the label shown.
        mapRequest.getDataMap().putBoolean(Constants.Key.KEY_IS_DIY, true);
        mapRequest.getDataMap().putString(Constants.Key.KEY_DISPLAY_NAME, watchFace.displayName);
        PutDataRequest putDataRequest = mapRequest.asPutDataRequest();
        // Asynchronous. The callback records this face as the current item whatever status comes
        // back, while the method has already returned true once the request was queued.
        Wearable.DataApi.putDataItem(client, putDataRequest)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult result) {
                        DebugLog.v(TAG, "putDataItem onResult " + result.getStatus());
                        DownloadWatchFaceDbManager.updateCurrentThemeToDb("0");
                        DiyManager.getInstance().setCurrentItemName(watchFace.name);
                    }
                });
        return true;
    }

    public static Asset toAsset(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encoded as JPEG at quality 100 before wrapping. A null bitmap gives a null asset, not an
        // exception.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bytes = baos.toByteArray();
        return Asset.createFromBytes(bytes);
    }

    public static Asset toAsset(Context context, String zipfile) {
        if (TextUtils.isEmpty(zipfile)|| !zipfile.endsWith(Constants.ZIP_SUFFIX)) {
            throw new IllegalStateException("Zip file can not be null.");
        }

        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            if (zipfile.startsWith("/")) {
                inputStream = new FileInputStream(new File(zipfile));
            } else if (zipfile.startsWith("asset://")) {
                String filePath = zipfile.replaceFirst("asset:///", "");
                inputStream = context.getAssets().open(filePath);
            } else {
                throw new IllegalStateException("TODO");
            }
            byte[] bytes = new byte[4 * 1024];
            int length;
            // Reads in 4 KB chunks until read returns no more bytes, then wraps the whole zip in
            // memory as one asset.
            while ((length = inputStream.read(bytes)) > 0) {
                baos.write(bytes, 0, length);
            }
            baos.flush();
            return Asset.createFromBytes(baos.toByteArray());
        } catch (IOException e) {
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }

        // Reached only after an IOException, which the empty catch blocks swallow.
        return null;
    }

    private static byte[] readInputStream(InputStream inStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Loops until end of stream (-1) in 1 KB chunks, so the whole response body is held in
        // memory.
        while((len = inStream.read(buffer)) != -1){
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }

    private void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage(message);
        // Not cancelable, so the user cannot dismiss it while a save runs. Only hideProgressDialog
        // removes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Null checks matter because a sticker view exists only after its element was chosen.
     */
    private void unselectAll() {
        if (mTimeView != null) {
            mTimeView.unselect();
        }
        if (mDayView != null) {
            mDayView.unselect();
        }
        if (mMonthView != null) {
            mMonthView.unselect();
        }
        if (mWeekView != null) {
            mWeekView.unselect();
        }
    }

    /**
     * Depth-first: children are deleted before their folder, because File.delete cannot remove a
     * directory that still has entries. A path that does not exist is ignored.
     */
    private void delete(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
            } else {
                for (int i = 0; i < files.length; i++) {
                    delete(files[i]);
                }
                file.delete();
            }
        }
    }

    private class PagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Page count fixed when the adapter is created, equal to the tab count at that moment.
         */
        int mNumOfTabs;

        PagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new DiyFragment from the theme's id and name. The state adapter may call
            // this again for a position whose fragment it destroyed.
            return DiyFragment.newInstance(mThemes.get(position).id, mThemes.get(position).name);
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }
}
