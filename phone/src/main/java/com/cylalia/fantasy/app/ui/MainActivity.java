/*
 * Runs the app's main screen: a drawer with a login header, and a tab pager whose tabs are built
 * from a theme-type response. onCreate binds the views, requests the theme types and loads a JSON
 * map cache that onDestroy writes back. The theme-type answer either builds the pager, with a web
 * tab first and then one list tab per type, or on failure shows an error list whose item click
 * retries. Login goes through Weibo OAuth and then the app's login request. Success stores the
 * account, updates the header, notifies the list fragments through mStateObservable, queues
 * auto-download themes and merges cloud data, while logout clears the token and pushes locally
 * deleted theme ids for the old account.
 */
package com.cylalia.fantasy.app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.LogUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.update.UmengUpdateAgent;
import com.cylalia.fantasy.FantasyApplication;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.PreferencesManager;
import com.cylalia.fantasy.app.adapter.ErrorAdapter;
import com.cylalia.fantasy.app.bean.Account;
import com.cylalia.fantasy.app.bean.BaseResult;
import com.cylalia.fantasy.app.bean.OnlineType;
import com.cylalia.fantasy.app.bean.StatusCode;
import com.cylalia.fantasy.app.bean.Theme;
import com.cylalia.fantasy.app.bean.ThemeList;
import com.cylalia.fantasy.app.cache.LocalDataCache;
import com.cylalia.fantasy.app.download.DownloadListener;
import com.cylalia.fantasy.app.download.DownloadWatchFaceManager;
import com.cylalia.fantasy.app.download.DownloadWatchFaceTaskBean;
import com.cylalia.fantasy.app.http.Api;
import com.cylalia.fantasy.app.http.Response;
import com.cylalia.fantasy.app.http.impl.VolleyRequest;
import com.cylalia.fantasy.app.manager.AccountManager;
import com.cylalia.fantasy.app.manager.AdManager;
import com.cylalia.fantasy.app.manager.CloudManager;
import com.cylalia.fantasy.app.ui.fragment.WatchFaceListFragment;
import com.cylalia.fantasy.app.ui.fragment.WebviewFragment;
import com.cylalia.fantasy.app.ui.login.sina.AccessTokenKeeper;
import com.cylalia.fantasy.app.widget.RoundedImageView;
import com.cylalia.fantasy.util.DebugLog;
import com.cylalia.fantasy.util.FantasyUIs;
import com.cylalia.fantasy.util.LoginUtil;
import com.cylalia.fantasy.util.NetTypeUtils;
import com.cylalia.fantasy.util.StoreUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements Response<JSONObject>, ErrorAdapter.OnItemClickListener,
        View.OnClickListener, DownloadListener<DownloadWatchFaceTaskBean> {

    private static final String TAG = "MainActivity";

    /**
     * Request code for the downloads screen. onActivityResult refreshes the visible list only when
     * this code comes back with RESULT_OK, and hands every other result to the Weibo SSO handler.
     */
    private final int REQUEST_CODE_MY_DOWNLOAD = 0x10;
    /**
     * Returned by ButterKnife.bind in onCreate. onDestroy unbinds it, which sets the bound view
     * fields back to null.
     */
    private Unbinder mUnbinder;

    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tabs)
    TabLayout tabLayout;
    @BindView(R.id.appbar)
    AppBarLayout appbar;
    @BindView(R.id.viewpager)
    ViewPager viewpager;
    @BindView(R.id.nav_view)
    NavigationView navigationView;
    @BindView(R.id.imagev_welcome)
    ImageView mWelImageView;

    /**
     * Header views looked up by hand in initView, because they sit in the navigation header rather
     * than in the bound layout. They are assigned only when navigationView is non-null.
     */
    private RoundedImageView mLoginImageV;
    private ImageView mLoginDefaultImageV;
    private TextView mSinaNickNameTextV;
    private LinearLayout mLoginTip, mLoginSuccessLayout;

    // 新浪微博授权对象
    private SsoHandler mSsoHandler;
    /**
     * Built in onCreate and passed to the SsoHandler that weiboLogin creates on first use.
     */
    private AuthInfo mWeiboAuth;
    // Access Token 可以获取到用户的UID和授权的操作凭证
    private Oauth2AccessToken mAccessToken;

    /**
     * Starts this screen with a plain intent that carries no extras.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    /**
     * One Gson instance serves the cache read and write and the parsing of every response in this
     * activity.
     */
    private Gson gson = new Gson();

    @BindView(R.id.error_recyclerview)
    RecyclerView errorRecyclerview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binding has to come before initView, which uses toolbar, navigationView and
        // errorRecyclerview.
        mUnbinder = ButterKnife.bind(this);
        initView();
        initRootDir();
        // The answer arrives in onResponse or onError on this activity. onItemClick sends this
        // same request again as a retry.
        Api.requestThemeType(this, this);

        String cache = LocalDataCache.getLocalData(getApplicationContext());
        DebugLog.v(TAG, "read cache :" + cache);
        // The field is cleared first, so a failed or empty parse leaves null and the fallback
        // below installs an empty map. The map is keyed by string, and each value is an inner
        // string-to-string map.
        FantasyApplication.application.mDataCache = null;
        try {
            Type type = new TypeToken<ArrayMap<String, ArrayMap<String, String>>>() {
            }.getType();
            FantasyApplication.application.mDataCache = gson.fromJson(cache, type);
        } catch (Exception e) {
            DebugLog.v(TAG, "Error get data from cache.");
        }
        // From here on mDataCache is non-null for the session. onDestroy serialises it back with
        // the same Gson.
        if (FantasyApplication.application.mDataCache == null) {
            FantasyApplication.application.mDataCache = new ArrayMap<String, ArrayMap<String, String>>();
        }
        // Turns on the push agent and reports app start, then runs the update check.
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();
        mPushAgent.onAppStart();
        UmengUpdateAgent.update(this);
        // 创建微博实例
        mWeiboAuth = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.watchfaces.example",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        LogUtil.enableLog();
        AdManager.downloadAdImg("http://www.watchfaces.example/link.jpg");
        // A login stored from an earlier run is synced with the cloud at startup. A fresh login
        // calls sync() from login() instead.
        if (AccountManager.getInstance().isLogin()) {
            sync();
        }
        DebugLog.v("Umeng Device Token", "device token:" + UmengRegistrar.getRegistrationId(this));
    }


    private void initRootDir() {
        // Creates the watch-face storage directory, parents included, when it does not exist yet.
        File watchFaceDir = new File(StoreUtil.rootSdDir);
        if (!watchFaceDir.exists()) {
            watchFaceDir.mkdirs();
        }
    }

    private void initView() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (navigationView != null) {
            // Header index 0 is the layout that holds the avatar, default image, login tip and
            // nickname views.
            View headerLayout = navigationView.getHeaderView(0);
            setupDrawerContent(navigationView);
            mLoginImageV = (RoundedImageView) headerLayout.findViewById(R.id.imgv_login);
            mLoginDefaultImageV = (ImageView) headerLayout.findViewById(R.id.imgv_login_default);
            mLoginTip = (LinearLayout) headerLayout.findViewById(R.id.layout_login_tip);
            mLoginSuccessLayout = (LinearLayout) headerLayout.findViewById(R.id.layout_login_success);
            mSinaNickNameTextV = (TextView) headerLayout.findViewById(R.id.textv_sina_nick_name);
            // Both header images route taps to onClick, which tells them apart by view id.
            mLoginImageV.setOnClickListener(this);
            mLoginDefaultImageV.setOnClickListener(this);
        }


        errorRecyclerview.setLayoutManager(new LinearLayoutManager(this));
        errorRecyclerview.setHasFixedSize(false);
        // Item animations are turned off for the error list.
        errorRecyclerview.setItemAnimator(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding sets the bound view fields to null, so no code after this point may touch
        // them. The cache write below uses only the application context.
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
        VolleyRequest.cancelPendingRequests(this);
        // Persists the whole in-memory map as JSON, the same form that onCreate parses back.
        String cacheData = gson.toJson(FantasyApplication.application.mDataCache);
        DebugLog.v(TAG, "write cache :" + cacheData);
        LocalDataCache.saveLocalData(FantasyApplication.application.getApplicationContext(), cacheData);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Opens the downloads screen for a result, so that onActivityResult can refresh the
            // visible list.
            DownloadActivity.launch(REQUEST_CODE_MY_DOWNLOAD, this);
            return false;
        } else if (id == android.R.id.home) {
            // The home (menu) icon opens the drawer.
            mDrawerLayout.openDrawer(Gravity.START);

            mAccessToken = AccessTokenKeeper.readAccessToken(this);
            // The header is filled in here when an account is logged in but the logged-in layout
            // is still hidden. This happens, for example, for a login already stored when onCreate
            // ran, since onCreate does not touch the header.
            if (AccountManager.getInstance().isLogin() && mLoginSuccessLayout.getVisibility() == View.GONE) {
                setUserLogin(AccountManager.getInstance().getUserName(), AccountManager.getInstance().getUserPic());
            }
            return true;
        } else if (id == R.id.action_diy) {
            startActivity(new Intent(this, DiyActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the same drawer as the home icon, for callers outside the menu handler.
     */
    public void showDrawerContent() {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    private void setupDrawerContent(NavigationView navigationView) {
        // A tap on an item only marks it checked and closes the drawer; it does not switch
        // screens.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        menuItem.setChecked(true);
                        mDrawerLayout.closeDrawers();
                        return true;
                    }
                });
    }


    /**
     * The nickname is set at once, but the header changes from the tip and default image to the
     * logged-in layout only after the avatar loads. If the load fails, the header keeps its
     * logged-out layout.
     */
    private void setUserLogin(String userName, String userPic) {
        if (mSinaNickNameTextV != null) {
            mSinaNickNameTextV.setText(userName);
        }
        Picasso.with(this).load(userPic).placeholder(R.drawable.icon_login_weibo).into(mLoginImageV, new Callback() {
            @Override
            public void onSuccess() {
                // Picasso calls back after the load finishes, and by then the activity may already
                // be closing.
                if (!isFinishing()) {
                    mLoginTip.setVisibility(View.GONE);
                    mLoginDefaultImageV.setVisibility(View.GONE);
                    mLoginSuccessLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError() {

            }
        });
    }

    @Override
    public void onResponse(JSONObject response, boolean fromCache) {
        // The welcome image is hidden on any response, including a null one.
        mWelImageView.setVisibility(View.GONE);
        DebugLog.v(TAG, "NavigationView Height = " + navigationView.getMeasuredHeight());
        if (response != null) {
            // Theme-type JSON saved by an earlier network response. Together with fromCache it
            // decides which response builds the tabs. With a stored value, a cached response
            // builds them and the later network response is only saved. With none, a cached
            // response is ignored and the network response is saved and builds them, so one
            // request never builds the tabs twice.
            final String typeJson = PreferencesManager.getInstance().getThemeType();
            if (fromCache && TextUtils.isEmpty(typeJson)) {
                return;
            }
            if (!fromCache) {
                PreferencesManager.getInstance().saveThemeType(response.toString());
                if (!TextUtils.isEmpty(typeJson)) {
                    return;
                }
            }
            // Shows the pager and hides the error list before parsing.
            showLoadLayout(false);
            Theme theme = gson.fromJson(response.toString(), Theme.class);
            if (theme != null && theme.isValid()) {
                Adapter mAdapter = new Adapter(getSupportFragmentManager());
                mAdapter.addFragment(WebviewFragment.newInstance(), getString(R.string.tab_title_webview));
                // Page 0 is the web tab, so the theme type pages start at index 1. Each list
                // fragment gets mStateObservable so it hears login changes.
                for (Theme.Type type : theme.typeList) {
                    mAdapter.addFragment(WatchFaceListFragment.newInstance(type.id, mStateObservable), type.classname);
                }
                viewpager.setAdapter(mAdapter);
                // Opens on the first type tab rather than on the web tab at index 0.
                viewpager.setCurrentItem(1);
                tabLayout.setupWithViewPager(viewpager);
                // Four or more pages use scrolling tabs. For example, the web tab plus three types
                // gives 4 pages and scrolling tabs, while two types give 3 pages and fixed tabs.
                if (mAdapter.getCount() >= 4) {
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                } else {
                    tabLayout.setTabMode(TabLayout.MODE_FIXED);
                }
            } else {
                Toast.makeText(FantasyApplication.application, R.string.data_null, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onError(String message) {
        // With a stored theme type the cached response drives the screen, so a network failure is
        // ignored.
        if (!TextUtils.isEmpty(PreferencesManager.getInstance().getThemeType())) {
            return;
        }
        mWelImageView.setVisibility(View.GONE);
        showLoadLayout(true);
        DebugLog.v(TAG, "appbarHeight:" + appbar.getMeasuredHeight());
        ErrorAdapter errorAdapter = new ErrorAdapter(this);
        // Each error item fills the content height below the app bar. For example, a content
        // height of 1700 and an app bar of 300 give items 1400 tall.
        errorAdapter.setItemClickListener(this)
                .setItemHeight(FantasyUIs.getContentHeight(this) - appbar.getMeasuredHeight());
        // With no network available the item shows the network error; otherwise it shows the data
        // error.
        if (!NetTypeUtils.isNetAvailable()) {
            errorAdapter.setErrorType(ErrorAdapter.ERROR_TYPE_NETWORK);
        } else {
            errorAdapter.setErrorType(ErrorAdapter.ERROR_TYPE_DATA);
        }
        errorRecyclerview.setAdapter(errorAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_MY_DOWNLOAD) {
            Adapter adapter = (Adapter) viewpager.getAdapter();
            if (adapter != null) {
                // getItem returns the instance held in the adapter's list, so updateView runs on
                // the fragment already shown. The web tab fails the type check and is skipped.
                Fragment fragment = adapter.getItem(viewpager.getCurrentItem());
                if (fragment instanceof WatchFaceListFragment) {
                    WatchFaceListFragment listFragment = (WatchFaceListFragment) fragment;
                    listFragment.updateView();
                }
            }
        } else {
            // mSsoHandler exists only after weiboLogin has run, so results that arrive before then
            // are dropped.
            if (mSsoHandler != null) {
                mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onItemClick(View view, int pos) {
        // Any tap on an error item retries the theme-type request.
        Api.requestThemeType(this, this);
    }

    @Override
    public void onClick(View view) {
        // A tap on the avatar acts only while logged in, and then asks the user to confirm logout.
        // A tap on the default image starts Weibo login.
        switch (view.getId()) {
            case R.id.imgv_login:
                if (AccountManager.getInstance().isLogin()) {
                    // The id is read before logout() so that the deleted-theme sync goes to the
                    // account being left.
                    final String oldId = AccountManager.getInstance().getUserId();
                    FantasyUIs.showDialog(this, R.string.logout_dialog_title, R.string.logout_dialog_msg,
                            R.string.logout_dialog_ok, R.string.logout_dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clears the stored token, returns the header to its
                                    // logged-out layout, ends the account session, pushes pending
                                    // deletions for the old id and sends isLogin=false to the list
                                    // fragments.
                                    AccessTokenKeeper.clear(MainActivity.this);
                                    mAccessToken = null;
                                    mLoginSuccessLayout.setVisibility(View.GONE);
                                    mLoginDefaultImageV.setVisibility(View.VISIBLE);
                                    mLoginTip.setVisibility(View.VISIBLE);
                                    AccountManager.getInstance().logout();
                                    syncDelThemeList(oldId);
                                    mStateObservable.loginStateChanged(false);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                }
                break;
            case R.id.imgv_login_default:
                weiboLogin();
                break;
        }
    }

    private void syncDelThemeList(final String oldId) {
        // Joins the locally kept deleted theme ids with commas, sends them under the given user id
        // and clears the local set. For example, the ids 12 and 15 become "12,15". A null or empty
        // set sends nothing.
        Set<String> delList = PreferencesManager.getInstance().getDelThemeList();
        if (delList != null && !delList.isEmpty()) {
            StringBuilder sb = new StringBuilder("");
            for (String theme : delList) {
                // The comma goes before every id except the first.
                if (sb.length() > 0) {
                    sb.append(",")
                            .append(theme);
                } else {
                    sb.append(theme);
                }
            }
            if (sb.length() > 0) {
                Api.requestSyncDelWatch(null, sb.toString(), oldId, null);
                PreferencesManager.getInstance().clearDelThemeList();
            }
        }

    }

    /**
     * Only finishDownload acts. Start, error and progress events do nothing here.
     */
    @Override
    public void startDownload(DownloadWatchFaceTaskBean task) {

    }

    @Override
    public void errorDownload(DownloadWatchFaceTaskBean task) {

    }

    @Override
    public void finishDownload(DownloadWatchFaceTaskBean task) {
        // The activity may close while a download runs, so late completions are ignored.
        if (isFinishing()) {
            return;
        }
        // Each finished download is added to the logged-in user's cloud list. Downloads made while
        // logged out are not sent.
        if (AccountManager.getInstance().isLogin()) {
            Api.requestSyncUploadWatch(this, task.getBean().id, AccountManager.getInstance().getUserId(), null);
        }
    }

    @Override
    public boolean preDownload(DownloadWatchFaceTaskBean task) {
        return false;
    }

    @Override
    public void updateProgress(DownloadWatchFaceTaskBean task) {

    }

    /**
     * true shows the error list in place of the pager, and false does the reverse.
     */
    private void showLoadLayout(boolean isShow) {
        viewpager.setVisibility(isShow ? View.GONE : View.VISIBLE);
        errorRecyclerview.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps fragment instances and their titles in two parallel lists, and addFragment keeps index
     * i of both in step. getItem hands back the stored instance and never creates a new one.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }

    /**
     * 微博认证授权回调类。 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用
     * {@link SsoHandler#authorizeCallBack} 后， 该回调才会被执行。 2. 非 SSO
     * 授权时，当授权结束后，该回调就会被执行。 当授权成功后，请保存该 access_token、expires_in、uid 等信息到
     * SharedPreferences 中。
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // parseAccessToken reads the token, uid and expiry from the Bundle. Only a valid
            // session goes on to the app login.
            if (mAccessToken.isSessionValid()) {
                // 保存 Token
                AccessTokenKeeper.clear(MainActivity.this);
                // The old token is cleared before the new one is written.
                AccessTokenKeeper.writeAccessToken(MainActivity.this, mAccessToken);
                FantasyUIs.showToast(MainActivity.this, R.string.login_success);
                login(mAccessToken.getToken(), mAccessToken.getUid());
            } else {
                // On an invalid session the Bundle may carry an error code. The user sees only the
                // failure toast.
                String code = values.getString("code");
                if (!TextUtils.isEmpty(code)) {
                    String message = "授权失败\nObtained the code: " + code;
                }
                FantasyUIs.showToast(MainActivity.this, R.string.login_failure);
            }
        }

        /**
         * Cancel and SDK errors do nothing, so the header stays as it was.
         */
        @Override
        public void onCancel() {
        }

        @Override
        public void onWeiboException(WeiboException e) {
        }
    }

    private void weiboLogin() {
        // The handler is created once and then reused, because onActivityResult needs this same
        // instance to pass SSO results on.
        if (mSsoHandler == null) {
            mSsoHandler = new SsoHandler(MainActivity.this, mWeiboAuth);
        }
        // SSO is used when LoginUtil reports support for it; otherwise the web OAuth page opens.
        if (LoginUtil.isSupportSinaSso(MainActivity.this)) {
            mSsoHandler.authorize(new AuthListener());
        } else {
            mSsoHandler.authorizeWeb(new AuthListener());
        }
    }

    public void login(String token, String uid) {
        // Exchanges the Weibo token and uid for an app account. A failure is ignored.
        Api.requestLogin(this, token, uid, new Response<JSONObject>() {
            @Override
            public void onResponse(JSONObject json, boolean fromCache) {
                // Responses that arrive after the activity starts closing are dropped.
                if (json != null && !isFinishing()) {
                    Type type = new TypeToken<BaseResult<Account>>() {
                    }.getType();
                    BaseResult<Account> result = gson.fromJson(json.toString(), type);
                    // A NORMAL status marks success. The account is stored first so that
                    // setUserLogin, the observers and sync() all see the logged-in state.
                    if (result.header.status == StatusCode.NORMAL && result.body != null) {
                        AccountManager.getInstance().login(result.body);
                        setUserLogin(result.body.name, result.body.pic);
                        mStateObservable.loginStateChanged(true);
                        downloadLimitTheme();
                        // sync runs only when the account has a non-empty uid.
                        if (result.body != null && !TextUtils.isEmpty(result.body.uid)) {
                            sync();
                        }
                    }
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    public void downloadLimitTheme() {
        // Requests page 1 of the auto-download theme list and queues every entry with the download
        // manager.
        Api.requestThemeList(1, null, OnlineType.AUTO_DOWNLOAD, new Response<JSONObject>() {
            @Override
            public void onResponse(JSONObject response, boolean fromCache) {
                if (response != null) {
                    ThemeList themelist = gson.fromJson(response.toString(), ThemeList.class);
                    if (themelist != null && themelist.list != null && themelist.list.size() > 0 && !isFinishing()) {
                        for (ThemeList.Info bean : themelist.list) {
                            DownloadWatchFaceManager.getInstance().addWatchFaceDownload(bean);
                        }
                        // This activity becomes the download listener, so finishDownload reports
                        // each completed theme to the cloud.
                        DownloadWatchFaceManager.getInstance().setCurDownloadListener(MainActivity.this);
                    }
                }
            }

            @Override
            public void onError(String error) {
            }
        }, this, false);
    }

    public void sync() {
        // Fetches the user's cloud watch list and merges it into local data through CloudManager.
        Api.requestSyncGetWatch(this, AccountManager.getInstance().getUserId(), new Response<JSONObject>() {
            @Override
            public void onResponse(JSONObject json, boolean fromCache) {
                if (json != null && !isFinishing()) {
                    Type type = new TypeToken<BaseResult<ThemeList>>() {
                    }.getType();
                    BaseResult<ThemeList> result = gson.fromJson(json.toString(), type);
                    // Cloud data is merged only on a NORMAL status. Other statuses, and responses
                    // that arrive after the activity is closing, are dropped.
                    if (result.header.status == StatusCode.NORMAL) {
                        CloudManager.getInstance().mergeCloudData(result.body);
                    }
                }
            }

            @Override
            public void onError(String error) {
                // A sync failure is only logged.
                Log.d(TAG, "sync onError:" + error);
            }
        });
    }

    /**
     * Wraps java.util.Observable. setChanged must run before notifyObservers, or no observer is
     * called. Observers receive a Bundle whose "isLogin" key holds the new state.
     */
    private class StateObservable extends Observable {

        public void loginStateChanged(boolean isLogin) {
            setChanged();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isLogin", isLogin);
            notifyObservers(bundle);
        }
    }

    /**
     * Set when the instance is created, before onCreate runs. The list fragments built in
     * onResponse and the login and logout paths all share this one object.
     */
    private StateObservable mStateObservable = new StateObservable();

}
