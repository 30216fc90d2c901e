/*
 * ActiveAndroid model for one downloaded theme, stored as a row of the downloaded_theme table with
 * one column per annotated field. The columns hold the owner uid, theme identity, source URL and
 * local path, download and total size, state, creation time, current-theme flag and thumbnail.
 * DownloadThemeDBHelper builds its query clauses from the Property names and sorts lists by
 * createTime.
 */
package com.cylalia.fantasy.app.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "downloaded_theme")
public class DownloadTheme extends Model implements Serializable {

    @Column(name = "theme_id")
    public String id;

    @Column(name = "uid")
    public String uid;

    @Column(name = "theme_type")
    public String type;

    @Column(name = "theme_name")
    public String name;

    @Column(name = "theme_designer")
    public String designer;

    @Column(name = "theme_package_name")
    public String packageName;

    @Column(name = "sourceUrl")
    public String sourceUrl;

    @Column(name = "localPath")
    public String localPath;

    @Column(name = "download_size")
    public long downloadSize;

    @Column(name = "total_size")
    public long totalSize;

    /**
     * Holds an int from DownloadInfo.DownloadState; the helper matches it against FINISHED.toInt()
     * to find finished downloads.
     */
    @Column(name = "download_state")
    public int state;

    @Column(name = "createTime")
    public long createTime;
    
    @Column(name = "current_theme")
    public int isCurrentTheme;
    
    @Column(name = "thumbnail")
    public String thumbnail;
    
    public static class Property {
        public static String ID = "theme_id";

        public static String UID = "uid";

        public static String TYPE = "theme_type";

        public static String THEME_NAME = "theme_name";

        public static String THEME_DESIGNER = "theme_designer";

        public static String PACKAGE_NAME = "theme_package_name";

        public static String SOURCE_URL = "sourceUrl";
        
        public static String LOCAL_PATH = "localPath";

        public static String DOWNLOAD_SIZE = "download_size";

        public static String TOTAL_SIZE = "total_size";

        public static String STATE = "download_state";

        public static String CREATE_TIME = "createTime";
        
        public static String CURRENT_THEME = "current_theme";
        
        /**
         * PIC holds the thumbnail column name.
         */
        public static String PIC = "thumbnail";
    }
}
