/*
 * Starts watch face transfers and offers thin wrappers over Wearable.DataApi.putDataItem on the
 * client from TransmitionClient. A static flag marks one transfer as in progress. sync sets it
 * before handing a ChangeWatchRunnable to AsyncTask's serial executor, and only
 * setIsHasWatchFaceSync clears it. Callers must reset the flag when a transfer ends, or later
 * syncs keep returning ERROR_HAS_WATCH_SYNCING.
 */
package com.cylalia.fantasy.watchface.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.cylalia.fantasy.util.DebugLog;
import com.cylalia.fantasy.watchface.Constants;
import com.cylalia.fantasy.watchface.transport.TransmitionClient;

import java.io.File;

public class WearDataSyncManager {

    private static boolean isHasWatchFaceSync;	// 是否有表盘正在传输

    private static final String TAG = "WearDataSyncManager";

    public static Constants.ReturnCode sync(Context context, String themeId, String themeName, String themeType, String path, String thumbnail, String displayName, ResultCallback<DataApi.DataItemResult> callback) {
        DebugLog.v(TAG, "sync watch face, path=" + path + ", themeName=" + themeName);
        if (!TransmitionClient.getInstance().isConnected()) {
            DebugLog.v(TAG, "sync watchface, client not connected.");
            return Constants.ReturnCode.ERROR_CLIENT_NOT_CONNECTED;
        }

        if (isHasWatchFaceSync) {
            DebugLog.v(TAG, "sync watchface, has watch face sync.");
            return Constants.ReturnCode.ERROR_HAS_WATCH_SYNCING;
        }

        File file = new File(path);
        if (file.exists()) {
            // Set before the task is queued, so a second call made right after sees a transfer in
            // progress.
            isHasWatchFaceSync = true;
            AsyncTask.execute(new ChangeWatchRunnable.Builder()
                    .setContext(context)
                    .setThemeId(themeId)
                    .setThemeName(themeName)
                    .setDisplayName(displayName)
                    .setThemeType(themeType)
                    .setThumbnail(thumbnail)
                    .setPath(path)
                    .setCallBack(callback)
                    .build());
            return Constants.ReturnCode.SUCCESS;
        }
        return Constants.ReturnCode.ERROR_WATCH_FACE_NOT_EXIST;
    }

    /**
     * The callback is optional; without one, the result is not observed.
     */
    public static void sendDataRequest(PutDataRequest request, ResultCallback callback) {
        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(TransmitionClient.getInstance().getClient(), request);
        if (null != callback) {
            pendingResult.setResultCallback(callback);
        }
    }

    /**
     * Same as sendDataRequest, but converts the map request first.
     */
    public static void sendDataMapRequest(PutDataMapRequest request, ResultCallback callback) {
        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(TransmitionClient.getInstance().getClient(), request.asPutDataRequest());
        if (null != callback) {
            pendingResult.setResultCallback(callback);
        }
    }

    public static void setIsHasWatchFaceSync(boolean isHasWatchFaceSync) {
        WearDataSyncManager.isHasWatchFaceSync = isHasWatchFaceSync;
    }

    public static boolean isHasWatchFaceSync() {
        return isHasWatchFaceSync;
    }

}
