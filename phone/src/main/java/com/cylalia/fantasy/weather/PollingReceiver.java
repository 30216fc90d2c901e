/*
 * Runs one weather update per alarm. goAsync keeps the broadcast alive after onReceive returns,
 * until the update calls finish.
 */
package com.cylalia.fantasy.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Woken by the alarm that PollingUtils sets; updates the watch's weather.
 */
public class PollingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // finish must run exactly once; updateWeather runs done on every path, including no
        // location and a failed request.
        final PendingResult result = goAsync();
        PollingUtils.updateWeather(context, new Runnable() {
            @Override
            public void run() {
                result.finish();
            }
        });
    }
}
