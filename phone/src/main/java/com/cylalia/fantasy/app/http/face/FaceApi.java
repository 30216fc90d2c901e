/*
 * Declares the Retrofit endpoints of the face gallery service, and FaceApiHelper calls them
 * through a Retrofit proxy. Each returns an RxJava Observable. Query names are the server's
 * parameter names and differ from the Java names; for example, theme goes out as classSelect in
 * the list call and as id in the info call.
 */
package com.cylalia.fantasy.app.http.face;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface FaceApi {
    /**
     * Retrofit resolves the relative paths below against this base, so it must end with a slash.
     * FaceInfo also builds thumbnail addresses from it.
     */
    String BASE_URL = "http://www.facegallery.example/gallery2/";

    // 获取主题列表
    @GET("clockadmin/classList.php")
    Observable<ThemeListResponse> getThemeList();

    // 获取某主题下表盘列表
    @GET("clockadmin/list.php")
    Observable<FaceListResponse> getFaceList(@Query("classSelect") String theme,
                                             @Query("tm") String timestamp,
                                             @Query("key") String key,
                                             @Query("onlineSelect") int selectOnline,
                                             @Query("orderKey") String sort,
                                             @Query("page") int page,
                                             @Query("devid") String devid
    );

    // 获取某具体表盘信息
    @GET("clockadmin/info.php")
    Observable<FaceListResponse> getFaceInfo(@Query("tm") String timestamp,
                                             @Query("key") String key,
                                             @Query("onlineSelect") int selectOnline,
                                             @Query("orderKey") String sortHot,
                                             @Query("page") int page,
                                             @Query("id") String theme,
                                             @Query("devid") String devid
    );
}
