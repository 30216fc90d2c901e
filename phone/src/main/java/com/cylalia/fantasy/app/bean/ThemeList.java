/*
 * Gson bean for one page of themes: the page marker, total page count and a list of Info entries.
 * The entries are read from "list", or from "data" when the response uses that key instead.
 */
package com.cylalia.fantasy.app.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ThemeList implements NoProguard {

    public String page;

    @SerializedName("totalpage")
    public int totalPage;

    @SerializedName(alternate = "data", value = "list")
    public List<Info> list;

    /**
     * False when the list is null or empty.
     */
    public boolean isValid() {
        return list != null && list.size() > 0;
    }

    public static class Info {
        public String id;

        public String sn;

        public String theme;

        public String designer;

        @SerializedName("commodity_id")
        public String commodityId;

        public String thumbnail;

        /** 1.免费 2.自动下载 3.付费 */
        public String online;

        private String isPay;

        @SerializedName("package")
        public String packageName;

        public int status;

        public int deleted;

        public String time;
        
        @SerializedName("class")
        public String type;
        
        @SerializedName("downnum")
        public String downNum;
        
        @SerializedName("usenum")
        public String useNum;
        
        public String system;

        public String payStatus;

        /**
         * True only when isPay is "1" and payStatus is "0". For example, isPay "1" with payStatus
         * "1" gives false. A null in either field also gives false, because equals is called on
         * the constant.
         */
        public boolean isNeedPay() {
            return PayStatus.PAY.equals(isPay)
                    && PayStatus.UN_PAY.equals(payStatus);
        }

    }
}
