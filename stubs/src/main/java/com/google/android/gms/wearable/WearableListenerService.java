/*
 * Stand-in for Google Play services' com.google.android.gms.wearable.WearableListenerService: a
 * Service that receives the link's data changes, messages and peer changes for its node. No Play
 * services process binds it here, so while it lives (onCreate to onDestroy) it is on the link
 * itself, as a listener of the node named by the system property fantasy.wearable.node (see
 * Wearable); callbacks run on the main looper.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service
        implements DataApi.DataListener, MessageApi.MessageListener, NodeApi.NodeListener {

    Link.Endpoint mEndpoint;

    @Override
    public void onCreate() {
        super.onCreate();
        Link.register(this);
    }

    @Override
    public void onDestroy() {
        Link.unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onPeerConnected(Node peer) {
    }

    @Override
    public void onPeerDisconnected(Node peer) {
    }
}
