/*
 * Shows downloaded watch-face themes in a RecyclerView and handles each row's action icon. A null
 * or empty list shows a single placeholder row; otherwise each DownloadTheme gets a row with name,
 * designer, thumbnail and icon. setDatas fills the list and reads the current theme id from the
 * database, and the row with that id is outlined. In edit mode, tapping the icon deletes the theme
 * from the database and from the list and records it in delList. Otherwise the tap starts, cancels
 * or refuses a sync to the watch, sharing state through the application-wide syncingTheme and
 * WearDataSyncManager's sync flag.
 */
package com.cylalia.fantasy.app.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.cylalia.fantasy.FantasyApplication;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.bean.ThemeList;
import com.cylalia.fantasy.app.db.DownloadTheme;
import com.cylalia.fantasy.app.db.DownloadThemeDBHelper;
import com.cylalia.fantasy.app.download.DownloadWatchFaceDbManager;
import com.cylalia.fantasy.app.download.DownloadWatchFaceManager;
import com.cylalia.fantasy.app.http.HttpConstant;
import com.cylalia.fantasy.util.FantasyUIs;
import com.cylalia.fantasy.watchface.Constants;
import com.cylalia.fantasy.watchface.event.DeleteWatchFaceEvent;
import com.cylalia.fantasy.watchface.manager.WearDataSyncManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 表盘管理适配器
 */
public class ThemeDownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * View type for the placeholder row; normal rows use the base adapter's default type 0, so
     * this value must stay non-zero.
     */
    private static final int EMPTY_VIEW = 10;
    private static final int FOOTER = 11;

    /**
     * Adapter-owned copy of the themes; null until setDatas first gets a non-null list, and
     * getItemCount treats null like empty.
     */
    private ArrayList<DownloadTheme> datas;
    private Context mContext;
    /**
     * Themes removed during this adapter's lifetime, either by an edit-mode delete or because
     * their local file was missing.
     */
    private ArrayList<DownloadTheme> delList = new ArrayList<>();
    private boolean isEditMode = false;
    private AdapterCallBack callBack;
    /**
     * Id of the theme flagged as current in the database; its row is outlined and tapping it only
     * shows a toast.
     */
    private String mCurThemeId;
    /**
     * Pixel height forced on the placeholder row; 0 keeps the height from the inflated layout.
     */
    private int emptyViewHeight;
    private int errorType;

    public ThemeDownloadAdapter(Context context){
        this.mContext = context;
    }

    /**
     * A null argument is ignored and the current rows stay. The entries are copied into the
     * adapter's own list, so later changes to the caller's list do not show.
     */
    public void setDatas(List<DownloadTheme> datas){
        if(datas == null){
            return;
        }
        if(this.datas==null){
            this.datas = new ArrayList<>();
        }else{
            this.datas.clear();
        }
        this.datas.addAll(datas);
        // Unlike refreshCurThemeId, finding no current-theme row here keeps the previous id
        // instead of clearing it.
        DownloadTheme dt = DownloadThemeDBHelper.get(DownloadThemeDBHelper.join(DownloadTheme.Property.CURRENT_THEME),1);
        if(dt != null){
            mCurThemeId = dt.id;
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinding every row swaps each action icon between the delete and the transfer drawable.
     */
    public void setEditMode(boolean isEditMode){
        this.isEditMode = isEditMode;
        notifyDataSetChanged();
    }

    /**
     * Only updates the field; the adapter must be notified separately before the outline moves to
     * another row.
     */
    public void refreshCurThemeId(){
        DownloadTheme dt = DownloadThemeDBHelper.get(DownloadThemeDBHelper.join(DownloadTheme.Property.CURRENT_THEME),1);
        if(dt != null){
            mCurThemeId = dt.id;
        }else{
            mCurThemeId = "";
        }
    }

    /**
     * Invoked when an action removes the last theme; in that case the adapter itself does not call
     * notifyDataSetChanged.
     */
    public interface AdapterCallBack{
        public void onChangeLayoutManager();
    }

    public void setCallBack(AdapterCallBack aCallback){
        this.callBack = aCallback;
    }

    /**
     * Returns this so the call can be chained.
     */
    public ThemeDownloadAdapter setEmptyViewHeight(int height){
        this.emptyViewHeight = height;
        notifyDataSetChanged();
        return this;
    }

    public int getEmptyViewHeight(){
        return this.emptyViewHeight;
    }

    public boolean isEditMode(){
        return isEditMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false gives each row RecyclerView layout
        // params without attaching it, which the placeholder resize in onBindViewHolder relies on.
        if(viewType == EMPTY_VIEW){
            View emptyView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.public_loading_layout, parent, false);
            return new EmptyViewHolder(emptyView);
        }else if(viewType == FOOTER){
            View footView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_theme_list_footer, parent, false);
            return new FootViewHolder(footView);
        }else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_theme_list_item, parent, false);
            return new ViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof EmptyViewHolder){
            EmptyViewHolder eholder = (EmptyViewHolder)holder;
            // 0 means no height was set, so the layout's own height stays; otherwise it is written
            // into the row's existing RecyclerView layout params.
            if(emptyViewHeight != 0){
                ViewGroup.LayoutParams params = eholder.itemView.getLayoutParams();
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) params;
                layoutParams.height = emptyViewHeight;
                eholder.itemView.setLayoutParams(layoutParams);
            }
            eholder.imagevNoData.setVisibility(View.VISIBLE);
        }else if(holder instanceof FootViewHolder){
            if(position == datas.size()){
                return;
            }
        }else{
            final ViewHolder viewholder = (ViewHolder)holder;
            final DownloadTheme theme = datas.get(position);
            viewholder.textvThemeName.setText(theme.name);
            viewholder.textvThemeDesigner.setText(theme.designer);
            // Icon chosen per mode; the sync animation below may replace it.
            viewholder.imagevDownload.setImageResource(isEditMode?R.drawable.icon_download_del:R.drawable.icon_theme_transfer);
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            // Rows are recycled, so the background is reset on every bind and only the current
            // theme's row gets the border.
            if(!TextUtils.isEmpty(mCurThemeId)&&mCurThemeId.equals(theme.id)){
                mCurThemeId = theme.id;
                holder.itemView.setBackgroundResource(R.drawable.border_line);
            }else{
                holder.itemView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            }
            // A row shows the running animation only if the shared syncingTheme has this id and
            // WearDataSyncManager still reports a sync; watchface_changing must be an
            // AnimationDrawable for the cast to hold.
            if(FantasyApplication.application.syncingTheme != null
                    && FantasyApplication.application.syncingTheme.id.equals(theme.id)
                    && WearDataSyncManager.isHasWatchFaceSync()){
                viewholder.imagevDownload.setImageResource(R.drawable.watchface_changing);
                ((AnimationDrawable) viewholder.imagevDownload.getDrawable()).start();
            }
            // The listener captures this row's theme and holder, so it acts on the item bound here
            // even if positions shift later.
            viewholder.imagevDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(theme == null)
                        return;
                    if(isEditMode){
                        // The list changes only when the database delete succeeds; a failed delete
                        // leaves the row in place and posts no event.
                        if(DownloadWatchFaceDbManager.delItemToDb(theme.id)){
                            datas.remove(theme);
                            delList.add(theme);
                            // Example: deleting the only remaining theme leaves size 0, so
                            // callBack is invoked and notifyDataSetChanged is not called here.
                            if(datas.size() == 0){
                                if(callBack != null){
                                    callBack.onChangeLayoutManager();
                                }
                            }else{
                                notifyDataSetChanged();
                            }
                            // Posted after the list update, so listeners run with the deletion
                            // already applied.
                            EventBus.getDefault().post(new DeleteWatchFaceEvent());
                        }
                        return;
                    }

                    // Tapping the theme that is syncing cancels the sync: the shared syncingTheme
                    // and the sync flag are both cleared and the icon goes back to transfer.
                    if(FantasyApplication.application.syncingTheme != null && FantasyApplication.application.syncingTheme.id.equals(theme.id)){
                        FantasyApplication.application.syncingTheme = null;
                        if(viewholder.imagevDownload.getDrawable() instanceof AnimationDrawable){
                            ((AnimationDrawable) viewholder.imagevDownload.getDrawable()).stop();
                        }
                        viewholder.imagevDownload.setImageResource(R.drawable.icon_theme_transfer);
                        WearDataSyncManager.setIsHasWatchFaceSync(false);
                        FantasyUIs.showToast(mContext, R.string.toast_sync_stop);
                        return;
                    }
                    // The theme already current on the watch is not sent again.
                    if(!TextUtils.isEmpty(mCurThemeId)&&mCurThemeId.equals(theme.id)){
                        FantasyUIs.showToast(mContext,R.string.toast_watch_isuse);
                        return;
                    }
                    // syncingTheme is set only later, when the data item write reports success,
                    // not when sync returns; the switch below reacts only to the immediate return
                    // code.
                    Constants.ReturnCode returnCode = WearDataSyncManager.sync(mContext, theme.id, theme.packageName, theme.type, theme.localPath, theme.thumbnail, theme.name, new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(DataApi.DataItemResult dataItemResult) {
                            if (dataItemResult.getStatus().isSuccess()) {
                                FantasyApplication.application.syncingTheme = theme;
                            }
                        }
                    });
                    // Any other return code leaves the icon unchanged and shows nothing.
                    switch (returnCode){
                        case SUCCESS:
                            viewholder.imagevDownload.setImageResource(R.drawable.watchface_changing);
                            AnimationDrawable anim = (AnimationDrawable)viewholder.imagevDownload.getDrawable();
                            anim.start();
                            break;
                        // The local watch-face file is missing: the entry is dropped as in an
                        // edit-mode delete, but without posting DeleteWatchFaceEvent, and a new
                        // download is queued.
                        case ERROR_WATCH_FACE_NOT_EXIST:
                            viewholder.imagevDownload.setImageResource(R.drawable.icon_theme_download);
                            FantasyUIs.showToast(mContext, R.string.toast_sync_watch_face_file_no_exist);
                            if(DownloadWatchFaceDbManager.delItemToDb(theme.id)){
                                datas.remove(theme);
                                delList.add(theme);
                                if(datas.size() == 0){
                                    if(callBack != null){
                                        callBack.onChangeLayoutManager();
                                    }
                                }else{
                                    notifyDataSetChanged();
                                }
                            }
                            // The download request is rebuilt from the stored theme's fields, with
                            // the theme name going into info.theme.
                            ThemeList.Info info = new ThemeList.Info();
                            info.id = theme.id;
                            info.theme = theme.name;
                            info.designer = theme.designer;
                            info.packageName = theme.packageName;
                            info.thumbnail = theme.thumbnail;
                            info.type = theme.type;
                            DownloadWatchFaceManager.getInstance().addWatchFaceDownload(info);
                            break;
                        case ERROR_CLIENT_NOT_CONNECTED:
                            FantasyUIs.showToast(mContext, R.string.toast_sync_client_not_connected);
                            break;
                        case ERROR_HAS_WATCH_SYNCING:
                            FantasyUIs.showToast(mContext, R.string.toast_sync_has_watch_face_transfer);
                            break;
                    }
                }
            });

            // The thumbnail address comes from HttpConstant.concat; bg_wf_default shows while
            // loading, and both callbacks do nothing.
            Picasso.with(mContext).load(HttpConstant.concat(theme.thumbnail))
                    .placeholder(R.drawable.bg_wf_default).into(viewholder.imagevThemeThumb, new Callback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError() {
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list still yields one row, the placeholder: 0 themes give a count of 1,
        // and 3 themes give 3.
        return (datas==null||datas.size()==0?1:datas.size());
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same null-or-empty test as getItemCount, so the single placeholder position
        // maps to EMPTY_VIEW and every other position to the item layout.
        if(datas == null || datas.size() == 0){
            return EMPTY_VIEW;
        }
        return super.getItemViewType(position);
    }

    /**
     * Returns the live list, not a copy, so callers see later removals and their own changes reach
     * this adapter.
     */
    public List<DownloadTheme> getDelThemeList(){
        return this.delList;
    }

    /**
     * Row holder whose four views ButterKnife fills from the row's root view when it is
     * constructed.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.imagev_theme_thumb)
        ImageView imagevThemeThumb;
        @BindView(R.id.textv_theme_name)
        TextView textvThemeName;
        @BindView(R.id.textv_theme_designer)
        TextView textvThemeDesigner;
        @BindView(R.id.imagev_download)
        ImageView imagevDownload;
        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this,view);
        }
    }

    public static class FootViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.imagev_list_footer)
        ImageView imagevListFooter;

        public FootViewHolder(View footerView) {
            super(footerView);
            ButterKnife.bind(this,footerView);
        }
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its adapter; its no-data and
     * no-network images come from public_loading_layout.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder{
        @BindView(R.id.imagev_no_data)
        ImageView imagevNoData;
        @BindView(R.id.imagev_no_net)
        ImageView imagevNoNet;

        public EmptyViewHolder(View view) {
            super(view);
            ButterKnife.bind(this,view);
        }
    }

}
