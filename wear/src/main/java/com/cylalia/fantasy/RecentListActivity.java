/*
 * Shows the recently used watch faces in a list, newest first. onCreate starts a background
 * HandlerThread that reads the in-memory recent list from DreamApplication, sorts it, decodes each
 * preview file and marks the entry whose name matches the current face. It then hands the rows to
 * FaceAdapter on the UI thread. An empty list shows the empty image instead. Tapping a row that
 * has face info sends a local change-face broadcast carrying that name, and every tap finishes the
 * activity.
 */
package com.cylalia.fantasy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cylalia.fantasy.bean.RecentInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Recent used watchfaces
 */
public class RecentListActivity extends FragmentActivity {

    private static final String TAG = "RecentListActivity";

    /**
     * Runs the loading work on the HandlerThread started in onCreate; onDestroy quits its looper.
     */
    Handler mAsyncHandler;
    Settings mSettings;

    ImageView mEmptyIv;
    RecyclerView mRecyclerView;
    FaceAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        HandlerThread thread = new HandlerThread("RecentListActivity");
        thread.start();

        mAsyncHandler = new Handler(thread.getLooper());
        mSettings = new Settings();

        mEmptyIv = findViewById(R.id.empty);
        mRecyclerView = findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new FaceAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        // Preview decoding reads files, so it runs here rather than on the UI thread; views are
        // only touched inside runOnUiThread.
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                List<RecentInfo> recentList = DreamApplication.getInstance().getRecentList();
                final List<ItemInfo> data = new ArrayList<>();
                if (recentList.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRecyclerView.setVisibility(View.GONE);
                            mEmptyIv.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // Sorts the shared list in place, newest timestamp first, so timestamps 100
                    // and 200 come out as 200, 100. Long.compare avoids the overflow that a
                    // subtraction cast to int could hit.
                    Collections.sort(recentList, new Comparator<RecentInfo>() {
                        @Override
                        public int compare(RecentInfo o1, RecentInfo o2) {
                            return Long.compare(o2.timestamp, o1.timestamp);
                        }
                    });

                    for (RecentInfo info : recentList) {
                        ItemInfo item = new ItemInfo();
                        item.info = info;
                        // decodeFile returns null when the file is missing or cannot be decoded,
                        // and the row then shows no image.
                        item.bitmap = BitmapFactory.decodeFile(info.preview);
                        // A null name is never marked as chosen, and the current face is read
                        // again from preferences for each entry.
                        item.choosen = info.name != null
                                && info.name.equals(mSettings.getCurrentWatchFace());
                        data.add(item);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mEmptyIv.setVisibility(View.GONE);
                            Log.d(TAG, "data size: " + data.size());
                            // setData calls notifyDataSetChanged, which belongs on the UI thread.
                            mAdapter.setData(data);
                        }
                    });
                }
                
            }
        });

    }

    @Override
    protected void onDestroy() {
        // quitSafely lets messages that are already due run before the looper stops.
        mAsyncHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    /**
     * One prepared row, with its bitmap decoded ahead of time so binding does not read files.
     */
    private static class ItemInfo {
        Bitmap bitmap;
        boolean choosen;
        RecentInfo info;
    }

   /**
    * Keeps its own copy of the rows and only a weak reference to the activity, so the adapter does
    * not keep a finished activity alive.
    */
   private static class FaceAdapter extends RecyclerView.Adapter<FaceViewHolder> {

        private final List<ItemInfo> mData = new ArrayList<>();
        private final WeakReference<RecentListActivity> mActivity;
        private final LayoutInflater mInflater;

        FaceAdapter(RecentListActivity activity) {
            mActivity = new WeakReference<>(activity);
            mInflater = LayoutInflater.from(activity);
        }

        /**
         * Replaces all rows; null or empty input leaves the list empty.
         */
        void setData(List<ItemInfo> data) {
            synchronized (mData) {
                mData.clear();
                if (data != null && !data.isEmpty()) {
                    mData.addAll(data);
                }

                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public FaceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FaceViewHolder(mInflater.inflate(R.layout.row_recent_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final FaceViewHolder holder, int position) {
            // Binding is skipped once the activity has been collected, because the click handler
            // needs it.
            final RecentListActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            final ItemInfo item = mData.get(position);
            holder.preview.setImageBitmap(item.bitmap);
            holder.choosen.setVisibility(item.choosen ? View.VISIBLE : View.GONE);
            // A row without face info shows a fixed fallback label instead of a display name.
            holder.name.setText(item.info == null ? "默认" : item.info.displayName);
            
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's current position at click time, because rows bound
                    // earlier may have moved.
                    if (mData.get(holder.getAdapterPosition()).info != null) {
                        Intent intent = new Intent(DreamWatchFace.ACTION_CHAGE_FACE);
                        intent.putExtra(DreamWatchFace.EXTRA_FACE_NAME, mData.get(holder.getAdapterPosition()).info.name);
                        // A local broadcast reaches only receivers registered with
                        // LocalBroadcastManager in this process.
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }

                    // This runs whether or not a broadcast was sent, so tapping a row without info
                    // just closes the list.
                    activity.finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }
    
    /**
     * Looks up the row's three views once so that later binds reuse them.
     */
    private static class FaceViewHolder extends RecyclerView.ViewHolder {

        ImageView preview;
        ImageView choosen;
        TextView name;

        FaceViewHolder(View itemView) {
            super(itemView);

            preview = itemView.findViewById(R.id.preview);
            choosen = itemView.findViewById(R.id.choosen);
            name = itemView.findViewById(R.id.name);
        }
    }
}
