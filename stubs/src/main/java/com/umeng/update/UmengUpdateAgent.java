// Stand-in for Umeng's UmengUpdateAgent (com.umeng.update, not served by Maven Central): there is
// no update service here, so checking for an update does nothing.
package com.umeng.update;

import android.content.Context;

public final class UmengUpdateAgent {
    private UmengUpdateAgent() {
    }

    public static void update(Context context) {
    }
}
