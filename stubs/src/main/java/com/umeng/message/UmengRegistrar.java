// Stand-in for Umeng's push SDK UmengRegistrar (com.umeng.message, not served by Maven Central):
// with no push service the device never registers, so there is no registration id ("").
package com.umeng.message;

import android.content.Context;

public final class UmengRegistrar {
    private UmengRegistrar() {
    }

    public static String getRegistrationId(Context context) {
        return "";
    }
}
