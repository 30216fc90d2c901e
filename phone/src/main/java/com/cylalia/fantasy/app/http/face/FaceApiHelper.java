/*
 * Wraps FaceApi in one Retrofit client and fills in the request values that callers don't pass.
 * Each face call stamps the current time in seconds and derives a key through FantasyTools from an
 * empty string plus that timestamp. It also fixes onlineSelect to 1 and orderKey to sn, and
 * attaches a device id.
 */
package com.cylalia.fantasy.app.http.face;

import com.cylalia.fantasy.util.FantasyTools;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class FaceApiHelper {

    private FaceApi mFaceApi;

    public FaceApiHelper() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs the full request and response bodies of every call made through this
        // client.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(loggingInterceptor);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(FaceApi.BASE_URL)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();

        mFaceApi = retrofit.create(FaceApi.class);
    }

    public Observable<ThemeListResponse> getThemeList() {
        return mFaceApi.getThemeList();
    }

    public Observable<FaceListResponse> getFaceList(String theme, int page) {
        // The timestamp is taken when the method runs, not when the Observable is subscribed. For
        // example, 12345678 ms gives "12345", and a late subscription still sends that timestamp
        // and its key.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        List<String> list = new ArrayList<>();
        list.add("");
        list.add(timestamp);
        String key = FantasyTools.generateSignedKey(list);
        // 写死为1, sn
        return mFaceApi.getFaceList(theme, timestamp, key, 1, "sn", page, FantasyTools.generateDeviceId());
    }

    public Observable<FaceListResponse> getFaceInfo(String theme) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        List<String> list = new ArrayList<>();
        list.add("");
        list.add(timestamp);
        String key = FantasyTools.generateSignedKey(list);
        // 写死为1, sn, 仅获取第一页
        return mFaceApi.getFaceInfo(timestamp, key, 1, "sn", 1,theme, FantasyTools.generateDeviceId());
    }

}
