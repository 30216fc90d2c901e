/*
 * Sends one watch face package to a connected wearable as a Data Layer item. A Builder collects
 * the theme fields and a callback, and build creates the runnable. run blocks, so it belongs on a
 * worker thread. It connects the client from TransmitionClient.getInstance(), reads the package
 * into an Asset, loads an optional preview bitmap, fills the data map and calls putDataItem, then
 * hands the result to the callback. A connection timeout or an unreadable package is posted as a
 * ChangeWatchFaceEvent on the default EventBus. Theme id, design and type are only logged, and
 * nothing here clears WearDataSyncManager's busy flag.
 */
package com.cylalia.fantasy.watchface.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.squareup.picasso.Picasso;
import com.cylalia.fantasy.app.http.HttpConstant;
import com.cylalia.fantasy.util.DebugLog;
import com.cylalia.fantasy.watchface.Constants;
import com.cylalia.fantasy.watchface.event.ChangeWatchFaceEvent;
import com.cylalia.fantasy.watchface.transport.TransmitionClient;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class ChangeWatchRunnable implements Runnable{

    private Context mContext;
    private String mThemeId;
    private String mThemeName;
    private String mThemeDesign;
    private String mThemeType;
    private String mThumbnail;
    private String mDisplayName;
    private String path;
    private ResultCallback<DataApi.DataItemResult> mCallback;
    /**
     * Taken from TransmitionClient.getInstance() when the runnable is constructed, so run connects
     * that same client.
     */
    private GoogleApiClient mClient = TransmitionClient.getInstance().getClient();
    private final static String TAG = "ChangeWatchRunnable";

    /**
     * Private, so instances come only from Builder; no argument is checked here.
     */
    private ChangeWatchRunnable(Context context, String themeId, String themeName, String themeDesign, String themeType, String path, String thumbnail, String displayName, ResultCallback<DataApi.DataItemResult> callback){
        mContext = context;
        mThemeId = themeId;
        mThemeName = themeName;
        mThemeDesign = themeDesign;
        mThemeType = themeType;
        this.path = path;
        mThumbnail = thumbnail;
        mDisplayName = displayName;
        mCallback = callback;
        DebugLog.v(TAG, "themeId:" + themeId + "/n themeName:" + themeName + "/n themeDesign:" + themeDesign + "/n thumbnail: " + thumbnail + "\n displayName: " + displayName + "/n themeType:" + themeType + "/n path:" + path);
    }

    @Override
    public void run() {
        // Waits up to 10 seconds for a connection. GoogleApiClient does not allow this blocking
        // call on the main thread.
        ConnectionResult result = mClient.blockingConnect(10, TimeUnit.SECONDS);
        if (!result.isSuccess()) {
            DebugLog.v(TAG, "blockingConnect timeout!");
            ChangeWatchFaceEvent event = new ChangeWatchFaceEvent();
            event.type = ChangeWatchFaceEvent.TYPE_TIMEOUT;
            EventBus.getDefault().post(event);
            return;
        }
        // Computed before any asset work, so a null name, or one with no dot, throws here and
        // nothing is posted.
        String watchFaceName = getWatchFaceName(mThemeName);
        PutDataMapRequest dataMap = PutDataMapRequest.create(Constants.DataItemId.DATA_CHANGE_WATCHFACE);
        // A null Asset results only from an IOException while reading. A path that is empty, lacks
        // the .mh suffix or has neither accepted prefix throws IllegalStateException out of run
        // instead, also without posting an event.
        Asset zip = toAsset(mContext,path);
        if (zip == null) {
            // The package could not be read: nothing is sent and the change ends as failed.
            ChangeWatchFaceEvent event = new ChangeWatchFaceEvent();
            event.type = ChangeWatchFaceEvent.TYPE_ERROR;
            EventBus.getDefault().post(event);
            return;
        }
        dataMap.getDataMap().putAsset(Constants.Key.KEY_WATCHFACE_ZIP, zip);

        try {
            // Picasso's get() loads synchronously on this worker thread. If it fails with an
            // IOException, the item is sent without a preview.
            Bitmap bitmap = Picasso.with(mContext).load(HttpConstant.concat(mThumbnail)).get();
            DebugLog.v(TAG, "thumbnail: " + mThumbnail + ", bitmap is null? " + (bitmap == null));
            if (null != bitmap) {
                dataMap.getDataMap().putAsset(Constants.Key.KEY_PREVIEW, toAsset(bitmap));
            }
        } catch (IOException e) {
            DebugLog.v(TAG,"Error get bitmap from picasso.", e);
        }

        dataMap.getDataMap().putString(Constants.Key.KEY_WATCHFACE_NAME, watchFaceName);
        // Every package sent from here is marked as a forced update and as not DIY.
        dataMap.getDataMap().putBoolean(Constants.Key.KEY_FORCE_UPDATE, true);
        dataMap.getDataMap().putBoolean(Constants.Key.KEY_IS_DIY,false);
        dataMap.getDataMap().putString(Constants.Key.KEY_DISPLAY_NAME, mDisplayName);

        PutDataRequest request = dataMap.asPutDataRequest();
        // putDataItem returns at once; the outcome arrives later in the callback, which forwards
        // it to mCallback when one was given.
        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mClient, request);
        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult dataItemResult) {
                DebugLog.v(TAG,"putDataItem onResult " + dataItemResult.getStatus());
                if (null != mCallback) {
                    mCallback.onResult(dataItemResult);
                }
            }
        });
    }

    private String getWatchFaceName(String themeName) {
        // Cuts at the last dot: 'night.v2.mh' gives 'night.v2'. With no dot, lastIndexOf returns
        // -1 and substring throws.
        return themeName.substring(0, themeName.lastIndexOf("."));
    }

    public static Asset toAsset(Context context, String zip) {
        // The check covers the suffix too, so 'face.zip' throws even though it is not empty.
        if (TextUtils.isEmpty(zip) || !zip.endsWith(Constants.ZIP_SUFFIX)){
            throw new IllegalStateException("Zip file can not be null.");
        }

        Asset asset = null;
        InputStream in = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            if (zip.startsWith("/")){
                in = new FileInputStream(new File(zip));
            }else if (zip.startsWith("asset://")){
                zip = zip.replaceFirst("asset:///", "");
                in = context.getAssets().open(zip);
            }else{
                // Any other form, such as a content or http URI, throws IllegalStateException. The
                // catch below handles only IOException, so this reaches the caller after finally
                // runs.
                throw new IllegalStateException("TODO");
            }

            byte[] buffer = new byte[4096];
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop; each pass copies up to 4096
            // bytes.
            while ((bytesRead = in.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            byteArrayOutputStream.flush();
            asset = Asset.createFromBytes(byteArrayOutputStream.toByteArray());

        } catch (IOException e) {
            // a failed read yields no asset
        }finally {
            try {
                if (null != byteArrayOutputStream){
                    byteArrayOutputStream.close();
                }
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {

            }
        }

        return asset;
    }

    /**
     * Encodes the bitmap as JPEG at quality 100, entirely in memory; a null bitmap gives null.
     */
    public static Asset toAsset(Bitmap bitmap) {
        if (null == bitmap) return null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
        return Asset.createFromBytes(byteStream.toByteArray());
    }

    /**
     * Collects arguments through chained setters. Nothing is validated, so any field left unset
     * reaches the runnable as null. The context, theme name and path are all used by run.
     */
    public static class Builder {
        private Context mContext;
        private String mThemeId;
        private String mThemeName;
        private String mThemeDesign;
        private String mThemeType;
        private String mPath;
        private String mThumbnail;
        private ResultCallback<DataApi.DataItemResult> mCallback;
        private String mThemeDisplayName;

        public ChangeWatchRunnable build() {
            return new ChangeWatchRunnable(this.mContext,this.mThemeId, this.mThemeName, this.mThemeDesign,
            this.mThemeType, this.mPath, this.mThumbnail, this.mThemeDisplayName,this.mCallback);
        }

        public Builder setThemeId(String themeId) {
            mThemeId = themeId;
            return this;
        }

        public Builder setDisplayName(String themeDisplayName) {
            mThemeDisplayName = themeDisplayName;
            return this;
        }

        public Builder setThemeName(String themeName) {
            mThemeName = themeName;
            return this;
        }

        public Builder setThemeDesign(String themeDesign) {
            mThemeDesign = themeDesign;
            return this;
        }

        public Builder setThemeType(String themeType) {
            mThemeType = themeType;
            return this;
        }

        public Builder setPath(String path) {
            mPath = path;
            return this;
        }

        public Builder setThumbnail(String thumbnail) {
            mThumbnail = thumbnail;
            return this;
        }

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public Builder setCallBack(ResultCallback<DataApi.DataItemResult> callBack) {
            mCallback = callBack;
            return this;
        }
    }
}
