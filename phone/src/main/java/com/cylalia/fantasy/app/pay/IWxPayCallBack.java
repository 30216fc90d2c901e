package com.cylalia.fantasy.app.pay;

/**
 * Receives the outcome of a payment started through WxPayManager.startPay.
 */
public interface IWxPayCallBack {
    void success();
    
    void fail();
}
