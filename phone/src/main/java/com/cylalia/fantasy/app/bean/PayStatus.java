/*
 * String codes for pay flags: "0" means unpaid, "1" means paid.
 */
package com.cylalia.fantasy.app.bean;

public interface PayStatus {

    /**
     * 未支付
     */
    String UN_PAY = "0";

    /**
     * 已支付
     */
    String PAY = "1";

}
