/*
 * Coordinates watch face downloads as a lazily created singleton. addWatchFaceDownload checks
 * storage and the target path, creates a task, records it in the database and submits it to the
 * task pool. The shared baseListener then receives the task's callbacks, logs them, keeps
 * DownloadStaticPool and the database in step, and forwards each event to the single optional UI
 * listener. stopDownload cancels tasks and removes their rows and files.
 */
package com.cylalia.fantasy.app.download;

import android.util.Log;

import com.cylalia.fantasy.app.bean.ThemeList;
import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.app.http.HttpConstant;
import com.cylalia.fantasy.util.FantasyTools;
import com.cylalia.fantasy.util.StoreUtil;

import java.io.File;
import java.io.IOException;

/**
 * 表盘下载管理
 */
public class DownloadWatchFaceManager {


    // 单例
    private static DownloadWatchFaceManager instance = null;

    /**
     * Only one outside listener is held; setting a new one replaces the old, and null stops
     * forwarding.
     */
    private DownloadListener<DownloadWatchFaceTaskBean> curDownloadListener;

    private DownloadWatchFaceManager() {

    }

    public synchronized static DownloadWatchFaceManager getInstance() {
        if (instance == null)
            instance = new DownloadWatchFaceManager();
        return instance;
    }

    public void setCurDownloadListener(DownloadListener<DownloadWatchFaceTaskBean> curDownloadListener) {
        this.curDownloadListener = curDownloadListener;
    }

    /**
     * Every task created here gets this listener, so all state changes for watch faces pass
     * through it.
     */
    public DownloadListener<DownloadWatchFaceTaskBean> baseListener = new DownloadListener<DownloadWatchFaceTaskBean>() {

        @Override
        public boolean preDownload(DownloadWatchFaceTaskBean runningTask) {
            // Without a network the task is failed at once through errorDownload and false is
            // returned.
            if (FantasyTools.hasNet()) {
                return true;
            } else {
                errorDownload(runningTask);
                return false;
            }
        }

        @Override
        public void startDownload(DownloadWatchFaceTaskBean runningTask) {

            Log.d("Download", "startDownload---taskId:" + runningTask.getInfo().getTaskId());
            if (curDownloadListener != null)
                curDownloadListener.startDownload(runningTask);
        }

        @Override
        public void updateProgress(DownloadWatchFaceTaskBean runningTask) {
            if (runningTask == null) {
                return;
            }

            // Percent done, used for the log only: 300 of 1200 bytes gives 25.
            int progress = (int) (runningTask.getInfo().getDownloaded() * 100 / runningTask.getInfo().getTotal());
            Log.d("Download", "updateProgress----taskId:" + runningTask.getInfo().getTaskId() + "; progress:" + progress);

            DownloadWatchFaceDbManager.updateItemToDb(runningTask);
            if (curDownloadListener != null)
                curDownloadListener.updateProgress(runningTask);
        }

        @Override
        public void finishDownload(DownloadWatchFaceTaskBean runningTask) {
            if (runningTask == null)
                return;

            Log.d("Download", "finishDownload----taskId:" + runningTask.getInfo().getTaskId() + "; progress:100" + "; download_state:" + runningTask.getInfo().getState().toInt());
            runningTask.getInfo().setState(DownloadInfo.DownloadState.FINISHED);

            // Inside this anonymous class this is the listener object, so this lock is separate
            // from the manager's synchronized methods.
            synchronized (this) {
                // The finished task moves from the downloading pool to the downloaded pool under
                // the same id.
                DownloadStaticPool.downloadingWatchFaceTasks.remove(runningTask.getInfo().getTaskId());
                DownloadStaticPool.downloadedWatchFaceTasks.put(runningTask.getInfo().getTaskId(), runningTask);
            }

            DownloadWatchFaceDbManager.updateItemToDb(runningTask);
            if (curDownloadListener != null)
                curDownloadListener.finishDownload(runningTask);
        }

        @Override
        public void errorDownload(DownloadWatchFaceTaskBean runningTask) {
            // With no network the failed task is kept as runningWatchFaceTask and leaves the
            // downloading pool; with a network it stays there, marked ERROR.
            if (!FantasyTools.hasNet()) {
                runningTask.getInfo().setState(DownloadInfo.DownloadState.ERROR);
                synchronized (this) {
                    DownloadStaticPool.runningWatchFaceTask = runningTask;
                    DownloadStaticPool.downloadingWatchFaceTasks.remove(runningTask.getInfo().getTaskId());
                }
            } else {
                runningTask.getInfo().setState(DownloadInfo.DownloadState.ERROR);
            }

            DownloadWatchFaceDbManager.updateItemToDb(runningTask);
            if (curDownloadListener != null)
                curDownloadListener.errorDownload(runningTask);
        }
    };

    // 添加表盘下载
    public synchronized boolean addWatchFaceDownload(ThemeList.Info bean) {
        boolean flag = false;
        if (!DownloadTools.canDownload(true)) {
            return flag;
        }

        String themeId = bean.id;
        String path = StoreUtil.fileDir + File.separator + bean.packageName;
        Log.d("Download", "本地path:" + path);
        // The package name comes from the bean, so a name holding .. or separators could point
        // outside fileDir; such paths are refused.
        if (!isInsideDir(StoreUtil.fileDir, path)) {
            return flag;
        }

        // A file already on disk, or a finished task for this theme, reports completion instead of
        // downloading again.
        if (!new File(path).exists()) {
            if (!DownloadStaticPool.downloadedWatchFaceTasks.containsKey(themeId)) {
                DownloadInfo info = new DownloadInfo(themeId);
                info.setCreateTime(System.currentTimeMillis());
                info.setStartTime(System.currentTimeMillis());//设置任务开始时间
                String url = HttpConstant.concat(bean.packageName);
                Log.d("Download", "下载url:" + url);

                DownloadWatchFaceTaskBean taskBean = new DownloadWatchFaceTaskBean(url, path, info, baseListener, bean);

                //尝试添加到数据库
                DownloadWatchFaceDbManager.addItemToDb(taskBean);

                // The task enters the downloading pool only when start reports it newly added;
                // flag is still true when the pool says it is running or waiting.
                if (taskBean.start()) {
                    DownloadStaticPool.downloadingWatchFaceTasks.put(themeId, taskBean);
                }
                flag = true;
            } else {
                baseListener.finishDownload(DownloadStaticPool.downloadedWatchFaceTasks.get(themeId));
            }
        } else {
            // If the file exists but no finished task is recorded, the lookup is null and
            // finishDownload returns without effect.
            baseListener.finishDownload(DownloadStaticPool.downloadedWatchFaceTasks.get(themeId));
        }
        return flag;
    }

    private static boolean isInsideDir(String baseDir, String path) {
        try {
            // Canonical paths resolve .. and links, so base /d/files with ../x gives /d/x, which
            // fails the prefix /d/files/. The length check rejects the base itself, and an
            // IOException counts as outside.
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    // 停止所有下载任务
    public synchronized void stopAllDownload() {
        for (String keyId : DownloadStaticPool.downloadingWatchFaceTasks.keySet()) {
            stopDownload(keyId);
        }
    }

    // 停止指定下载任务
    public synchronized void stopDownload(String taskId) {
        if (DownloadStaticPool.downloadingWatchFaceTasks.containsKey(taskId)) {
            DownloadWatchFaceTaskBean task = DownloadStaticPool.downloadingWatchFaceTasks.get(taskId);
            // Only tasks waiting, running or failed are cancelled; cancelling also deletes the
            // database row and the local file.
            if (task.getInfo().getState() == DownloadInfo.DownloadState.STARTED
                    || task.getInfo().getState() == DownloadInfo.DownloadState.TOSTART
                    || task.getInfo().getState() == DownloadInfo.DownloadState.ERROR) {
                task.cancel();
                DownloadWatchFaceDbManager.delItemToDb(taskId);
            }
        }
    }
}
