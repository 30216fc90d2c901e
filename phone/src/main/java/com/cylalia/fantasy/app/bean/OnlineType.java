/*
 * Int codes for a theme's online mode: free, recommended pre-download, or paid.
 */
package com.cylalia.fantasy.app.bean;

public interface OnlineType {

    /** 免费 */
    int ONLINE = 1;
    /** 推荐预下载 */
    int AUTO_DOWNLOAD = 2;
    /** 付费 */
    int PAY = 3;
}
