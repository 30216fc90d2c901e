/*
 * Gson bean for a theme category list, read from the "classlist" key; each entry holds an id and
 * class name.
 */
package com.cylalia.fantasy.app.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Theme implements NoProguard {

    @SerializedName("classlist")
    public List<Type> typeList;

    /**
     * False when the list is null or empty.
     */
    public boolean isValid() {
        return typeList != null && typeList.size() > 0;
    }

    public static class Type {
        public String id;

        public String classname;
    }

}
