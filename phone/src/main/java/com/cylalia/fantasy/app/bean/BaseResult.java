/*
 * Generic response envelope: a Header with a mark id, read from "markid", and an int status, plus
 * a body of type T.
 */
package com.cylalia.fantasy.app.bean;

import com.google.gson.annotations.SerializedName;

public class BaseResult<T> implements NoProguard {

    public Header header;

    public T body;

    public static class Header implements NoProguard {

        @SerializedName("markid")
        public String markId;

        public int status;
    }
}
