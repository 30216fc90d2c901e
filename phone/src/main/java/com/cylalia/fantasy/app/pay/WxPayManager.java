/*
 * Runs a WeChat payment. startPay shows a loading dialog and asks the server for a prepay order,
 * with this object as the response listener. onResponse parses the order, registers the SDK with
 * the app id the server sent, checks the installed app's API level, and then sends a PayReq. Any
 * failure along the way calls fail on the stored callback. The final outcome arrives later through
 * wxPaySuccess or wxPayError, which forward it to the callback from the most recent startPay. The
 * instance is shared, so a second startPay replaces the earlier callback.
 */
package com.cylalia.fantasy.app.pay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.cylalia.fantasy.FantasyApplication;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.bean.BaseResult;
import com.cylalia.fantasy.app.bean.StatusCode;
import com.cylalia.fantasy.app.bean.WxPayResult;
import com.cylalia.fantasy.app.http.Api;
import com.cylalia.fantasy.app.http.Response;
import com.cylalia.fantasy.app.widget.CustomLoadingDialog;
import com.cylalia.fantasy.util.FantasyTools;
import com.cylalia.fantasy.util.FantasyUIs;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class WxPayManager implements Response<JSONObject> {
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile WxPayManager sInst = null;
    private Context mContext = null;
    private String mAppID = null;
    private IWXAPI api = null;
    private Gson mGson = null;
    private boolean isRegisterWxPay = false;
    private CustomLoadingDialog mDialog;
    private IWxPayCallBack mWxPayCallBack;

    private WxPayManager() {
        // Uses the application context, so the long-lived singleton does not keep an activity
        // alive.
        mContext = FantasyApplication.application.getApplicationContext();
        mGson = new Gson();
    }

    public static WxPayManager getInstance() {
        if (sInst == null) {
            synchronized (WxPayManager.class) {
                if (sInst == null) {
                    sInst = new WxPayManager();
                }
            }
        }
        return sInst;
    }

    public String getAppID() {
        return mAppID;
    }

    /**
     * Creates and registers a new IWXAPI on each successful server response, replacing any earlier
     * one. An empty app id shows a toast and returns false.
     */
    private boolean initWxPayApi(String appID) {
        Log.d("wxpay", "appId : " + appID);
        if (!TextUtils.isEmpty(appID)) {
            api = WXAPIFactory.createWXAPI(mContext, appID);
            api.registerApp(appID);
            isRegisterWxPay = true;
            return true;
        } else {
            FantasyUIs.showToast(mContext, R.string.wx_pay_error_init_failed);
            return false;
        }

    }

    public void startPay(Activity activity, Object host, String productID, String commodityID,
            IWxPayCallBack callBack) {
        // The dialog is reused while it exists. Dismissing or cancelling it drops it, so the next
        // call builds one bound to the new activity.
        if (mDialog == null) {
            mDialog = new CustomLoadingDialog(activity);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialog = null;
                }
            });
        }
        mDialog.show();

        // Stored before the request is sent, because onResponse and onError report through it.
        mWxPayCallBack = callBack;
        Api.requestWxPrePay(productID, commodityID, FantasyTools.generateDeviceId(), this);
    }

    @Override
    public void onResponse(JSONObject response, boolean fromCache) {
        // dismiss triggers the listener set in startPay, which sets mDialog to null.
        if (mDialog != null)
            mDialog.dismiss();

        if (response == null || TextUtils.isEmpty(response.toString())) {
            mWxPayCallBack.fail();
            return;
        }
        Log.d("wxpay", "response : " + response.toString());
        // The anonymous TypeToken subclass keeps the generic BaseResult<WxPayResult> type, so Gson
        // can fill the nested body.
        Type type = new TypeToken<BaseResult<WxPayResult>>() {
        }.getType();
        BaseResult<WxPayResult> payResult = mGson.fromJson(response.toString(), type);
        // Any status other than NORMAL fails without touching the SDK.
        if (payResult.header.status == StatusCode.NORMAL) {
            mAppID = payResult.body.data.appid;
            if (!initWxPayApi(mAppID)) {
                mWxPayCallBack.fail();
                return;
            }
            // Minimum WeChat SDK API level that supports payment
            boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345;
            if (!isPaySupported) {
                FantasyUIs.showToast(mContext, R.string.wx_pay_error_install_version_not_support_pay);
                mWxPayCallBack.fail();
                return;
            }
            // Every field is copied from the server's order data, including the server-computed
            // sign.
            PayReq payReq = new PayReq();
            payReq.appId = payResult.body.data.appid;
            payReq.partnerId = payResult.body.data.partnerid;
            payReq.prepayId = payResult.body.data.prepayid;
            payReq.nonceStr = payResult.body.data.noncestr;
            payReq.timeStamp = payResult.body.data.timestamp;
            payReq.packageValue = payResult.body.data.packagevalue;
            payReq.sign = payResult.body.data.sign;

            FantasyUIs.showToast(mContext, R.string.wx_pay_start);
            // Only hands the request to the WeChat app. The result comes back later through
            // wxPaySuccess or wxPayError, not here.
            api.sendReq(payReq);
        } else {
            mWxPayCallBack.fail();
        }
    }

    @Override
    public void onError(String message) {
        if (mDialog != null)
            mDialog.dismiss();
        FantasyUIs.showToast(mContext, R.string.data_error);
        mWxPayCallBack.fail();
    }

    public void unRegisterWxPay() {
        // The flag keeps unregisterApp from running twice or before any registration.
        if (isRegisterWxPay && api != null) {
            api.unregisterApp();
            isRegisterWxPay = false;
        }
    }

    /**
     * The null check lets this run safely when no payment was started in this process.
     */
    public void wxPaySuccess() {
        if (mWxPayCallBack != null)
            mWxPayCallBack.success();
    }

    public void wxPayError() {
        if (mWxPayCallBack != null)
            mWxPayCallBack.fail();
    }
}
