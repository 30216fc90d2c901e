/*
 * Gson target for the theme list call; it exposes the classlist array as themes.
 */
package com.cylalia.fantasy.app.http.face;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 主题类型列表数据
 */
public class ThemeListResponse implements Serializable {

    @SerializedName("classlist")
    public List<FaceThemeInfo> themes;

}
