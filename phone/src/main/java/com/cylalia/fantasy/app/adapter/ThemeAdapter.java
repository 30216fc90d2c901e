/*
 * Feeds a RecyclerView with theme entries, two to a row, followed by one footer row. setDatas
 * collects the pages of ThemeList.Info into datas, getItemCount and getItemViewType turn that list
 * into rows, and onBindViewHolder hands each half-row to fillItemData. fillItemData reads the
 * stored download record for each theme to choose between the download icon, the progress ring and
 * the transfer icon. It also wires click handlers that start a download (or pass paid themes to
 * ICallBack), cancel a download, or sync a finished theme to the watch through
 * WearDataSyncManager. mCurTheme remembers the record flagged as the current theme while rows are
 * bound, and clicks use it to refuse re-syncing that theme.
 */
package com.cylalia.fantasy.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.cylalia.fantasy.FantasyApplication;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.bean.ThemeList;
import com.cylalia.fantasy.app.bean.ThemeList.Info;
import com.cylalia.fantasy.app.db.DownloadTheme;
import com.cylalia.fantasy.app.db.DownloadThemeDBHelper;
import com.cylalia.fantasy.app.download.DownloadListener;
import com.cylalia.fantasy.app.download.DownloadWatchFaceDbManager;
import com.cylalia.fantasy.app.download.DownloadWatchFaceManager;
import com.cylalia.fantasy.app.download.DownloadWatchFaceTaskBean;
import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.app.http.HttpConstant;
import com.cylalia.fantasy.app.widget.CircularProgressBar;
import com.cylalia.fantasy.util.DebugLog;
import com.cylalia.fantasy.util.FantasyUIs;
import com.cylalia.fantasy.watchface.Constants;
import com.cylalia.fantasy.watchface.event.ChangeWatchFaceEvent;
import com.cylalia.fantasy.watchface.manager.WearDataSyncManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ThemeAdapter";

    /**
     * Given to DownloadWatchFaceManager as the current listener each time a download is
     * successfully queued from a row.
     */
    private DownloadListener<DownloadWatchFaceTaskBean> downloadListener;

    private Context mContext;

    /**
     * Stays null until the first valid setDatas call. Theme i is shown at row i / 2, in slot i %
     * 2.
     */
    private ArrayList<ThemeList.Info> datas;

    /**
     * Changes only while rows are bound, so it reflects only the records seen in rows bound so
     * far. It may be null even when some unbound theme is current.
     */
    private DownloadTheme mCurTheme = null;
    /**
     * Read only when the footer is bound. Changing it sends no notification, so it takes effect
     * the next time the footer row is bound.
     */
    private boolean mHasMore = true;
    private ICallBack mCallBack;

    /**
     * position in onPay is the flat index into datas, not an adapter row. The ViewItem is passed
     * so the receiver can switch that slot's public icon and progress views.
     */
    public interface ICallBack{
        /**
         * 付费
         */
        void onPay(String id, String commodityId, int position, ViewItem viewItem);
    }

    public ThemeAdapter(Context context, DownloadListener<DownloadWatchFaceTaskBean> downloadListener, ICallBack callBack) {
        this.downloadListener = downloadListener;
        mContext = context;
        mCallBack = callBack;
    }

    /**
     * Null or invalid input is ignored. The first valid call creates the list whatever the page
     * is. Later calls clear it only when page is the string "1" and otherwise append. For example,
     * page "1" with 10 items, then page "2" with 10 items, gives 20; another page "1" resets the
     * list to its own items. Every accepted call redraws all rows.
     */
    public void setDatas(ThemeList info) {
        if (info != null && info.isValid()) {
            if (datas == null) {
                datas = new ArrayList<ThemeList.Info>();
            } else {
                // 如果是第一页, 则清空数据列表.
                if("1".equals(info.page)) {
                    datas.clear();
                }
            }
            for (Info data : info.list) {
                datas.add(data);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 是否还有更多数据
     */
    public void setHasMore(boolean hasMore) {
        mHasMore = hasMore;
    }

    public List<Info> getDatas() {
        return datas;
    }

    /**
     * position is a row position, and each row holds two themes: data index 5 lives in row 2.
     */
    public void updateItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Returns null for any view type other than NORMAL or FOOTER, although getItemViewType only
     * ever yields those two.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // general layout
        if (NORMAL == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_theme_list_main, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        } else if(FOOTER == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_theme_list_footer, parent, false);
            FootViewHolder footViewHolder = new FootViewHolder(view);
            return footViewHolder;
        }
        return null;
    }

    /**
     * Row p shows data indices 2p and 2p + 1. A slot past the end of datas is made INVISIBLE, so
     * it keeps its space and the lone item stays in its half.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Example: position 3 gives index 6, so the slots show items 6 and 7. With only 7
            // items, slot 1 is hidden.
            int index = position << 1;
            for (int i = 0; i < viewHolder.viewItems.length; i++ ) {
                if (i + index < datas.size()) {
                    Info item = datas.get(index + i);
                    fillItemData(i + index, viewHolder.viewItems[i], item);
                    viewHolder.viewItems[i].rootView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.viewItems[i].rootView.setVisibility(View.INVISIBLE);
                }
            }
        } else if (holder instanceof  FootViewHolder) {
            if (position == getItemCount() - 1) {
                FootViewHolder footViewHolder = (FootViewHolder) holder;
                // Exactly one of the two footer views is shown: the loading indicator while more
                // data is expected, the end image otherwise.
                footViewHolder.imagevListFooter.setVisibility(mHasMore ? View.GONE : View.VISIBLE);
                footViewHolder.loadingMore.setVisibility(mHasMore ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * pos is the flat data index and is passed on to ICallBack.onPay. Rows are recycled, so the
     * progress overlay, ring colours and background are reset before the theme's own state is
     * applied.
     */
    private void fillItemData(final int pos, final ViewItem viewItem, final Info info) {
        viewItem.textvThemeName.setText(info.theme);
        viewItem.textvThemeDesigner.setText(info.designer);

        viewItem.framelayoutProgress.setVisibility(View.GONE);
        viewItem.circularprogressbar.setBackgroundColor(Color.BLACK);
        viewItem.circularprogressbar.setPrimaryColor(mContext
                .getResources().getColor(R.color.theme_color));
        viewItem.circularprogressbar.setStrokeWidth(6.0F);
        viewItem.rootView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
        // Fetches the stored download record for this theme id. Null means there is no record, and
        // the theme is shown as downloadable.
        DownloadTheme downloadTheme = DownloadThemeDBHelper.get(DownloadThemeDBHelper.join(DownloadTheme.Property.ID), info.id);
        if (downloadTheme == null) {
            viewItem.imagevDownload.setVisibility(View.VISIBLE);
            viewItem.framelayoutProgress.setVisibility(View.GONE);
            viewItem.imagevDownload.setImageResource(R.drawable.icon_theme_download);
        } else {
            if (downloadTheme.state == DownloadInfo.DownloadState.FINISHED.toInt()) {
                viewItem.imagevDownload.setVisibility(View.VISIBLE);
                viewItem.framelayoutProgress.setVisibility(View.GONE);
                viewItem.imagevDownload.setImageResource(R.drawable.icon_theme_transfer);
            } else if (downloadTheme.state == DownloadInfo.DownloadState.STARTED.toInt()) {
                // Percentage computed in long arithmetic: 3,500,000 of 7,000,000 bytes gives
                // 350,000,000 / 7,000,000 = 50.
                int progress = (int) (downloadTheme.downloadSize * 100L / downloadTheme.totalSize);
                viewItem.imagevDownload.setVisibility(View.GONE);
                viewItem.framelayoutProgress.setVisibility(View.VISIBLE);
                viewItem.circularprogressbar.setProgress(progress);
            } else if (downloadTheme.state == DownloadInfo.DownloadState.ERROR.toInt()) {
                // An ERROR record stops any running download for this id and shows the download
                // icon again. The click handler treats ERROR like a missing record, so the user
                // can retry.
                DownloadWatchFaceManager.getInstance().stopDownload(info.id);
                viewItem.imagevDownload.setVisibility(View.VISIBLE);
                viewItem.framelayoutProgress.setVisibility(View.GONE);
                viewItem.circularprogressbar.setProgress(0);
                viewItem.imagevDownload.setImageResource(R.drawable.icon_theme_download);
            }

            // mCurTheme is set when the current theme is bound, and cleared only when that same
            // theme is bound as no longer current.
            if (downloadTheme.isCurrentTheme == 1) {
                mCurTheme = downloadTheme;
                // The border marks the row of the theme currently in use on the watch.
                viewItem.rootView.setBackgroundResource(R.drawable.border_line);
            } else {
                if (mCurTheme != null && mCurTheme.id.equals(downloadTheme.id)) {
                    mCurTheme = null;
                }
                viewItem.rootView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            }
        }

        // The record is looked up again at click time, because the download state may have changed
        // since this row was bound.
        viewItem.imagevDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DownloadTheme downloadTheme = DownloadThemeDBHelper.get(DownloadThemeDBHelper.join(DownloadTheme.Property.ID), info.id);
                if (downloadTheme == null || downloadTheme.state == DownloadInfo.DownloadState.ERROR.toInt()) {
                    // Paid themes are handed to the callback, and no download starts here; this
                    // also applies to a paid theme whose earlier download failed.
                    if (info.isNeedPay() && mCallBack != null){
                        mCallBack.onPay(info.id, info.commodityId, pos, viewItem);
                    } else {
                        // A false return leaves the row unchanged and shows a toast. The toast
                        // includes the stored theme name when the record has one.
                        boolean isValid = DownloadWatchFaceManager.getInstance().addWatchFaceDownload(info);
                        if (isValid) {
                            viewItem.imagevDownload.setVisibility(View.GONE);
                            viewItem.framelayoutProgress.setVisibility(View.VISIBLE);
                            DownloadWatchFaceManager.getInstance()
                                    .setCurDownloadListener(downloadListener);
                        } else {
                            if (downloadTheme != null && !TextUtils.isEmpty(downloadTheme.name)) {
                                FantasyUIs.showToast(mContext, mContext.getString(R.string.toast_download_file_not_exist, downloadTheme.name));
                            } else {
                                FantasyUIs.showToast(mContext, mContext.getString(R.string.toast_download_file_error));
                            }
                        }
                    }
                } else if (downloadTheme.state == DownloadInfo.DownloadState.FINISHED.toInt()) {
                    // syncingTheme is set only by a successful sync result, so a click on the
                    // theme still being synced cancels the sync instead of starting another. The
                    // cancel clears the global marker, stops the animation and resets the sync
                    // flag.
                    if ((FantasyApplication.application.syncingTheme != null) && (FantasyApplication.application.syncingTheme.id.equals(info.id))) {
                        FantasyApplication.application.syncingTheme = null;
                        if (viewItem.imagevDownload.getDrawable() instanceof AnimationDrawable) {
                            ((AnimationDrawable)viewItem.imagevDownload.getDrawable()).stop();
                        }
                        viewItem.imagevDownload.setImageResource(R.drawable.icon_theme_transfer);
                        WearDataSyncManager.setIsHasWatchFaceSync(false);
                        FantasyUIs.showToast(mContext, R.string.toast_sync_stop);
                    } else {
                        // A finished theme that is already current is not sent again.
                        if (mCurTheme != null && mCurTheme.id.equals(downloadTheme.id)) {
                            FantasyUIs.showToast(mContext,R.string.toast_watch_isuse);
                        } else {
                            DebugLog.v(TAG, "begin to transport watch face data.");
                            // sync returns its code right away. The ResultCallback runs later and
                            // records syncingTheme only if the data item was stored successfully.
                            Constants.ReturnCode code = WearDataSyncManager.sync(mContext, downloadTheme.id, downloadTheme.packageName, downloadTheme.type,
                                    downloadTheme.localPath, downloadTheme.thumbnail, downloadTheme.name, new ResultCallback<DataApi.DataItemResult>() {
                                        @Override
                                        public void onResult(DataApi.DataItemResult result) {
                                            DebugLog.v(TAG, "onItemClick sync onResult " + result.getStatus().isSuccess());
                                            if (result.getStatus().isSuccess()) {
                                                FantasyApplication.application.syncingTheme = downloadTheme;
                                            }
                                        }
                                    });
                            switch (code) {
                                case SUCCESS:
                                    // Assumes watchface_changing is an animation drawable; the
                                    // cast starts it, and the TYPE_START event tells EventBus
                                    // subscribers a watch face change has begun.
                                    viewItem.imagevDownload.setImageResource(R.drawable.watchface_changing);
                                    ((AnimationDrawable)viewItem.imagevDownload.getDrawable()).start();
                                    ChangeWatchFaceEvent event = new ChangeWatchFaceEvent();
                                    event.type = ChangeWatchFaceEvent.TYPE_START;
                                    EventBus.getDefault().post(event);
                                    break;
                                case ERROR_HAS_WATCH_SYNCING:
                                    FantasyUIs.showToast(mContext, R.string.toast_sync_has_watch_face_transfer);
                                    break;
                                case ERROR_WATCH_FACE_NOT_EXIST:
                                    // 文件不存在
                                    viewItem.imagevDownload.setImageResource(R.drawable.icon_theme_download);
                                    // Deleting the record makes the next bind or click treat the
                                    // theme as never downloaded, matching the download icon set
                                    // above.
                                    DownloadWatchFaceDbManager.delItemToDb(downloadTheme.id);
                                    FantasyUIs.showToast(mContext, R.string.toast_sync_watch_face_file_no_exist);
                                    break;
                                case ERROR_CLIENT_NOT_CONNECTED:
                                    FantasyUIs.showToast(mContext, R.string.toast_sync_client_not_connected);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        });

        // Tapping the progress overlay cancels the download and puts the row back to its
        // downloadable look.
        viewItem.framelayoutProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadWatchFaceManager.getInstance().stopDownload(info.id);
                viewItem.imagevDownload.setVisibility(View.VISIBLE);
                viewItem.framelayoutProgress.setVisibility(View.GONE);
                viewItem.circularprogressbar.setProgress(0);
                viewItem.imagevDownload.setImageResource(R.drawable.icon_theme_download);
            }
        });

        // The root view's tag holds the thumbnail last loaded into this slot, so rebinding the
        // same theme skips a new Glide request. A null thumbnail leaves the tag empty, so it is
        // requested again on every bind.
        String tag = (String) viewItem.rootView.getTag();
        if (TextUtils.isEmpty(tag) || !tag.equals(info.thumbnail)) {
            // Thumbnails ending in ".gif" are loaded with asGif so they play as animations; all
            // others load as still images.
            if (info.thumbnail != null && info.thumbnail.endsWith(".gif")) {
                Glide.with(mContext).load(HttpConstant.concat(info.thumbnail)).asGif()
                        .placeholder(R.drawable.bg_wf_default)
                        .into(viewItem.imagevThemeThumb);
            } else {
                Glide.with(mContext).load(HttpConstant.concat(info.thumbnail))
                        .placeholder(R.drawable.bg_wf_default)
                        .into(viewItem.imagevThemeThumb);
            }

            viewItem.rootView.setTag(info.thumbnail);
        }
    }

    /**
     * Rows are ceil(n / 2) plus one footer. 5 themes give 3 + 1 = 4 rows, 4 themes give 2 + 1 = 3
     * rows, and an empty list gives just the footer. A null list gives 0 rows, with no footer.
     */
    @Override
    public int getItemCount() {
        if (datas == null) { return 0;}
        int size = 0;
        if (datas.size() % 2 == 0) {
            size = datas.size() >> 1;
        } else {
            size = (datas.size() / 2) + 1;
        }
        return  size + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row is always the footer, and every other row is a pair of themes.
        if (position == getItemCount() -1) {
            return FOOTER;
        } else {
            return NORMAL;
        }
    }

    /**
     * Returns the current-theme record as last seen during binding, or null.
     */
    public DownloadTheme getmCurTheme() {
        return mCurTheme;
    }

    /**
     * One row, made of two ViewItem halves taken from the item1 and item2 containers of the row
     * layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewItem[] viewItems = new ViewItem[2];
        public ViewHolder(View view) {
            super(view);
            View viewOne = view.findViewById(R.id.item1);
            viewItems[0] = new ViewItem(viewOne);

            View viewTwo = view.findViewById(R.id.item2);
            viewItems[1] = new ViewItem(viewTwo);
        }
    }

    /**
     * Not a ViewHolder itself: it binds the views of one half of a row. imagevDownload and
     * framelayoutProgress are public so an ICallBack receiver can switch them after payment.
     */
    public static class ViewItem {
        public ViewItem(View rootView) {
            this.rootView = rootView;
            ButterKnife.bind(this, rootView);
        }

        View rootView;
        @BindView(R.id.imagev_theme_thumb)
        ImageView imagevThemeThumb;
        @BindView(R.id.textv_theme_name)
        TextView textvThemeName;
        @BindView(R.id.textv_theme_designer)
        TextView textvThemeDesigner;
        @BindView(R.id.imagev_download)
        public ImageView imagevDownload;
        @BindView(R.id.circularprogressbar)
        CircularProgressBar circularprogressbar;
        @BindView(R.id.framelayout_progress)
        public FrameLayout framelayoutProgress;
    }

    /**
     * Holds the two footer views whose visibility onBindViewHolder switches according to mHasMore.
     */
    public static class FootViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.imagev_list_footer)
        ImageView imagevListFooter;

        @BindView(R.id.loading_more)
        LinearLayout loadingMore;
        public FootViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * NORMAL and FOOTER are the values getItemViewType returns and onCreateViewHolder expects.
     */
    private static final int NORMAL = 1;
    private static final int HEADER = 2;
    private static final int FOOTER = 3;
}
