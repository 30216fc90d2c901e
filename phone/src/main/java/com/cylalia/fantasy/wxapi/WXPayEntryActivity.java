/*
 * Receives payment results from the WeChat SDK. Each incoming intent, first in onCreate and later
 * in onNewIntent, goes to IWXAPI.handleIntent, which calls back onResp. The activity closes there,
 * or at once when handleIntent doesn't handle the intent.
 */
package com.cylalia.fantasy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.cylalia.fantasy.app.pay.WxPayManager;

/**
 * The pay result screen that WeChat starts after a payment. It hands the result to WxPayManager,
 * which tells the caller of startPay, and closes; it shows nothing itself.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WxPayManager.getInstance().getAppID());
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent instead of the one the
        // activity was started with.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onResp, errCode = " + resp.errCode);
        // Only pay responses go to WxPayManager; any other response type still closes the screen.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Every code other than ERR_OK, a cancel by the user included, is reported as an
            // error.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                WxPayManager.getInstance().wxPaySuccess();
            } else {
                WxPayManager.getInstance().wxPayError();
            }
        }
        finish();
    }
}
