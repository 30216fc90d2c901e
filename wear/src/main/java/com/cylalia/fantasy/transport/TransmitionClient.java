/*
 * Sends Wearable messages to every connected node through one shared GoogleApiClient. setClient
 * must run before any send. Each public send turns its payload into bytes and asks NodeApi for the
 * connected nodes asynchronously, and the callback then sends one message per node.
 */
package com.cylalia.fantasy.transport;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.UnsupportedEncodingException;

public class TransmitionClient {

    private static TransmitionClient sInstance;

    private GoogleApiClient mClient;

    private TransmitionClient() {
    }

    /**
     * Created lazily under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized TransmitionClient getInstance() {
        if (sInstance == null) {
            sInstance = new TransmitionClient();
        }
        return sInstance;
    }

    public void setClient(GoogleApiClient client) {
        mClient = client;
    }
            
    public void sendAction(String action) {
        // Actions carry a one-byte payload whose only byte is 0, so only the path tells them
        // apart.
        sendMessage(action, new byte[1]);
    }

    public void sendMessage(String path, String msg) {
        try {
            // A null msg throws NullPointerException here; if the encoding exception is thrown, it
            // is swallowed and nothing is sent.
            sendMessage(path, msg.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            // ignore
        }
    }

    /**
     * Sent to each node connected now (the paired phone), once the node list arrives.
     */
    private void sendMessage(final String path, final byte[] msg) {
        Wearable.NodeApi.getConnectedNodes(mClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult result) {
                        for (Node node : result.getNodes()) {
                            sendMessage(node.getId(), path, msg);
                        }
                    }
                });
    }

    private void sendMessage(String nodeId, String path, byte[] msg) {
        if (mClient == null) {
            throw new RuntimeException("MobvoiClient should not be null");
        }
        // The returned result is not awaited, so each send is fire-and-forget and delivery
        // failures never reach the caller.
        Wearable.MessageApi.sendMessage(mClient, nodeId, path, msg);
    }
}
