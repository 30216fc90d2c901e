/*
 * Stand-in for Google Play services' com.google.android.gms.wearable.MessageApi: one-shot
 * messages to the other nodes of the link. See Wearable for how the link works.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface MessageApi {

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
            String path, byte[] data);

    PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener);

    PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener);

    interface MessageListener {

        void onMessageReceived(MessageEvent messageEvent);
    }

    interface SendMessageResult extends Result {

        int getRequestId();
    }
}
