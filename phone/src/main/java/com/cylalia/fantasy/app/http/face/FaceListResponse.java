/*
 * One page of gallery items from the list or info call. page and totalPage arrive as strings, not
 * numbers.
 */
package com.cylalia.fantasy.app.http.face;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FaceListResponse implements Serializable {

    @SerializedName("list")
    public List<FaceInfo> list;

    @SerializedName("page")
    public String page;

    @SerializedName("totalpage")
    public String totalPage;

}
