/*
 * Shows one category of watch faces as a paged online list with pull-to-refresh, and keeps its
 * rows in step with downloads, purchases and watch-face changes. initView reads the type argument.
 * initData binds the views, registers on the EventBus and wires the scroll listener and the
 * adapter. loadData asks for page 1 only while the adapter is empty. List replies arrive in
 * onResponse, which parses them, updates totalPage and the adapter, and keeps the raw JSON in an
 * application-wide cache keyed by type and then by page. Events and download callbacks redraw
 * rows, and an outside Observable can start a refresh through update.
 */
package com.cylalia.fantasy.app.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.google.gson.Gson;
import com.cylalia.fantasy.FantasyApplication;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.adapter.ThemeAdapter;
import com.cylalia.fantasy.app.bean.OnlineType;
import com.cylalia.fantasy.app.bean.PayStatus;
import com.cylalia.fantasy.app.bean.ThemeList;
import com.cylalia.fantasy.app.download.DownloadListener;
import com.cylalia.fantasy.app.download.DownloadWatchFaceDbManager;
import com.cylalia.fantasy.app.download.DownloadWatchFaceManager;
import com.cylalia.fantasy.app.download.DownloadWatchFaceTaskBean;
import com.cylalia.fantasy.app.http.Api;
import com.cylalia.fantasy.app.http.Response;
import com.cylalia.fantasy.app.http.impl.VolleyRequest;
import com.cylalia.fantasy.app.manager.AccountManager;
import com.cylalia.fantasy.app.pay.IWxPayCallBack;
import com.cylalia.fantasy.app.pay.WxPayManager;
import com.cylalia.fantasy.app.ui.MainActivity;
import com.cylalia.fantasy.app.widget.PublicLoadLayout;
import com.cylalia.fantasy.util.DebugLog;
import com.cylalia.fantasy.util.FantasyUIs;
import com.cylalia.fantasy.watchface.event.ChangeWatchFaceEvent;
import com.cylalia.fantasy.watchface.event.DeleteWatchFaceEvent;
import com.cylalia.fantasy.watchface.manager.WearDataSyncManager;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Description: 主题列表
 */
public class WatchFaceListFragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate, Response<JSONObject>, DownloadListener<DownloadWatchFaceTaskBean>, ThemeAdapter.ICallBack, Observer {
    /**
     * Key under which newInstance stores the theme type in the arguments bundle and initView reads
     * it back into themeType.
     */
    private static final String THEMT_TYPE = "type";
    private final static String TAG = "WatchListFragment";
    @BindView(R.id.recyclerview)
    RecyclerView recyclerview;
    @BindView(R.id.refreshLayout)
    BGARefreshLayout refreshLayout;
    private ThemeAdapter mAdapter;
    private String themeType;
    /**
     * Last page requested. It is reset to 1 by loadData and by refresh, raised by the scroll
     * listener before a next-page request, and lowered again by onError if that request fails.
     */
    private int page = 1;
    /**
     * Taken from the last parsed response; the scroll listener asks for another page only while
     * page < totalPage.
     */
    private int totalPage = 1;
    /**
     * Blocks further next-page requests until onError or a non-empty response clears it.
     */
    private boolean isLoadingMore = false;
    /**
     * Set by pull-to-refresh so that onResponse replaces the adapter data even when that page is
     * already in the cache.
     */
    private boolean isRefresh = false;
    private Unbinder mUnbinder;

    private Handler mHandler = new Handler();
    /**
     * Posted 15000 ms after a TYPE_START change event and removed on TYPE_SUCCESS. If it runs, it
     * clears the syncing state itself and redraws every row.
     */
    private Runnable mAbortRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.v(TAG, "after 15s not receive wear message yet. So we abort.");
            WatchFaceListFragment.this.finishChangeWatchFace();
            mAdapter.notifyDataSetChanged();
        }
    };
    private LinearLayoutManager mLinearLayoutManager;

    public WatchFaceListFragment() {
    }

    /**
     * Registers as an observer, so a notification from the Observable runs update() and refreshes
     * the list. The no-argument constructor does not register.
     */
    @SuppressLint("ValidFragment")
    public WatchFaceListFragment(Observable observable) {
        observable.addObserver(this);
    }

    /**
     * Both the type and the observer registration are needed: the type picks which list is
     * requested and cached, and the observable allows outside refreshes.
     */
    public static Fragment newInstance(String themeType, Observable observable) {
        Fragment fragment = new WatchFaceListFragment(observable);
        Bundle bundle = new Bundle();
        bundle.putString(THEMT_TYPE, themeType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops Volley requests tagged with this fragment, so list replies do not reach onResponse
        // after the views are gone.
        VolleyRequest.cancelPendingRequests(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
        // Pairs with the register call in initData.
        EventBus.getDefault().unregister(this);
    }


    @Override
    protected PublicLoadLayout initView(LayoutInflater inflater) {
        PublicLoadLayout rootView = FantasyUIs.createPage(getActivity(), R.layout.fragment_theme_list);
        if (getArguments() != null) {
            themeType = getArguments().getString(THEMT_TYPE);
        }
        return rootView;
    }

    @Override
    public void initData() {
        // Must run first, because every view field used below is null until it is bound.
        mUnbinder = ButterKnife.bind(this, rootView);
        // Enables the two onEventMainThread handlers below.
        EventBus.getDefault().register(this);

        // 为BGARefreshLayout 设置代理
        refreshLayout.setDelegate(this);

        // 设置刷新样式
        BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(getActivity(), true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);

        refreshLayout.setIsShowLoadingMoreView(true);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerview.setLayoutManager(mLinearLayoutManager);
        recyclerview.setHasFixedSize(true);
        recyclerview.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.theme_list_item_margin));
        // With no animator, the single-row updates from updateView redraw in place without a
        // change animation.
        recyclerview.setItemAnimator(null);

        recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastVisibleItem, firstVisibleItem;
            int totalItemCount;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (page >= totalPage && lastVisibleItem + 1 >= totalItemCount) {

                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
                firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
                totalItemCount = mAdapter.getItemCount();
                int visibleLine = lastVisibleItem - firstVisibleItem + 1;
                if (!isLoadingMore && lastVisibleItem >= totalItemCount - visibleLine && dy > 0) {
                    DebugLog.v(TAG, "onScrollStateChanged, lastVisibleItem = " + lastVisibleItem
                            + "; firstVisibleItem = " + firstVisibleItem + "; totalItemCount = " + totalItemCount
                            + "; visibleLine = " + visibleLine + "; page = " + page + "; totalPage = " + totalPage
                            + "; isLoadingMore = " + isLoadingMore + "; dy = " + dy);
                    if (page < totalPage) {
                        page++;
                        isLoadingMore = true;
                        DebugLog.v(TAG, "onScrollStateChanged,  isLoadingMore");
                        Api.requestThemeList(page, themeType, OnlineType.ONLINE,
                                WatchFaceListFragment.this, this, true);
                    }
                }
            }
        });

        mAdapter = new ThemeAdapter(getActivity(), this, this);
        recyclerview.setAdapter(mAdapter);
    }


    @Override
    public void loadData() {
        // A list that already holds rows is not reloaded when the fragment becomes visible again.
        // The loading page stays up until onResponse or onError ends it.
        if (mAdapter != null && mAdapter.getItemCount() == 0) {
            this.page = 1;
            Api.requestThemeList(page, themeType, OnlineType.ONLINE, this, this, true);
            rootView.loading(false);
        }
    }

    @Override
    public void onResponse(JSONObject response, boolean isCache) {
        if (refreshLayout != null) {
            refreshLayout.endRefreshing(true);
            refreshLayout.endLoadingMore();
        }

        if (rootView != null) {
            rootView.finish();
        }
        if (response != null && !TextUtils.isEmpty(response.toString())) {
            isLoadingMore = false;

            Gson gson = new Gson();
            ThemeList themeList = null;
            try {
                themeList = gson.fromJson(response.toString(), ThemeList.class);
            } catch (Exception e) {
                Log.e(TAG, "error parse theme list", e);
            }
            // When parsing fails, themeList stays null and neither the adapter nor the cache
            // changes.
            if (themeList != null) {
                totalPage = themeList.totalPage;
                // The page number is stamped from this fragment's counter, not from the reply, and
                // that string is the cache key.
                themeList.page = String.valueOf(page);
                if (mAdapter != null) {
                    mAdapter.setHasMore(page < totalPage);
                }

                // For a network reply on a type that already has a cache map, the adapter gets the
                // data only if that page was not cached yet or a refresh asked for it. The stored
                // JSON is replaced either way. Example: page 2 is cached and no refresh is
                // pending, so the reply only updates the cache.
                if (!isCache) {
                    ArrayMap<String, String> pageCache = FantasyApplication.application.mDataCache.get(themeType);
                    if (pageCache != null) {
                        if (TextUtils.isEmpty(pageCache.get(themeList.page)) || isRefresh) {
                            if (mAdapter != null) {
                                mAdapter.setDatas(themeList);
                            }
                            isRefresh = false;
                        }
                        pageCache.put(themeList.page, response.toString());
                    } else {
                        if (mAdapter != null) {
                            mAdapter.setDatas(themeList);
                        }
                        ArrayMap<String, String> newPageCache = new ArrayMap<>();
                        newPageCache.put(themeList.page, response.toString());
                        FantasyApplication.application.mDataCache.put(themeType, newPageCache);
                    }
                } else {
                    if (mAdapter != null) {
                        mAdapter.setDatas(themeList);
                    }
                }

            }
        }
    }

    @Override
    public void onError(String error) {
        if (isLoadingMore) {
            // The scroll listener advanced page before the request: step back to retry that page.
            page--;
        }
        isLoadingMore = false;
        if (refreshLayout != null) {
            refreshLayout.endRefreshing(false);
            refreshLayout.endLoadingMore();
        }
        if (rootView != null) {
            rootView.netError(mAdapter != null && mAdapter.getItemCount() > 0);
        }
    }

    /**
     * Any deletion redraws every row, since any of them may show the deleted face.
     */
    public void onEventMainThread(DeleteWatchFaceEvent deleteWatchFaceEvent) {
        DebugLog.v(TAG, "onEventMainThread deleteWatchFaceEvent " + this);
        // 删除其它表盘，刷新UI
        mAdapter.notifyDataSetChanged();
    }

    /**
     * TYPE_START only arms the 15 s abort. When syncingTheme is still set, any other type ends the
     * change: success cancels the abort and saves the theme id, and timeout shows a toast. When
     * syncingTheme is already null because another list or the abort ended the change, success
     * only cancels this list's abort. Every non-start event redraws all rows.
     */
    public void onEventMainThread(ChangeWatchFaceEvent changeWatchFaceEvent) {
        // 更改表盘，刷新UI
        DebugLog.v(TAG, "onEventMainThread, event.type = " + changeWatchFaceEvent.type
                + "; 线程Id:" + Thread.currentThread().getId()
                + ", themeType:" + themeType);

        if (mAdapter == null) {
            return;
        }
        if (changeWatchFaceEvent.type == ChangeWatchFaceEvent.TYPE_START) {
            // start changing watch face. Set the timer for make sure.
            mHandler.postDelayed(mAbortRunnable, 15000);
        } else {
            if (FantasyApplication.application.syncingTheme != null) {
                if (changeWatchFaceEvent.type == ChangeWatchFaceEvent.TYPE_SUCCESS) {
                    // Remove the possible abort runnable in case that if slow network we didn't get message yet.
                    mHandler.removeCallbacks(mAbortRunnable);
                    // save to db
                    DownloadWatchFaceDbManager.updateCurrentThemeToDb(FantasyApplication.application.syncingTheme.id);
                } else if (changeWatchFaceEvent.type == ChangeWatchFaceEvent.TYPE_TIMEOUT) {
                    // 弹出更换表盘失败的toast
                    FantasyUIs.showToast(getActivity(), R.string.toast_sync_client_not_connected);
                }
                finishChangeWatchFace();
            } else if (changeWatchFaceEvent.type == ChangeWatchFaceEvent.TYPE_SUCCESS) {
                // Another list has already ended this change; only this list's abort is left.
                mHandler.removeCallbacks(mAbortRunnable);
            }
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Shared by the abort runnable and the event handler. It clears both the sync flag and
     * syncingTheme, which the event handler checks to tell whether a change is still open.
     */
    private void finishChangeWatchFace() {
        WearDataSyncManager.setIsHasWatchFaceSync(false);
        FantasyApplication.application.syncingTheme = null;
    }

    @Override
    public void updateProgress(DownloadWatchFaceTaskBean t) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        updateView(t.getInfo().getTaskId());
    }

    @Override
    public void finishDownload(final DownloadWatchFaceTaskBean t) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateView(t.getInfo().getTaskId());
                Api.requestDownloadAdd(t.getBean().id, this);

                // Upload to server.
                if (AccountManager.getInstance().isLogin()) {
                    Api.requestSyncUploadWatch(this, t.getBean().id, AccountManager.getInstance().getUserId(), null);
                }
            }
        });
    }

    @Override
    public void errorDownload(final DownloadWatchFaceTaskBean t) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FantasyUIs.showToast(getActivity(), R.string.toast_download_file_error);
                updateView(t.getInfo().getTaskId());
            }
        });
    }

    @Override
    public boolean preDownload(DownloadWatchFaceTaskBean t) {
        return false;
    }

    @Override
    public void startDownload(DownloadWatchFaceTaskBean t) {
    }


    /**
     * Redraws every row, for callers that do not know which theme changed.
     */
    public void updateView() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Finds the data index of the id, then halves it, rounding down, to get the position compared
     * with the visible range. Example: index 5 becomes 4 and then 2, and index 4 also gives 2.
     * Only positions currently on screen are updated.
     */
    public void updateView(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        if (mAdapter != null) {
            int targetPosition = -1;
            List<ThemeList.Info> datas = mAdapter.getDatas();
            if (datas != null) {
                for (int i = 0; i < datas.size(); i++) {
                    if (id.equals(datas.get(i).id)) {
                        targetPosition = i;
                        if (targetPosition % 2 != 0) {
                            targetPosition = targetPosition - 1;
                        }
                        targetPosition = targetPosition >> 1;
                        break;
                    }
                }
            }
            int firstVisible = mLinearLayoutManager.findFirstVisibleItemPosition();
            int lastVisible = mLinearLayoutManager.findLastVisibleItemPosition();

            if (targetPosition >= firstVisible && targetPosition <= lastVisible) {
                mAdapter.updateItem(targetPosition);
            }
        }
    }


    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        page = 1;
        Api.requestThemeList(page, themeType, OnlineType.ONLINE, this, this, false);
        isRefresh = true;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        return false;
    }

    @Override
    public void onPay(String productId, String commodityId, final int pos, final ThemeAdapter.ViewItem holder) {

        if (!AccountManager.getInstance().isLogin()) {
            FantasyUIs.showToast(getActivity(), R.string.wx_pay_error_not_login);
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showDrawerContent();
                return;
            }
        }
        if (!isAdded() || isDetached()) {
            Log.w(TAG, "Fragment is detached, just ignore.");
            return;
        }
        WxPayManager.getInstance().startPay(getActivity(), this, productId, commodityId, new IWxPayCallBack() {
            @Override
            public void success() {
                Log.d("ljnalex", "wx callback success");
                List<ThemeList.Info> datas = mAdapter.getDatas();
                if (datas == null || datas.isEmpty() || pos < 0 || pos >= datas.size()) {
                    FantasyUIs.showToast(getActivity(), R.string.toast_download_error);
                    return;
                }
                FantasyUIs.showToast(getActivity(), R.string.wx_pay_success);
                ThemeList.Info info = datas.get(pos);
                info.payStatus = PayStatus.PAY;
                DownloadWatchFaceManager downloadManager = DownloadWatchFaceManager.getInstance();
                if (downloadManager.addWatchFaceDownload(info)) {
                    holder.imagevDownload.setVisibility(View.GONE);
                    holder.framelayoutProgress.setVisibility(View.VISIBLE);
                    downloadManager.setCurDownloadListener(WatchFaceListFragment.this);
                }
            }

            @Override
            public void fail() {
                FantasyUIs.showToast(getActivity(), R.string.wx_pay_error);
            }
        });
    }


    @Override
    public void update(Observable o, Object arg) {
        onBGARefreshLayoutBeginRefreshing(refreshLayout);
    }

    /**
     * Offsets every item by the same pixel amount at its top and right edges, with nothing at left
     * and bottom.
     */
    public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        /**
         * Converts a dimension resource into whole pixels for the other constructor.
         */
        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(0, mItemOffset, mItemOffset, 0);
        }
    }
}
