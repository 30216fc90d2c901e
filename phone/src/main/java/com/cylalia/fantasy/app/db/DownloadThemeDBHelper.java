/*
 * Static query helpers over the DownloadTheme table, built on ActiveAndroid's Select, Delete and
 * Update builders. Callers pass clause strings with ? placeholders, usually made by join from
 * DownloadTheme.Property names, plus values bound in the same order. save refuses duplicates by
 * calling has, which uses the single-row get. update also checks has first, so it changes only
 * existing rows. No state is kept between calls.
 */
package com.cylalia.fantasy.app.db;

import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.cylalia.fantasy.app.download.model.DownloadInfo;

import java.util.List;

public class DownloadThemeDBHelper {
    
    /**
     * Inserts only when the theme has a non-empty id not already stored under theme_id. Returns
     * false for null, an empty id or a duplicate, so it never overwrites an existing row.
     */
    public static boolean save(DownloadTheme theme) {
        if (theme == null) {
            return false;
        }
        if (!TextUtils.isEmpty(theme.id)) {
            if (!has(theme.id)) {
                Log.d("DB", "before save");
                theme.save();
                
                Log.d("DB", "after save");
                return true;
            }
        }
        return false;
    }

    /**
     * Saves every item inside one transaction. endTransaction in finally rolls back all rows
     * unless setTransactionSuccessful was reached, and any exception still propagates. Unlike
     * save, it does no id or duplicate check. Returns false for a null or empty list.
     */
    public static boolean saveAll(List<DownloadTheme> list) {
        boolean isOk = false;
        if (list != null && list.size() > 0) {
            ActiveAndroid.beginTransaction();
            try {
                int length = list.size();
                for (int i = 0; i < length; i++) {
                    DownloadTheme theme = list.get(i);
                    theme.save();
                }
                ActiveAndroid.setTransactionSuccessful();
                isOk = true;
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
        return isOk;
    }

    /**
     * join gives the clause "theme_id=?"; the id is true when any row matches it.
     */
    public static boolean has(String id) {
        return get(
                join(DownloadTheme.Property.ID),
                id) != null;
    }

    /**
     * Returns one matching row or null. queryField must be a full clause with a placeholder, such
     * as one from join. Because of ORDER BY RANDOM(), which row comes back varies between calls
     * when several rows match.
     */
    public static DownloadTheme get(String queryField, Object value) {
        if (TextUtils.isEmpty(queryField)) {
            return null;
        }
        DownloadTheme theme = new Select().from(DownloadTheme.class)
                .where(queryField,
                        value).orderBy("RANDOM()").executeSingle();
        return theme;
    }

    /**
     * 查询
     * 
     * @param limit 小于0表示不限制数量
     * @param queryFields 查询字段 <code>join()</code>
     * @param queryValues 查询字段参数
     */
    public static List<DownloadTheme> get(int limit,
            String queryFields, Object... queryValues) {
        // Rows come back newest first by createTime.
        From from = new Select().from(DownloadTheme.class)
                .where(queryFields, queryValues)
                .orderBy(DownloadTheme.Property.CREATE_TIME + " DESC");
        // A negative limit means no limit. A limit of 0 is passed through as LIMIT 0 and returns
        // no rows.
        if (limit >= 0) {
            from.limit(limit);
        }
        return from.execute();
    }

    /**
     * 查询
     * 
     * @param queryFields 查询字段 <code>join()</code>
     * @param queryValues 查询字段参数
     */
    public static List<DownloadTheme> getAll(String queryFields, Object... queryValues) {
        // Unlike the limited get, results here have no defined order.
        From from = new Select().from(DownloadTheme.class)
                .where(queryFields, queryValues);
        return from.execute();
    }

    public static List<DownloadTheme> getAll() {
        return new Select().from(DownloadTheme.class).execute();
    }

    /**
     * 获取已下载完成的主题
     */
    public static List<DownloadTheme> getDownloadFinish() {
        return new Select()
                .from(DownloadTheme.class)
                .where(DownloadTheme.Property.STATE + " = ?",
                        DownloadInfo.DownloadState.FINISHED.toInt()).execute();
    }

    /**
     * 删除
     * 
     * @param queryField 查询字段
     * @param queryValue 查询字段参数
     */
    public static void delete(String queryField, Object queryValue) {
        if (TextUtils.isEmpty(queryField)) {
            return;
        }
        // An empty clause returns early above, so this call always carries a condition.
        new Delete().from(DownloadTheme.class).where(queryField, queryValue)
                .execute();
    }

    /**
     * 删除所有
     */
    public static void deleteAll() {
        new Delete().from(DownloadTheme.class).execute();
    }

    /**
     * 修改
     * 
     * @param queryValue 主题id
     * @param setFields 使用 <code>join()</code>拼接字段
     * @param setValues 字段参数
     */
    public static void update(String queryValue, String setFields, Object... setValues) {
        if (TextUtils.isEmpty(setFields)) {
            return;
        }
        // Only a non-empty id with an existing row is updated; a missing row is skipped silently,
        // not inserted.
        if (!TextUtils.isEmpty(queryValue)) {
            if (has(queryValue)) {
                // join output such as "uid=?,theme_type=?" forms the SET list. setValues bind to
                // it in order, and the id binds last, in the WHERE clause.
                new Update(DownloadTheme.class)
                        .set(setFields, setValues)
                        .where(DownloadTheme.Property.ID + " = ?", queryValue)
                        .execute();
            }
        }
    }
    
    /**
     * Appends "=?" to each name and separates them with commas. For example, join("uid",
     * "theme_type") gives "uid=?,theme_type=?". has passes a single name, giving "theme_id=?".
     * Returns null when no names are given.
     */
    public static String join(String... propertys) {
        if (propertys == null || propertys.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < propertys.length; i++) {
            sb.append(propertys[i]);
            sb.append(i == propertys.length - 1 ? "=?" : "=?,");
        }
        return sb.toString();
    }
}
