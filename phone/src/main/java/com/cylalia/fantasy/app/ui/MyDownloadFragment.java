/*
 * Lists watch faces whose download has finished, read from DownloadThemeDBHelper in onStart,
 * newest first in a two-column grid, or through a LinearLayoutManager when there are none. Row
 * display, edit mode and deletion collection are in ThemeDownloadAdapter. The fragment registers
 * itself as that adapter's AdapterCallBack and implements onChangeLayoutManager for it. The
 * options menu toggles the adapter's edit mode. Each watch-face change event from EventBus
 * refreshes the adapter's current face id 200 ms later.
 */
package com.cylalia.fantasy.app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.umeng.message.PushAgent;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.PreferencesManager;
import com.cylalia.fantasy.app.adapter.ThemeDownloadAdapter;
import com.cylalia.fantasy.app.db.DownloadTheme;
import com.cylalia.fantasy.app.db.DownloadThemeDBHelper;
import com.cylalia.fantasy.app.manager.AccountManager;
import com.cylalia.fantasy.util.FantasyUIs;
import com.cylalia.fantasy.watchface.event.ChangeWatchFaceEvent;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyDownloadFragment extends Fragment implements ThemeDownloadAdapter.AdapterCallBack {

    private static final String TAG = "MyDownloadFragment";
    private static final int COLUM_COUNT = 2;
    private RecyclerView recyclerviewDownload;
    private ThemeDownloadAdapter mAdapter;
    private RecyclerView.LayoutManager mGridLayoutManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets EventBus deliver onEventMainThread; it is undone in onDestroy.
        EventBus.getDefault().register(this);
        PushAgent.getInstance(getActivity()).onAppStart();
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerviewDownload = (RecyclerView) view.findViewById(R.id.recyclerview_download);
        recyclerviewDownload.setHasFixedSize(true);
        mGridLayoutManager = new GridLayoutManager(getActivity(), COLUM_COUNT);
        mAdapter = new ThemeDownloadAdapter(getActivity());
        // Registers this fragment for the adapter's callbacks before the adapter is attached.
        mAdapter.setCallBack(this);
        recyclerviewDownload.setAdapter(mAdapter);
        //给列表加一个listener，实时获取列表高度
        ViewTreeObserver vto = recyclerviewDownload.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is never removed, so it runs on every layout pass, but after the
                // first non-zero height it only performs this comparison.
                if(mAdapter.getEmptyViewHeight() == 0) {
                    mAdapter.setEmptyViewHeight(FantasyUIs.getContentHeight(getActivity()));
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        List<DownloadTheme> list = DownloadThemeDBHelper.getDownloadFinish();
        if (list != null && list.size() > 0) {
            //按时间倒序
            Collections.sort(list, new Comparator<DownloadTheme>() {
                @Override
                public int compare(DownloadTheme lhs, DownloadTheme rhs) {
                    if(lhs.createTime > rhs.createTime){
                        return -1;
                    } else if(lhs.createTime < rhs.createTime){
                        return 1;
                    }
                    return 0;
                }
            });
            recyclerviewDownload.setLayoutManager(mGridLayoutManager);
            // onStart runs on every return to the fragment; the count check keeps the item margins
            // from being added more than once.
            if (recyclerviewDownload.getItemDecorationCount() == 0) {
                recyclerviewDownload.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.theme_list_item_margin));
            }
        } else {
            recyclerviewDownload.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        mAdapter.setDatas(list);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_download, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            if (mAdapter != null) {
                mAdapter.setEditMode(!mAdapter.isEditMode());
                item.setTitle(mAdapter.isEditMode() ? R.string.action_finish_edit_download : R.string.action_edit_download);
            }
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onChangeLayoutManager() {
        recyclerviewDownload.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only for a logged-in user, copies each id from the adapter's deletion list into
     * PreferencesManager. Nothing is recorded if the adapter or its list is null.
     */
    public void sendDelRequest() {
        if (AccountManager.getInstance().isLogin()) {
            if (mAdapter != null && mAdapter.getDelThemeList() != null) {
                for (DownloadTheme theme : mAdapter.getDelThemeList()) {
                    PreferencesManager.getInstance().addDelThemeList(theme.id);
                }
            }
        }
    }

    class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        int mItemOffset;

        ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Sets the same top and right margin on every item and none on the left or bottom.
            outRect.set(0, mItemOffset, mItemOffset, 0);
        }
    }

    /**
     * Every event type is handled, unlike a filter on success. The Handler is created here on the
     * main thread, where EventBus calls this method, so the refresh also runs there 200 ms later.
     */
    public void onEventMainThread(ChangeWatchFaceEvent event) {
        Log.d(TAG, "onEventMainThread, event.type = " + event.type + "; 线程Id:" + Thread.currentThread().getId());
        if(mAdapter == null){
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reloads the current face id before the rebind so that rows redraw against the
                // new value.
                mAdapter.refreshCurThemeId();//把最新的当前表盘id给adapter
                mAdapter.notifyDataSetChanged();
            }
        }, 200);
    }
}
