package com.cylalia.fantasy.watchface.transport;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.cylalia.fantasy.util.DebugLog;
import com.cylalia.fantasy.watchface.Constants;
import com.cylalia.fantasy.watchface.event.ChangeWatchFaceEvent;
import com.cylalia.fantasy.weather.PollingUtils;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;

/**
 * The phone's side of the link to the watch; the watch's transport.TransmitionClient is its twin.
 * It holds the process-wide client, and hears the watch: a finished or ended face change is
 * posted on EventBus as a ChangeWatchFaceEvent, and a weather request is answered with the
 * weather of the phone's place. init must be called before the other members.
 */
public class TransmitionClient implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, MessageApi.MessageListener {

    private static final String TAG = "TransmitionClient";
    private static TransmitionClient sInstance;

    private Context mContext;
    private GoogleApiClient mClient;

    private TransmitionClient() {
    }

    public static synchronized TransmitionClient getInstance() {
        if (sInstance == null) {
            sInstance = new TransmitionClient();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        mClient = new GoogleApiClient.Builder(mContext)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mClient.connect();
    }

    public GoogleApiClient getClient() {
        return mClient;
    }

    /**
     * Whether a watch is on the other end now.
     */
    public boolean isConnected() {
        return mClient != null && mClient.isConnected();
    }

    /**
     * Sends to each watch connected now, once the node list arrives. UTF-8 is always supported,
     * so the catch does not run.
     */
    public void sendMessage(final String path, String msg) {
        try {
            final byte[] bytes = msg.getBytes("UTF-8");
            Wearable.NodeApi.getConnectedNodes(mClient).setResultCallback(
                    new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                        @Override
                        public void onResult(NodeApi.GetConnectedNodesResult result) {
                            for (Node node : result.getNodes()) {
                                Wearable.MessageApi.sendMessage(mClient, node.getId(), path, bytes);
                            }
                        }
                    });
        } catch (UnsupportedEncodingException ex) {
            // ignore
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        DebugLog.v(TAG, "onConnected");
        Wearable.MessageApi.addListener(mClient, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        DebugLog.v(TAG, "onConnectionSuspended " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        DebugLog.v(TAG, "onConnectionFailed " + result);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        DebugLog.v(TAG, "onMessageReceived " + path);
        if (Constants.MessageId.MESSAGE_SUCCESS_CHANGING.equals(path)) {
            postChangeEvent(ChangeWatchFaceEvent.TYPE_SUCCESS);
        } else if (Constants.MessageId.MESSAGE_TERMINATE_CHANGING.equals(path)) {
            postChangeEvent(ChangeWatchFaceEvent.TYPE_TERMINATE);
        } else if (Constants.MessageId.MESSAGE_UPDATE_WEATHER.equals(path)) {
            PollingUtils.updateWeather(mContext, null);
        }
    }

    private void postChangeEvent(int type) {
        ChangeWatchFaceEvent event = new ChangeWatchFaceEvent();
        event.type = type;
        EventBus.getDefault().post(event);
    }
}
