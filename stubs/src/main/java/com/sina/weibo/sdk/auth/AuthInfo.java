// Stand-in for the Weibo SDK's AuthInfo (com.sina.weibo.sdk, not served by Maven Central): the
// app key, redirect address and scope of a sign-in. See SsoHandler for how the stand-in signs in.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    private final String mAppKey;

    /**
     * Only the app key is kept. The context, redirect address and scope are dropped, whereas the
     * SDK's AuthInfo keeps them for the sign-in request.
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
    }

    public String getAppKey() {
        return mAppKey;
    }
}
