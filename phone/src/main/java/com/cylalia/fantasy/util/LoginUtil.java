/*
 * Tells whether Weibo single sign-on can be used, by asking the package manager about the Weibo
 * client's package.
 */
package com.cylalia.fantasy.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class LoginUtil {

    private static final String SINA_WEIBO_PACKAGE = "com.sina.weibo";

    /**
     * Weibo single sign-on needs the Weibo client on the phone.
     */
    public static boolean isSupportSinaSso(Context context) {
        try {
            // Only the outcome of the lookup matters: NameNotFoundException means the package is
            // absent.
            context.getPackageManager().getPackageInfo(SINA_WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
