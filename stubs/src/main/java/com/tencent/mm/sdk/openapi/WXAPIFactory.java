// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk, not served by Maven Central): a
// plain payment stand-in with no WeChat app. The IWXAPI it creates reports an installed WeChat
// that supports payment (getWXAppSupportAPI() = PAY_SUPPORTED_API). sendReq(PayReq) answers at
// once, as WeChat would, by starting the app's pay result screen, the Activity
// <app package>.wxapi.WXPayEntryActivity, with an Intent (FLAG_ACTIVITY_NEW_TASK) that carries the
// response; that screen's api.handleIntent(getIntent(), this) then calls onResp(PayResp).
// The payment is NOT made: errCode is BaseResp.ErrCode.ERR_USER_CANCEL (-2).
// Test hook: only a test's own call to WXAPIFactory.payNextAsPaid() makes the next payment (that
// one only) answer as paid, errCode ERR_OK (0).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.concurrent.atomic.AtomicBoolean;

public final class WXAPIFactory {
    /** The lowest WeChat API level that supports payment, reported as the installed one. */
    public static final int PAY_SUPPORTED_API = 570425345;

    private static final AtomicBoolean sPayNext = new AtomicBoolean(false);

    private static final String EXTRA_COMMAND = "wxapi_command_type";
    private static final String EXTRA_ERR_CODE = "wxapi_err_code";
    private static final String EXTRA_ERR_STR = "wxapi_err_str";
    private static final String EXTRA_TRANSACTION = "wxapi_transaction";
    private static final String EXTRA_PREPAY_ID = "wxapi_prepay_id";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInApi(context.getApplicationContext());
    }

    /** Test hook: the next payment answers as paid (ERR_OK). For tests only. */
    public static void payNextAsPaid() {
        sPayNext.set(true);
    }

    private static final class StandInApi implements IWXAPI {
        private final Context mContext;

        StandInApi(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            // This always returns true, even with no WeChat installed. The SDK's registerApp
            // returns false when WeChat is missing.
            return true;
        }

        @Override
        public void unregisterApp() {
        }

        @Override
        public int getWXAppSupportAPI() {
            return PAY_SUPPORTED_API;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Any request other than a PayReq, including null, is refused with false. The SDK's
            // sendReq also passes other kinds of request to WeChat, such as sign-in and sharing.
            if (!(req instanceof PayReq)) {
                return false;
            }
            boolean paid = sPayNext.getAndSet(false);
            String pkg = mContext.getPackageName();
            Intent intent = new Intent()
                    .setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_COMMAND, ConstantsAPI.COMMAND_PAY_BY_WX)
                    .putExtra(EXTRA_ERR_CODE, paid
                            ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL)
                    .putExtra(EXTRA_ERR_STR, paid ? null : "not paid")
                    .putExtra(EXTRA_TRANSACTION, req.transaction)
                    .putExtra(EXTRA_PREPAY_ID, ((PayReq) req).prepayId);
            mContext.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || intent.getIntExtra(EXTRA_COMMAND, 0)
                    != ConstantsAPI.COMMAND_PAY_BY_WX) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
            handler.onResp(resp);
            return true;
        }
    }
}
