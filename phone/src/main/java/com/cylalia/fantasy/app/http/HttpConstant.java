/*
 * Holds the absolute addresses the app calls, all built by plain string joins on one host, with
 * the weather source on an address of its own. concat turns a file name from the catalogue into a
 * download address under the upload folder.
 */
package com.cylalia.fantasy.app.http;

/**
 * Addresses of the watch face catalogue server and of the weather source.
 */
public class HttpConstant {

    /**
     * No trailing slash, since every path below starts with "/".
     */
    public static final String HOST = "http://www.watchfaces.example";

    /** Folder of the faces' thumbnails and packages; the catalogue names files relative to it. */
    public static final String UPLOAD = HOST + "/upload/";

    /** GET: the theme types, {"classlist":[{"id","classname"}]}. */
    public static final String THEME_TYPE = HOST + "/api/theme/types";

    /** GET type, online, page: one page of faces, {"page","totalpage","list":[...]}. */
    public static final String THEME_LIST = HOST + "/api/theme/list";

    /** GET: the web tab's page address, as text. */
    public static final String AD_URL = HOST + "/api/ad/url";

    /** POST id: counts one download of a face. */
    public static final String DOWNLOAD_ADD = HOST + "/api/theme/download";

    /** POST uid, token: the account {uid, name, pic}. */
    public static final String LOGIN = HOST + "/api/user/login";

    /** GET uid: the account's cloud list. */
    public static final String SYNC_GET = HOST + "/api/sync/get";

    /** POST uid, ids (comma list): adds faces to the account's cloud list. */
    public static final String SYNC_UPLOAD = HOST + "/api/sync/upload";

    /** POST uid, ids (comma list): removes faces from the account's cloud list. */
    public static final String SYNC_DEL = HOST + "/api/sync/del";

    /** POST id, commodity_id, devid: a WeChat prepay order for a paid face. */
    public static final String WX_PREPAY = HOST + "/api/pay/wxprepay";

    /** GET lat, lon: the weather of the nearest place, {weatherId, weather, pm25, temperature}. */
    public static final String WEATHER = "http://weather.watchfaces.example/api/weather";

    /**
     * The server address of a thumbnail or package that the catalogue names, e.g. "wf1001.mh"
     * gives "http://www.watchfaces.example/upload/wf1001.mh".
     */
    public static String concat(String path) {
        // Joined as is, with no slash added or removed: a path that starts with "/" gives
        // "upload//…", and a null path gives "…/upload/null".
        return UPLOAD + path;
    }
}
