/*
 * A grid screen for one watch-face theme part: it shows remote face items fetched page by page
 * and, for background and ambient-background themes, an add cell plus local images the user picked
 * from the album and cropped square. onStart triggers loadData, which fetches on an io thread and
 * appends to mData on the main thread, after which DiyAdapter maps grid positions onto the add
 * cell, mLocalData and mData. Tapping an item updates mSelectedItem or mSelectedFile, redraws the
 * grid, broadcasts ACTION_SELECT_ITEM with this theme name through LocalBroadcastManager, and
 * hands the choice to the hosting DiyActivity. The add cell starts a pick-then-crop round whose
 * result arrives in onActivityResult with REQUEST_ALBUM and then REQUEST_CROP.
 */
package com.cylalia.fantasy.app.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.legacy.widget.Space;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.http.face.FaceApiHelper;
import com.cylalia.fantasy.app.http.face.FaceInfo;
import com.cylalia.fantasy.app.http.face.FaceListResponse;
import com.cylalia.fantasy.app.http.face.FaceThemeInfo;
import com.cylalia.fantasy.app.ui.DiyActivity;
import com.cylalia.fantasy.util.DebugLog;
import com.cylalia.fantasy.watchface.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DiyFragment extends Fragment {
    private static final String TAG = "DiyFragment";
    public static final String EXTRA_THEME_TYPE = "theme_type";
    public static final String EXTRA_THEME_NAME = "theme_name";
    /**
     * Grid view types; when the add cell is shown, position 0 is TYPE_ADD, positions 1 to
     * mLocalData.size() are TYPE_LOCAL and the rest are TYPE_REMOTE.
     */
    private static final int TYPE_ADD = 1;
    private static final int TYPE_LOCAL = 2;
    private static final int TYPE_REMOTE = 3;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
     * pick result from the crop result.
     */
    private static final int REQUEST_CROP = 2;
    private static final int REQUEST_ALBUM = 1;
    private String mThemeType;
    private String mThemeName;
    private DiyAdapter mAdapter;
    /**
     * The click and crop paths each set one of mSelectedItem and mSelectedFile and clear the
     * other; the adapter highlights the cell equal to whichever is set.
     */
    private FaceInfo mSelectedItem;
    private File mSelectedFile;
    /**
     * Output file of the current pick-and-crop round, created before the crop starts and read
     * again when the crop returns.
     */
    private File mImageFile;
    private boolean mDataLoaded;

    /**
     * Remote items in fetch order; a refetch after a failed load appends to whatever is already
     * here.
     */
    private List<FaceInfo> mData = new ArrayList<>();
    /**
     * Local images from completed crops in this fragment instance, in the order they were added;
     * this list starts empty and grows only in the REQUEST_CROP branch.
     */
    private List<File> mLocalData = new ArrayList<>();
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String themeName = intent.getStringExtra("param");
            // The sender is also registered for this action, so it receives its own broadcast; a
            // matching name means this fragment sent it, and its selection must stay.
            if (mThemeName.equals(themeName)) {
                return;
            }
            // 如果另一个布局选中其中一个item，则清空此布局中选中的标记
            if (FaceThemeInfo.isTheSameType(mThemeName, themeName)) {
                // Only the remote selection is cleared here; mSelectedFile keeps its value.
                mSelectedItem = null;
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The theme values travel in the arguments Bundle, so a fragment recreated by the framework
     * reads the same type and name in onCreate.
     */
    public static DiyFragment newInstance(String themeType, String themeName) {
        Bundle args = new Bundle();
        args.putString(EXTRA_THEME_TYPE, themeType);
        args.putString(EXTRA_THEME_NAME, themeName);
        DiyFragment fragment = new DiyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mThemeType = bundle.getString(EXTRA_THEME_TYPE);
            mThemeName = bundle.getString(EXTRA_THEME_NAME);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.Action.ACTION_SELECT_ITEM);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(getActivity());
        // Registered for the fragment's whole life and removed in onDestroy, so broadcasts arrive
        // even while the view is not shown.
        localBroadcastManager.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again each time the fragment returns to the foreground. The flag keeps the
        // remote list from being fetched and appended twice; a failed fetch clears it.
        if (!mDataLoaded) {
            loadData();
            mDataLoaded = true;
        }
    }

    /**
     * Fetches every page with blocking calls on an io thread and delivers the combined list once,
     * on the main thread.
     */
    private void loadData() {
        final FaceApiHelper helper = new FaceApiHelper();
        // The emitted value is ignored; just only starts the chain so the map body runs on the
        // subscribeOn scheduler.
        Observable.just("").map(new Func1<String, List<FaceInfo>>() {
            @Override
            public List<FaceInfo> call(String s) {
                List<FaceInfo> data = new ArrayList<>();
                // Starts at 1 so the first page is requested, then takes the server's count; if
                // page 1 reports "3", pages 2 and 3 follow, and if page 1 is empty the loop ends
                // after it.
                int totalPage = 1;
                for (int i = 1; i <= totalPage; i++) {
                    FaceListResponse response = helper.getFaceList(mThemeType, i).toBlocking().single();
                    if(response == null || response.list == null || response.list.isEmpty()){
                        continue;
                    }

                    // A non-numeric totalPage throws here, and the exception reaches the error
                    // callback below instead of the success callback.
                    totalPage = Integer.parseInt(response.totalPage);
                    data.addAll(response.list);
                }
                return data;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<FaceInfo>>() {
                    @Override
                    public void call(List<FaceInfo> list) {
                        // mAdapter exists by now because onViewCreated runs before onStart.
                        mData.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Failures are logged, and the grid keeps whatever it already shows. The flag is
                // cleared so the next onStart fetches the list again.
                DebugLog.v(TAG, "error load data " + mThemeType);
                mDataLoaded = false;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diy, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        // Four columns, which matches the position < 4 check that shows the spacer on the first
        // row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        mAdapter = new DiyAdapter();
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop returns here and leaves the lists and selection unchanged.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case REQUEST_ALBUM:
                // A fresh timestamped file is made for each pick; if createNewFile failed the file
                // does not exist and the round stops before cropping.
                createImageFile();
                if (!mImageFile.exists()) {
                    return;
                }
                // The picker returns the chosen image's content Uri, which becomes the crop input.
                Uri uri = data.getData();
                if (uri != null) {
                    cropImage(uri);
                }
                break;
            case REQUEST_CROP:
                // The crop activity is expected to have written into mImageFile through the
                // "output" extra. The new file becomes the selected local item, replacing any
                // selection here and in sibling fragments, and is applied straight away.
                mLocalData.add(mSelectedFile = mImageFile);
                mSelectedItem = null;
                mAdapter.notifyDataSetChanged();
                notifyElementSelected();
                if(getActivity() instanceof DiyActivity){
                    DiyActivity activity = (DiyActivity)getActivity();
                    // Only background and ambient-background themes show the add cell, so these
                    // are the two setters a cropped image can reach.
                    if(FaceThemeInfo.isBackgroundType(mThemeName)){
                        activity.setCustomBackground(mImageFile);
                    }else if(FaceThemeInfo.isAmbientBgType(mThemeName)){
                        activity.setCustomAmbientBackground(mImageFile);
                    }
                }
                break;
        }
    }

    /**
     * Opens the system picker over external images; the result comes back as REQUEST_ALBUM.
     */
    private void selectAlbum() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickIntent, REQUEST_ALBUM);
    }

    /**
     * Asks a crop activity for a square 512 by 512 image of the picked Uri, written to mImageFile;
     * it must run after createImageFile has set that field.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop=true是设置在开启的Intent中设置显示的View可以剪裁
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例 ,这里设置正方形
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高像素
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);
        intent.putExtra("output", Uri.fromFile(mImageFile));
        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Creates an empty file named after the current time in milliseconds, for example 1234.jpg,
     * under the app's external files directory diy/bg, making the directory first if needed.
     */
    private void createImageFile() {
        File externalDir = getActivity().getExternalFilesDir("diy/bg");
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }
        mImageFile = new File(externalDir, System.currentTimeMillis() + ".jpg");
        try {
            mImageFile.createNewFile();
        } catch (IOException e) {
            // mImageFile still points at the path that was not created, so the exists check in
            // onActivityResult ends the round.
            Toast.makeText(getActivity(), "出错啦", Toast.LENGTH_SHORT).show();
        }
    }

    private class DiyAdapter extends RecyclerView.Adapter<DiyViewHolder> {

        @Override
        public DiyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DiyViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.row_diy, parent, false));
        }

        @Override
        public void onBindViewHolder(DiyViewHolder holder, int position) {
            // Positions 0 to 3 form the top row of the four-column grid and show the extra spacer.
            boolean isFirstLine = position < 4 && position >= 0;
            if (isFirstLine) {
                holder.space.setVisibility(View.VISIBLE);
            } else {
                holder.space.setVisibility(View.GONE);
            }

            int type = getItemViewType(position);
            if (type == TYPE_ADD) {
                holder.cover.setVisibility(View.GONE);
                holder.icon.setBackgroundResource(R.drawable.ic_add_selector);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectAlbum();
                    }
                });
            } else if (type == TYPE_LOCAL) {
                // 从相册中选择的图片
                final File file;
                if (isBackgroundTheme() || isAmbientBgTheme()) {
                    // 列表第一项是“添加”按钮
                    file = mLocalData.get(position - 1);
                } else {
                    file = mLocalData.get(position);
                }

                Glide.with(getActivity()).load(Uri.fromFile(file))
                        .bitmapTransform(new CropCircleTransformation(getActivity()))
                        .crossFade(600)
                        .into(holder.icon);
                holder.cover.setVisibility(View.VISIBLE);
                // Compared with File.equals, which compares paths, so the same path stays
                // highlighted after the list is rebuilt.
                if (file.equals(mSelectedFile)) {
                    holder.cover.setBackgroundResource(R.drawable.circle_border_bg);
                }else{
                    holder.cover.setBackgroundResource(R.drawable.circle_gray_border);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectedItem = null;
                        mSelectedFile = file;
                        // Redraws every cell so the previous highlight, local or remote, is
                        // cleared, and the broadcast then clears remote selections in sibling
                        // fragments of the same type.
                        notifyDataSetChanged();
                        notifyElementSelected();
                        if(getActivity() instanceof DiyActivity){
                            DiyActivity activity = (DiyActivity)getActivity();
                            if(isBackgroundTheme()){
                                activity.setCustomBackground(file);
                            }else if(isAmbientBgTheme()){
                                activity.setCustomAmbientBackground(file);
                            }
                        }
                    }
                });
            } else {
                final FaceInfo info;
                if (isBackgroundTheme() || isAmbientBgTheme()) {
                    // Skips the add cell and local files: with two local files, position 3 maps to
                    // mData index 3 - 2 - 1 = 0.
                    info = mData.get(position - mLocalData.size() - 1);
                } else {
                    // Without the add cell the local list is expected empty, so the position maps
                    // straight into mData.
                    info = mData.get(position - mLocalData.size());
                }
                Glide.with(getActivity()).load(info.getThumbnail())
                        .bitmapTransform(new CropCircleTransformation(getActivity()))
                        .crossFade(600)
                        .into(holder.icon);
                holder.cover.setVisibility(View.VISIBLE);
                if (info.equals(mSelectedItem)) {
                    holder.cover.setBackgroundResource(R.drawable.circle_border_bg);
                }else{
                    holder.cover.setBackgroundResource(R.drawable.circle_gray_border);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selecting a remote item clears any local file selection, so one cell is
                        // highlighted.
                        mSelectedItem = info;
                        mSelectedFile = null;
                        notifyDataSetChanged();
                        notifyElementSelected();
                        if(getActivity() instanceof DiyActivity){
                            DiyActivity activity = (DiyActivity)getActivity();
                            // Checks run in order and the first matching theme decides which
                            // DiyActivity setter receives the item.
                            if(isBackgroundTheme()){
                                activity.setFaceBackground(info);
                            }else if(isHandTheme()){
                                activity.setFaceHand(info);
                            }else if(isDigitalTheme()){
                                activity.setDigitalTime(info);
                            }else if(isDayType()){
                                activity.setDayOfMonth(info);
                            }else if(isMonthType()){
                                activity.setMonth(info);
                            }else if(isWeekType()){
                                activity.setWeek(info);
                            }else if(isAmbientBgTheme()){
                                activity.setAmbientBackground(info);
                            }else if(isDynamicBackgroundType()){
                                activity.setDynamicBackground(info);
                            }else{
                                // Reached when the theme name matches none of the checks above;
                                // the selection is still stored and broadcast.
                                Toast.makeText(activity, "此版本不支持该功能，请升级到最新版", Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Local files plus remote items, plus one for the add cell on background and
            // ambient-background themes; e.g. 2 local and 5 remote give 8.
            int size = mData.size() + mLocalData.size();
            if (isBackgroundTheme() || isAmbientBgTheme()) {
                size += 1;  // 列表第一项是添加按钮
            }
            return size;
        }

        @Override
        public int getItemViewType(int position) {
            // Without the add cell every position is TYPE_REMOTE, since local files can only be
            // added through that cell.
            if ((isBackgroundTheme() || isAmbientBgTheme()) && position == 0) {
                return TYPE_ADD;
            } else if ((isBackgroundTheme() || isAmbientBgTheme())
                    && position >= 1 && position <= mLocalData.size()) {
                return TYPE_LOCAL;
            } else {
                return TYPE_REMOTE;
            }
        }

        private boolean isBackgroundTheme(){
            return FaceThemeInfo.isBackgroundType(mThemeName);
        }

        private boolean isHandTheme(){
            return FaceThemeInfo.isHandType(mThemeName);
        }

        private boolean isDigitalTheme(){
            return FaceThemeInfo.isDigitalType(mThemeName);
        }

        private boolean isAmbientBgTheme(){
            return FaceThemeInfo.isAmbientBgType(mThemeName);
        }

        private boolean isDayType(){
            return FaceThemeInfo.isDayType(mThemeName);
        }

        private boolean isMonthType(){
            return FaceThemeInfo.isMonthType(mThemeName);
        }

        private boolean isWeekType(){
            return FaceThemeInfo.isWeekType(mThemeName);
        }

        private boolean isDynamicBackgroundType(){
            return FaceThemeInfo.isDynamicBackgroundType(mThemeName);
        }
    }

    /**
     * Holds the three views of one row_diy cell so binding does not look them up again.
     */
    private class DiyViewHolder extends RecyclerView.ViewHolder {
        Space space;
        ImageView icon;
        /**
         * Ring drawn over the icon; its background shows whether the cell is selected.
         */
        ImageView cover;

        DiyViewHolder(View itemView) {
            super(itemView);
            space = itemView.findViewById(R.id.space);
            icon = itemView.findViewById(R.id.icon);
            cover = itemView.findViewById(R.id.cover);
        }
    }

    /**
     * Sends this fragment's theme name under "param" so receivers of the same theme type clear
     * their remote selection.
     */
    private void notifyElementSelected() {
        Intent intent = new Intent(Constants.Action.ACTION_SELECT_ITEM);
        intent.putExtra("param", mThemeName);
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.sendBroadcast(intent);
    }
}
