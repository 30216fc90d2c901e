/*
 * Persists watch face downloads as DownloadTheme rows through DownloadThemeDBHelper, keyed by
 * theme id. A row is inserted once when a task is created, then refreshed with state and byte
 * counts as the download progresses. Deleting a row also drops the task from the finished pool and
 * removes its local file. A separate flag marks which theme is current.
 */
package com.cylalia.fantasy.app.download;

import android.util.Log;

import com.cylalia.fantasy.app.bean.ThemeList;
import com.cylalia.fantasy.app.db.DownloadTheme;
import com.cylalia.fantasy.app.db.DownloadThemeDBHelper;
import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.util.DebugLog;

import java.io.File;

public class DownloadWatchFaceDbManager {
    public static void addItemToDb(DownloadWatchFaceTaskBean taskBean) {
        if (!isDownlaodTaskValid(taskBean))
            return;

        ThemeList.Info info = taskBean.getBean();
        DownloadInfo downloadInfo = taskBean.getInfo();
        // An existing row is left as is, so re-adding a task keeps its original create time and
        // path.
        if (DownloadThemeDBHelper.has(info.id)) {
            return;
        }

        DownloadTheme downloadTheme = new DownloadTheme();
        downloadTheme.id = info.id;
        downloadTheme.state = downloadInfo.getState().toInt();
        downloadTheme.createTime = downloadInfo.getCreateTime();
        downloadTheme.designer = info.designer;
        downloadTheme.downloadSize = downloadInfo.getDownloaded();
        downloadTheme.localPath = taskBean.getPath();
        downloadTheme.name = info.theme;
        downloadTheme.packageName = info.packageName;
        downloadTheme.sourceUrl = taskBean.getUri();
        downloadTheme.thumbnail = info.thumbnail;
        downloadTheme.totalSize = downloadInfo.getTotal();
        downloadTheme.type = info.type;

        DownloadThemeDBHelper.save(downloadTheme);
    }

    public static void updateItemToDb(DownloadWatchFaceTaskBean taskBean) {
        if (!isDownlaodTaskValid(taskBean))
            return;

        String id = taskBean.getBean().id;
        // Only rows already inserted by addItemToDb are updated; a missing row makes this a no-op.
        if (!DownloadThemeDBHelper.has(id)) {
            return;
        }

        String conditions =
                DownloadThemeDBHelper.join(DownloadTheme.Property.STATE,
                        DownloadTheme.Property.DOWNLOAD_SIZE,
                        DownloadTheme.Property.TOTAL_SIZE);
        Log.d("DownloadDbManager", "updupdateItemToDb: download_state = "
                + taskBean.getInfo().getState().toInt() + "; download_size = "
                + taskBean.getInfo().getDownloaded() + "; total_size = "
                + taskBean.getInfo().getTotal());
        // The values must follow the same order as the properties joined above: state, downloaded,
        // then total.
        DownloadThemeDBHelper.update(id, conditions,
                taskBean.getInfo().getState().toInt(),
                taskBean.getInfo().getDownloaded(),
                taskBean.getInfo().getTotal());
    }

    public static void updateCurrentThemeToDb(String id) {
        String conditions =
                DownloadThemeDBHelper.join(DownloadTheme.Property.CURRENT_THEME);
        // Clears the flag on the row currently marked 1 before marking id, so only one theme stays
        // current.
        DownloadTheme theme = DownloadThemeDBHelper.get(conditions, 1);
        if (theme != null) {
            DownloadThemeDBHelper.update(theme.id, conditions, 0);
        }
        DownloadThemeDBHelper.update(id, conditions, 1);
        DebugLog.v("DownloadDbManager", "finish update current theme. themeId="
                + id);
    }

    public static boolean delItemToDb(String id) {
        String conditions =
                DownloadThemeDBHelper.join(DownloadTheme.Property.ID);
        DownloadTheme theme = DownloadThemeDBHelper.get(conditions, id);
        if (theme != null) {
            DownloadThemeDBHelper.delete(conditions, id);
            DownloadStaticPool.downloadedWatchFaceTasks.remove(id);

            File watchFace = new File(theme.localPath);

            // Returns true when the file is already gone or was deleted, and false when deletion
            // fails; a missing row returns false below.
            return watchFace.exists() ? watchFace.delete() : true;

        }
        return false;
    }

    /**
     * Both the download info and the theme bean are read by the methods above, so either being
     * null rejects the task.
     */
    private static boolean isDownlaodTaskValid(DownloadWatchFaceTaskBean taskBean) {
        if (taskBean == null)
            return false;

        if (taskBean.getInfo() == null || taskBean.getBean() == null)
            return false;

        return true;
    }
}
