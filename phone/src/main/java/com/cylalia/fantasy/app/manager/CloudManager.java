/*
 * Reconciles the server's theme list with the themes already downloaded on the device, on a
 * background thread, and queues the cloud themes that are not yet local for download.
 * mergeCloudData runs one AsyncTask at a time: isSyncIng is set before the task starts and cleared
 * in onPostExecute, and calls made in between are dropped rather than queued. If there are local
 * downloads and a valid cloud list, local themes missing from the cloud are deleted. If the cloud
 * list is invalid, the local ids are uploaded instead. If nothing is downloaded locally, the whole
 * cloud list is queued.
 */
package com.cylalia.fantasy.app.manager;

import android.os.AsyncTask;

import com.cylalia.fantasy.app.bean.ThemeList;
import com.cylalia.fantasy.app.db.DownloadTheme;
import com.cylalia.fantasy.app.db.DownloadThemeDBHelper;
import com.cylalia.fantasy.app.download.DownloadWatchFaceDbManager;
import com.cylalia.fantasy.app.download.DownloadWatchFaceManager;
import com.cylalia.fantasy.app.http.Api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudManager {
    private static CloudManager mInstance;

    public static synchronized CloudManager getInstance() {
        if (mInstance == null) {
            mInstance = new CloudManager();
        }
        return mInstance;
    }

    private AsyncTask<ThemeList,Void,List<ThemeList.Info>> mMergeTask;
    /**
     * True from the moment a merge starts until its onPostExecute runs, including runs whose
     * result is null.
     */
    private  boolean isSyncIng =false;
    public void mergeCloudData(ThemeList themesCloudList) {
        if(isSyncIng){
            return;
        }
        isSyncIng = true;
        new AsyncTask<ThemeList,Void,List<ThemeList.Info>>(){
            @Override
            protected List<ThemeList.Info> doInBackground(ThemeList... result) {
                // Returning null here still reaches onPostExecute, which resets the flag.
                if(result==null||result.length==0)
                    return null;
                ThemeList themesCloudList = result[0];
                List<DownloadTheme> downloadFinish = DownloadThemeDBHelper.getDownloadFinish();
                if(downloadFinish!=null&&downloadFinish.size()>0){
                    if(themesCloudList != null && themesCloudList.isValid()){
                        // A count of 1 means the theme is in the cloud list, and 2 means it is
                        // also downloaded. For example, cloud A,B,C and local B,D give A=1, B=2,
                        // C=1, and D is deleted locally.
                        Map<String,Integer> cloudCounts  = new HashMap<String,Integer>(themesCloudList.list.size());
                        Map<String,ThemeList.Info> cloudMap  = new HashMap<String,ThemeList.Info>(themesCloudList.list.size());
                        List<ThemeList.Info> mergeList = new ArrayList<ThemeList.Info>();
                        for(ThemeList.Info info :themesCloudList.list){
                            // Cloud entries marked deleted get no count, so a local copy of such a
                            // theme falls into the delete branch below.
                            if(info.deleted==1){
                                continue;
                            }
                            cloudCounts.put(info.id,1);
                            cloudMap.put(info.id, info);
                        }
                        for(DownloadTheme downloadItem : downloadFinish){
                            Integer count = cloudCounts.get(downloadItem.id);
                            if(count!=null){
                                cloudCounts.put(downloadItem.id,count+1);
                            }else{
                                DownloadWatchFaceDbManager.delItemToDb(downloadItem.id);
                            }
                        }
                        // Cloud themes not yet downloaded locally still have a count of 1
                        for(Map.Entry<String,Integer> entry:cloudCounts.entrySet()){
                            if(entry.getValue()==1){
                                mergeList.add(cloudMap.get(entry.getKey()));
                            }
                        }
                        return mergeList;
                    }else{
                        // Joins the local ids with commas, e.g. "a,b,c", for the upload request.
                        // This branch returns null, so nothing is queued.
                        StringBuilder builder = new StringBuilder();
                        for(DownloadTheme downloadItem : downloadFinish){
                            if(builder.length()>0){
                                builder.append(',');
                            }
                            builder.append(downloadItem.id);
                        }
                        Api.requestSyncUploadWatch(null, builder.toString(),
                                AccountManager.getInstance().getUserId(),null);
                    }
                }else if(themesCloudList!=null&& themesCloudList.isValid()){
                    // With no local downloads, the cloud list is returned as is, without the
                    // deleted filter used in the merge branch.
                    return themesCloudList.list;
                }
                return null;
            }
            @Override
            protected void onPostExecute(List<ThemeList.Info> result){
                // Cleared first, so a new merge can start even when the result is empty or null.
                isSyncIng = false;
                if(result !=null&& !result.isEmpty()){
                    for(ThemeList.Info info : result){
                        DownloadWatchFaceManager.getInstance().addWatchFaceDownload(info);
                    }
                }
            }
        }.execute(themesCloudList);

    }

}
