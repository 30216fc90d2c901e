/*
 * Shows the user's DIY watch faces from DiyManager as a two-column grid, newest first, or as one
 * placeholder row when there are none. The list is loaded in onStart and loaded again whenever
 * DiyManager reports a change to the preference key holding it. Both paths choose the layout
 * manager from whether the list is empty, then hand the list to ThemeAdapter. The options menu
 * toggles the adapter's edit mode, in which a row's button deletes the face instead of sending it
 * to the watch. A successful watch-face change from EventBus rebinds rows so the current-face
 * highlight moves.
 */
package com.cylalia.fantasy.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.umeng.message.PushAgent;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.util.DiyManager;
import com.cylalia.fantasy.util.FantasyUIs;
import com.cylalia.fantasy.watchface.ChangeFaceParam;
import com.cylalia.fantasy.watchface.event.ChangeWatchFaceEvent;
import com.cylalia.fantasy.watchface.transport.TransmitionClient;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MyDiyFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "MyDiyFragment";
    /**
     * Column count of the grid used only when the list has items.
     */
    private static final int COLUM_COUNT = 2;
    private RecyclerView recyclerviewDownload;
    private ThemeAdapter mAdapter;
    /**
     * Built once in onViewCreated and reused on every non-empty load; the empty case gets a new
     * LinearLayoutManager so the single placeholder row spans the full width.
     */
    private RecyclerView.LayoutManager mGridLayoutManager;
    /**
     * Posts the delayed result toasts of a send back onto the thread that created the fragment.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(getActivity()).onAppStart();
        setHasOptionsMenu(true);
        // Paired with removeChangeListener in onDestroy, so onSharedPreferenceChanged receives
        // DiyManager's preference changes from creation until destruction.
        DiyManager.getInstance().addChangeListener(this);
        // Registration lets EventBus find onEventMainThread; it is undone in onDestroy.
        EventBus.getDefault().register(this);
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
        // Item changes don't resize the RecyclerView itself, so RecyclerView can skip measuring
        // itself again on each adapter update.
        recyclerviewDownload.setHasFixedSize(true);
        mGridLayoutManager = new GridLayoutManager(getActivity(), COLUM_COUNT);
        // The new adapter has no data list yet, so it reports one EMPTY_VIEW row until onStart
        // calls setDatas.
        mAdapter = new ThemeAdapter(getActivity());
        recyclerviewDownload.setAdapter(mAdapter);

        // This fires on every layout pass until the height is set, then removes itself. The zero
        // check makes it set the height only once. setEmptyViewHeight triggers a relayout, so
        // without the check this would loop. If getContentHeight returns 0, it simply retries on
        // the next pass.
        ViewTreeObserver vto = recyclerviewDownload.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mAdapter.getEmptyViewHeight() == 0) {
                    mAdapter.setEmptyViewHeight(FantasyUIs.getContentHeight(getActivity()));
                } else {
                    recyclerviewDownload.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        List<ChangeFaceParam> list = DiyManager.getInstance().getDiyList();
        if (list != null && list.size() > 0) {
            //按时间倒序
            Collections.sort(list, new Comparator<ChangeFaceParam>() {
                @Override
                public int compare(ChangeFaceParam lhs, ChangeFaceParam rhs) {
                    if (lhs.createTime > rhs.createTime) {
                        return -1;
                    } else if (lhs.createTime < rhs.createTime) {
                        return 1;
                    }
                    return 0;
                }
            });
            recyclerviewDownload.setLayoutManager(mGridLayoutManager);
            // onStart runs each time the fragment becomes visible again, so without this check
            // every return would add another decoration and the margins would stack.
            if (recyclerviewDownload.getItemDecorationCount() == 0) {
                recyclerviewDownload.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.theme_list_item_margin));
            }
        } else {
            // An empty list uses a single-column layout so the one placeholder row fills the width
            // instead of half of it.
            recyclerviewDownload.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        // A null or empty list empties the adapter, which then shows the placeholder.
        mAdapter.setDatas(list);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DiyManager.getInstance().removeChangeListener(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_download, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Flips edit mode, which swaps every row's button icon on rebind, and relabels the item as
        // "finish" or "edit" to match. Returning false lets normal menu handling go on after this.
        if (item.getItemId() == R.id.action_edit) {
            if (mAdapter != null) {
                mAdapter.setEditMode(!mAdapter.isEditMode());
                item.setTitle(mAdapter.isEditMode() ? R.string.action_finish_edit_download : R.string.action_edit_download);
            }
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * greenrobot EventBus delivers this on the main thread. Only TYPE_SUCCESS rebinds the rows,
     * which redraws the current-face highlight. Other types are ignored.
     */
    public void onEventMainThread(ChangeWatchFaceEvent event) {
        switch (event.type) {
            case ChangeWatchFaceEvent.TYPE_SUCCESS:
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * The adapter calls this when deleting its last item in edit mode. It switches to a single
     * column for the placeholder row. The notify makes getItemViewType return EMPTY_VIEW for that
     * row.
     */
    public void onChangeLayoutManager() {
        recyclerviewDownload.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the key that stores the DIY list triggers a reload; changes to other keys are
        // ignored. This path passes the list on in DiyManager's order, without onStart's sort.
        if (DiyManager.getInstance().isKeyForDiyList(key)) {
            List<ChangeFaceParam> list = DiyManager.getInstance().getDiyList();
            if (list != null && list.size() > 0) {
                recyclerviewDownload.setLayoutManager(mGridLayoutManager);
                if (recyclerviewDownload.getItemDecorationCount() == 0) {
                    recyclerviewDownload.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.theme_list_item_margin));
                }
            } else {
                recyclerviewDownload.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
            mAdapter.setDatas(list);
        }
    }

    /**
     * Binds ChangeFaceParam items to grid rows, or one placeholder row while its copy of the list
     * is null or empty. Tapping a row's button either deletes the face or sends it to the watch on
     * a background thread, depending on isEditMode.
     */
    private class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Both values differ from 0, the type that super.getItemViewType returns for ordinary
         * rows, so onCreateViewHolder can tell them apart.
         */
        private static final int EMPTY_VIEW = 10;
        private static final int FOOTER = 11;

        private Context mContext;
        private ArrayList<ChangeFaceParam> datas;
        /**
         * Zero means the content height has not been measured yet; the fragment's layout listener
         * fills it in.
         */
        private int emptyViewHeight;
        private boolean isEditMode = false;

        public ThemeAdapter(Context context) {
            mContext = context;
        }

        /**
         * The adapter holds its own copy of the items. Null or empty input empties it, so the
         * placeholder shows.
         */
        public void setDatas(List<ChangeFaceParam> list) {
            if (null == datas) {
                datas = new ArrayList<>();
            } else {
                datas.clear();
            }
            if (null != list) {
                datas.addAll(list);
            }
            notifyDataSetChanged();
        }

        public void setEditMode(boolean editMode) {
            isEditMode = editMode;
            notifyDataSetChanged();
        }

        /**
         * Returns this so calls can be chained. The notify rebinds the placeholder so it takes the
         * new height.
         */
        public ThemeAdapter setEmptyViewHeight(int emptyViewHeight) {
            this.emptyViewHeight = emptyViewHeight;
            notifyDataSetChanged();
            return this;
        }

        public int getEmptyViewHeight() {
            return emptyViewHeight;
        }

        public boolean isEditMode() {
            return isEditMode;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            // The placeholder row uses the DIY loading layout; any type other than the two special
            // ones gets a normal item row.
            if (viewType == EMPTY_VIEW) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_diy_loading, parent, false);
                return new EmptyViewHolder(v);
            } else if(viewType == FOOTER) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_theme_list_footer, parent, false);
                return new FootViewHolder(v);
            }
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_theme_list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof EmptyViewHolder) {
                EmptyViewHolder vHolder = (EmptyViewHolder) holder;
                // At zero the placeholder keeps the height from its layout file until the real
                // content height arrives.
                if (emptyViewHeight != 0) {
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) vHolder.itemView.getLayoutParams();
                    lp.height = emptyViewHeight;
                    vHolder.itemView.setLayoutParams(lp);
                }
                vHolder.imagevNoData.setVisibility(View.VISIBLE);
                return;
            }

            // A footer row binds nothing; the check stops it from reaching the cast below.
            if (holder instanceof FootViewHolder && position == datas.size()) {
                return;
            }

            // Only type-0 rows reach this point, and those exist only when datas is non-empty, so
            // position indexes into datas.
            final ViewHolder viewHolder = (ViewHolder) holder;
            final ChangeFaceParam theme = datas.get(position);
            viewHolder.textvThemeName.setText(theme.displayName);
            viewHolder.textvThemeDesigner.setText(theme.author);
            // Edit mode shows a delete icon on every row; otherwise the button shows the transfer
            // icon.
            viewHolder.imagevDownload.setImageResource(isEditMode ? R.drawable.icon_download_del : R.drawable.icon_theme_transfer);

            String curThemeId = DiyManager.getInstance().getCurrentItemName();
            // The row whose name matches DiyManager's current item gets a border. Rows are
            // recycled, so every other row is reset to white; otherwise a reused view would keep
            // an old border. A null name is never highlighted.
            if (theme.name != null && theme.name.equals(curThemeId)) {
                holder.itemView.setBackgroundResource(R.drawable.border_line);
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }

            viewHolder.imagevDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes from DiyManager's storage and from the adapter's own copy. Removing
                    // the last item hands off to the fragment so the layout switches to one column
                    // for the placeholder.
                    if (isEditMode) {
                        DiyManager.getInstance().deleteDiyItem(theme.name);
                        datas.remove(theme);

                        if (datas.size() == 0) {
                            MyDiyFragment.this.onChangeLayoutManager();
                        } else {
                            ThemeAdapter.this.notifyDataSetChanged();
                        }
                    } else {
                        // The button becomes an animation while the face is sent. The cast expects
                        // watchface_changing to be an animation drawable.
                        viewHolder.imagevDownload.setImageResource(R.drawable.watchface_changing);
                        ((AnimationDrawable) viewHolder.imagevDownload.getDrawable()).start();

                        // The empty-string item only triggers the chain. map runs sendFaceToWatch
                        // on an io thread, and its Boolean result or error is delivered on the
                        // main thread.
                        Observable.just("")
                                .map(new Func1<String, Boolean>() {
                                    @Override
                                    public Boolean call(String s) {
                                        //发送表盘到手表
                                        return DiyActivity.sendFaceToWatch(getActivity(), TransmitionClient.getInstance().getClient(), theme);
                                    }
                                })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<Boolean>() {
                                    @Override
                                    public void call(Boolean success) {
                                        // Waits 2000 ms before stopping the animation and showing
                                        // the toast. By then the fragment may have lost its
                                        // activity, so a null or finishing activity skips
                                        // everything.
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() == null || getActivity().isFinishing()) {
                                                    return;
                                                }
                                                // If the row was rebound meanwhile, for example by a
                                                // TYPE_SUCCESS event's notifyDataSetChanged, its
                                                // image is a static icon again, so both the stop and
                                                // the toast are skipped.
                                                if (viewHolder.imagevDownload.getDrawable() instanceof AnimationDrawable) {
                                                    ((AnimationDrawable) viewHolder.imagevDownload.getDrawable()).stop();
                                                    Toast.makeText(getActivity(), success ? "更换成功!" : "更换失败!", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }, 2000);
                                    }
                                }, new Action1<Throwable>() {
                                    // An exception from the send takes this path: it uses the same
                                    // 2000 ms delay and checks, and always shows the failure
                                    // toast.
                                    @Override
                                    public void call(Throwable throwable) {
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() == null || getActivity().isFinishing()) {
                                                    return;
                                                }
                                                if (viewHolder.imagevDownload.getDrawable() instanceof AnimationDrawable) {
                                                    ((AnimationDrawable) viewHolder.imagevDownload.getDrawable()).stop();
                                                    Toast.makeText(getActivity(), "更换失败!", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }, 2000);
                                    }
                                });
                    }
                }
            });
            // The preview is loaded from the local file path in previewAsset and cropped to a
            // circle, with the default background shown until it loads.
            Glide.with(mContext)
                    .load(new File(theme.previewAsset))
                    .bitmapTransform(new CropCircleTransformation(mContext))
                    .placeholder(R.drawable.bg_wf_default)
                    .into(viewHolder.imagevThemeThumb);
        }

        @Override
        public int getItemCount() {
            // An empty or missing list still counts as one row, the placeholder. For example, 0
            // items give 1 row and 3 items give 3 rows.
            return datas == null || datas.size() == 0 ? 1 : datas.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Position is ignored when empty, since the only row is the placeholder; otherwise the
            // default type 0 is used.
            if (datas == null || datas.size() == 0) {
                return EMPTY_VIEW;
            }
            return super.getItemViewType(position);
        }
    }

    /**
     * Holder for rows inflated with the FOOTER view type.
     */
    public class FootViewHolder extends RecyclerView.ViewHolder {
        ImageView imagevListFooter;

        public FootViewHolder(View itemView) {
            super(itemView);
            imagevListFooter = (ImageView) itemView.findViewById(R.id.imagev_list_footer);
        }
    }

    /**
     * Looks up a row's four views once, when the holder is created, so binding doesn't search the
     * view tree again.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imagevThemeThumb;
        TextView textvThemeDesigner;
        TextView textvThemeName;
        ImageView imagevDownload;

        public ViewHolder(View itemView) {
            super(itemView);
            imagevThemeThumb = (ImageView) itemView.findViewById(R.id.imagev_theme_thumb);
            textvThemeDesigner = (TextView) itemView.findViewById(R.id.textv_theme_designer);
            textvThemeName = (TextView) itemView.findViewById(R.id.textv_theme_name);
            imagevDownload = (ImageView) itemView.findViewById(R.id.imagev_download);
        }
    }

    /**
     * Of the two images found here, only imagevNoData is touched by onBindViewHolder, which makes
     * it visible.
     */
    private static class EmptyViewHolder extends RecyclerView.ViewHolder {

        ImageView imagevNoData;
        ImageView imagevNoNet;

        public EmptyViewHolder(View itemView) {
            super(itemView);

            imagevNoData = (ImageView) itemView.findViewById(R.id.imagev_no_data);
            imagevNoNet = (ImageView) itemView.findViewById(R.id.imagev_no_net);
        }
    }

    /**
     * Gives each item a top and right offset of the same size and none on the left or bottom; with
     * an 8 px dimension, each cell gets 8 px above it and 8 px to its right.
     */
    class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        int mItemOffset;

        ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            // Resolves the dimension resource to whole pixels before delegating to the pixel
            // constructor.
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(0, mItemOffset, mItemOffset, 0);
        }
    }
}
