/*
 * Builds each request from an HttpConstant address and passes it to VolleyRequest with the
 * caller's tag. Query values are added through Uri.Builder, which escapes them, while POST values
 * go in a map. Saved copies come from two places: the theme types string in PreferencesManager and
 * the per-type, per-page map in FantasyApplication.mDataCache. Calls that only change something on
 * the server, such as counting a download, pass a null listener.
 */
package com.cylalia.fantasy.app.http;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.cylalia.fantasy.FantasyApplication;
import com.cylalia.fantasy.app.PreferencesManager;
import com.cylalia.fantasy.app.http.impl.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The requests the app makes to the catalogue server (HttpConstant) and the weather source.
 * Answers arrive on the main thread. Where a call reads the cache, the copy the app saved earlier
 * (the theme types in the preferences, a list page in FantasyApplication.mDataCache) is delivered
 * first with fromCache true, then the network answer with fromCache false.
 */
public class Api {

    /**
     * Bound to the main looper, so a cached answer reaches the listener on the same thread as a
     * network answer.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Fetched on every call rather than held in a field, so each request asks VolleyRequest.get
     * for the current application object.
     */
    private static VolleyRequest request() {
        return VolleyRequest.get(FantasyApplication.application);
    }

    public static void requestThemeType(Object tag, Response<JSONObject> response) {
        // The saved types go out only when a listener was given and the text parses as a JSON
        // object; the network request is made either way.
        deliverCache(PreferencesManager.getInstance().getThemeType(), response);
        request().jsonObject(HttpConstant.THEME_TYPE, null, response, tag);
    }

    /**
     * @param type   theme type id; null for every type
     * @param online OnlineType kind: ONLINE every face that is listed, AUTO_DOWNLOAD the
     *               recommended faces to download at login
     */
    public static void requestThemeList(int page, String type, int online, Response<JSONObject> response,
                                        Object tag, boolean useCache) {
        if (useCache) {
            // The cached page goes out only when the caller asks for it, and the same flag is
            // passed on to VolleyRequest with the request.
            deliverCache(getCachedPage(type, page), response);
        }
        Uri.Builder builder = Uri.parse(HttpConstant.THEME_LIST).buildUpon()
                .appendQueryParameter("online", String.valueOf(online))
                .appendQueryParameter("page", String.valueOf(page));
        // An empty or null type adds no type parameter; e.g. page 2, type "5" and online 1 give
        // THEME_LIST + "?online=1&page=2&type=5".
        if (!TextUtils.isEmpty(type)) {
            builder.appendQueryParameter("type", type);
        }
        request().jsonObject(builder.build().toString(), null, response, tag, useCache);
    }

    public static void requestAdUrl(Object tag, Response<String> response) {
        request().string(HttpConstant.AD_URL, null, response, tag);
    }

    public static void requestDownloadAdd(String id, Object tag) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        // The null listener means the answer to this count is not looked at.
        request().jsonObject(HttpConstant.DOWNLOAD_ADD, params, null, tag, false);
    }

    public static void requestLogin(Object tag, String token, String uid, Response<JSONObject> response) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", token);
        request().jsonObject(HttpConstant.LOGIN, params, response, tag, false);
    }

    public static void requestSyncGetWatch(Object tag, String uid, Response<JSONObject> response) {
        // The uid goes in the query string of a GET, escaped by Uri.Builder.
        String url = Uri.parse(HttpConstant.SYNC_GET).buildUpon()
                .appendQueryParameter("uid", uid).build().toString();
        request().jsonObject(url, null, response, tag, false);
    }

    /**
     * @param ids face ids as a comma list, e.g. "3,7"
     */
    public static void requestSyncUploadWatch(Object tag, String ids, String uid, Response<JSONObject> response) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("ids", ids);
        request().jsonObject(HttpConstant.SYNC_UPLOAD, params, response, tag, false);
    }

    /**
     * @param ids face ids as a comma list, e.g. "3,7"
     */
    public static void requestSyncDelWatch(Object tag, String ids, String uid, Response<JSONObject> response) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("ids", ids);
        request().jsonObject(HttpConstant.SYNC_DEL, params, response, tag, false);
    }

    /**
     * @param productId   the face's id
     * @param commodityId the face's commodity_id
     * @param devId       the phone's device id
     */
    public static void requestWxPrePay(String productId, String commodityId, String devId,
                                       Response<JSONObject> response) {
        Map<String, String> params = new HashMap<>();
        params.put("id", productId);
        params.put("commodity_id", commodityId);
        params.put("devid", devId);
        request().jsonObject(HttpConstant.WX_PREPAY, params, response, null, false);
    }

    /**
     * The weather of the place nearest the given coordinates, as the watch's WeatherInfo JSON
     * text: {"weatherId":800,"weather":"晴","pm25":"35","temperature":"12"}.
     */
    public static void requestWeather(double lat, double lon, Response<String> response) {
        // Coordinates are written with String.valueOf, e.g. lat 31.2 and lon 121.5 give
        // "?lat=31.2&lon=121.5".
        String url = Uri.parse(HttpConstant.WEATHER).buildUpon()
                .appendQueryParameter("lat", String.valueOf(lat))
                .appendQueryParameter("lon", String.valueOf(lon)).build().toString();
        request().string(url, null, response, null);
    }

    /**
     * The page the list fragment saved under its type and page number, or null.
     */
    private static String getCachedPage(String type, int page) {
        // Before the application exists, or before its cache is made, there is no saved page.
        if (FantasyApplication.application == null || FantasyApplication.application.mDataCache == null) {
            return null;
        }
        ArrayMap<String, String> pages = FantasyApplication.application.mDataCache.get(type);
        // Pages are keyed by the page number as text, e.g. page 1 under "1" in the type's map.
        return pages == null ? null : pages.get(String.valueOf(page));
    }

    /**
     * Posts a saved answer to the main thread, after the caller has finished the current step.
     */
    private static void deliverCache(String json, final Response<JSONObject> response) {
        // An empty string or a missing listener ends here with no callback at all.
        if (TextUtils.isEmpty(json) || response == null) {
            return;
        }
        final JSONObject cached;
        try {
            // Parsing happens now, on the caller's thread, so text that is not a JSON object is
            // dropped and never reaches the handler.
            cached = new JSONObject(json);
        } catch (JSONException e) {
            return;
        }
        // Even when the caller is on the main thread, the listener runs only after the current
        // message is done, never inside the calling method.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(cached, true);
            }
        });
    }
}
