/*
 * Keeps the process-wide application instance and, at startup, loads the recent watch face list
 * from its stored JSON string into an in-memory list that getRecentList exposes.
 */
package com.cylalia.fantasy;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.cylalia.fantasy.bean.RecentInfo;

import java.util.ArrayList;
import java.util.List;

public class DreamApplication extends Application {

    private static DreamApplication sInstance;

    private List<RecentInfo> mRecentList = new ArrayList<>();

    public static DreamApplication getInstance(){
        return sInstance;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before new Settings() below, because the Settings constructor calls
        // getInstance() to reach its preferences.
        sInstance = this;

        String recentList = new Settings().getRecentList();
        if (!TextUtils.isEmpty(recentList)) {
            List<RecentInfo> recentInfos = JSON.parseArray(recentList, RecentInfo.class);
            if (recentInfos != null && !recentInfos.isEmpty()) {
                mRecentList.addAll(recentInfos);
            }
        }
    }

    /**
     * Returns the same mutable list on each call, so a caller that sorts or edits it changes it
     * for all other callers.
     */
    public List<RecentInfo> getRecentList() {
        return mRecentList;
    }
}
