/*
 * Holds one gallery item as Gson decodes it from the list and info responses, with every field
 * kept as a string. It derives a few values from those fields: whether payment is still owed, a
 * name from the package field, and the thumbnail address on the server. Identity is the id alone,
 * so equals and hashCode treat two decoded copies with the same id as one item in lists and sets.
 */
package com.cylalia.fantasy.app.http.face;

import com.cylalia.fantasy.app.bean.PayStatus;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class FaceInfo implements Serializable {
    private static final long serialVersionUID = -1;

    @SerializedName("id")
    public String id;

    @SerializedName("theme")
    public String theme;

    @SerializedName("designer")
    public String designer;

    @SerializedName("system")
    public String system;

    /**
     * The JSON key class is a Java keyword, so the field takes another name.
     */
    @SerializedName("class")
    public String className;

    @SerializedName("sn")
    public String sn;

    @SerializedName("thumbnail")
    public String thumbnail;

    @SerializedName("package")
    public String packageName;

    @SerializedName("online")
    public String online;

    @SerializedName("downnum")
    public String downnum;

    @SerializedName("usenum")
    public String usenum;

    @SerializedName("isPay")
    public String isPay;

    @SerializedName("payStatus")
    public String payStatus;

    @SerializedName("commodity_id")
    public String commodityId;

    @SerializedName("time")
    public String time;

    @SerializedName("price")
    public String price;

    @SerializedName("filelist")
    public String[] filelist;

    /** 表盘是否需要付费 */
    public boolean isNeedPay() {
        // True only when isPay matches PayStatus.PAY and payStatus matches UN_PAY. Because equals
        // is called on the constants, a missing field gives false.
        return PayStatus.PAY.equals(isPay) && PayStatus.UN_PAY.equals(payStatus);
    }

    public String getFaceName() {
        // Drops the text after the last dot: "a.b.zip" gives "a.b". A value with no dot, or a null
        // package, gives an empty string.
        String name = "";
        if (packageName != null) {
            int index = packageName.lastIndexOf(".");
            if (index != -1) {
                name = packageName.substring(0, index);
            }
        }
        return name;
    }

    /** 表盘缩略图在服务器上的地址 */
    public String getThumbnail() {
        // For id "12" and thumbnail "a.png" this gives BASE_URL followed by
        // clockadmin/upload/12/a.png. A null field is joined as the text null.
        return FaceApi.BASE_URL + "clockadmin/upload/" + id + "/" + thumbnail;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FaceInfo faceInfo = (FaceInfo) o;
        // Both this method and hashCode rely on id being set on the item.
        return id.equals(faceInfo.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "FaceInfo{" +
                "id='" + id + '\'' +
                ", theme='" + theme + '\'' +
                ", designer='" + designer + '\'' +
                ", system='" + system + '\'' +
                ", className='" + className + '\'' +
                ", sn='" + sn + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", packageName='" + packageName + '\'' +
                ", online='" + online + '\'' +
                ", downnum='" + downnum + '\'' +
                ", usenum='" + usenum + '\'' +
                ", isPay='" + isPay + '\'' +
                ", payStatus='" + payStatus + '\'' +
                ", commodityId='" + commodityId + '\'' +
                ", time='" + time + '\'' +
                ", price='" + price + '\'' +
                ", filelist='" + Arrays.toString(filelist) + '\'' +
                '}';
    }
}
