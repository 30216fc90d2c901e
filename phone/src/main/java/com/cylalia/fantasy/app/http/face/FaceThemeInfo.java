/*
 * Represents one theme category and sorts category names by the Chinese keywords they contain.
 * isTheSameType groups those kinds together.
 */
package com.cylalia.fantasy.app.http.face;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FaceThemeInfo implements Serializable {

    @SerializedName("id")
    public String id;

    @SerializedName("classname")
    public String name;

    public static boolean isDynamicBackgroundType(String type) {
        return type != null && type.contains("动态");
    }

    public static boolean isBackgroundType(String type) {
        // A name that holds both "背景" and "动态" counts only as a dynamic background, never as a
        // plain one.
        return type != null && type.contains("背景") && !isDynamicBackgroundType(type);
    }

    public static boolean isHandType(String type) {
        return type != null && type.contains("指针");
    }

    public static boolean isDigitalType(String type) {
        return type != null && type.contains("时间");
    }

    public static boolean isDayType(String type) {
        return type != null && type.contains("日期");
    }

    public static boolean isMonthType(String type) {
        return type != null && type.contains("月份");
    }

    public static boolean isWeekType(String type) {
        return type != null && type.contains("星期");
    }

    public static boolean isAmbientBgType(String type) {
        return type != null && type.contains("暗屏模式");
    }

    public static boolean isTheSameType(@NonNull String type1, @NonNull String type2) {
        // && binds tighter than ||, which gives three cases: both names are in the hand/time
        // group, both are in the background group, or the strings are equal. For example, "指针"
        // against "时间" is true, and "日期" against "月份" is false.
        return (isHandType(type1) || isDigitalType(type1)) && (isHandType(type2) || isDigitalType(type2)) ||
                (isBackgroundType(type1) || isDynamicBackgroundType(type1)) &&
                        (isBackgroundType(type2) || isDynamicBackgroundType(type2)) ||
                type1.equals(type2);
    }
}
