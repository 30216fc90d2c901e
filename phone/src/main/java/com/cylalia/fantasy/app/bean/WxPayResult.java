/*
 * Wraps one Data object of string payment fields: app id, partner id, prepay id, package value,
 * nonce, timestamp and signature.
 */
package com.cylalia.fantasy.app.bean;

public class WxPayResult implements NoProguard {
    
    public class Data implements NoProguard {
        public String appid;
        public String partnerid;
        public String prepayid;
        public String packagevalue;
        public String noncestr;
        public String timestamp;
        public String sign;
    }
    
    public Data data;

}
