/*
 * Listens for data layer messages and stores the payload of weather update messages as a
 * preference string; messages on any other path are only logged.
 */
package com.cylalia.fantasy;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Receives messages over the wearable data layer
 */
public class DataLayerListenerService extends WearableListenerService {

    private static final String TAG = "DataLayerService";


    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        Util.log(TAG, "onMessageReceived " + messageEvent.getPath());

        if (Constants.MessageId.MESSAGE_UPDATE_WEATHER.equals(messageEvent.getPath())) {
            // The bytes become a string in the platform default charset, and setWeatherInfo drops
            // an empty payload.
            String weatherInfo = new String(messageEvent.getData());
            new Settings().setWeatherInfo(weatherInfo);
        }
    }
}
