// Stand-in for the Weibo SDK's SsoHandler (com.sina.weibo.sdk, not served by Maven Central): a
// plain sign-in stand-in with no Weibo app or web page. authorize() and authorizeWeb() sign in the
// account that the run names in system properties and deliver the result to the listener
// asynchronously on the main looper:
//   weibo.uid         the account's uid      } both set and non-empty: onComplete(Bundle) with
//   weibo.token       its access token       } "uid", "access_token" and "expires_in"
//   weibo.expires_in  optional, seconds the token lasts (default 2592000, 30 days)
// With no uid or token named, the sign-in is cancelled: onCancel().
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.utils.LogUtil;

public class SsoHandler {
    public static final String PROP_UID = "weibo.uid";
    public static final String PROP_TOKEN = "weibo.token";
    public static final String PROP_EXPIRES_IN = "weibo.expires_in";

    private static final String DEFAULT_EXPIRES_IN = "2592000";

    private final AuthInfo mAuthInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mAuthInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        signIn(listener);
    }

    /**
     * This takes the same path as authorize(). In the SDK, authorizeWeb always signs in through a
     * web page instead of the Weibo app.
     */
    public void authorizeWeb(WeiboAuthListener listener) {
        signIn(listener);
    }

    /**
     * With no Weibo app there is no activity result to pass on: the listener has already been
     * told by authorize().
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    private void signIn(final WeiboAuthListener listener) {
        final String uid = System.getProperty(PROP_UID);
        final String token = System.getProperty(PROP_TOKEN);
        final String expiresIn = System.getProperty(PROP_EXPIRES_IN, DEFAULT_EXPIRES_IN);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
                    LogUtil.d("WeiboSdk", "no account named: sign-in cancelled");
                    listener.onCancel();
                    return;
                }
                LogUtil.d("WeiboSdk", "signed in " + uid + " for app " + mAuthInfo.getAppKey());
                Bundle values = new Bundle();
                values.putString(Oauth2AccessToken.KEY_UID, uid);
                values.putString(Oauth2AccessToken.KEY_ACCESS_TOKEN, token);
                values.putString(Oauth2AccessToken.KEY_EXPIRES_IN, expiresIn);
                listener.onComplete(values);
            }
        });
    }
}
