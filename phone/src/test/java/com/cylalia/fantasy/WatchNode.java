/*
 * Builds a second Wearable client, under the node name "watch", in the test JVM, and registers
 * itself as that client's data and message listener, so a test can see what the phone puts on the
 * link. connect is the entry point: it builds and connects the client, then idles the looper.
 * Received data maps and messages are appended to thread-safe lists, which message and asset read
 * back; send goes the other way.
 */
package com.cylalia.fantasy;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The watch's end of the data layer stand-in for the phone tests: a second GoogleApiClient built
 * under node "watch" in the same JVM, which records the data items and messages the phone sends.
 */
public final class WatchNode implements DataApi.DataListener, MessageApi.MessageListener {

    private static final String NODE_PROPERTY = "fantasy.wearable.node";

    public final GoogleApiClient client;
    /** The data maps of the items received, by arrival. */
    public final List<DataMap> items = new CopyOnWriteArrayList<>();
    public final List<MessageEvent> messages = new CopyOnWriteArrayList<>();

    private WatchNode(Context context) {
        // The property is switched to "watch" only while the client is built, then put back as it
        // was, or cleared if it was unset, so later clients keep their own name.
        String phoneNode = System.getProperty(NODE_PROPERTY);
        System.setProperty(NODE_PROPERTY, "watch");
        try {
            client = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
        } finally {
            if (phoneNode == null) {
                System.clearProperty(NODE_PROPERTY);
            } else {
                System.setProperty(NODE_PROPERTY, phoneNode);
            }
        }
        // Listeners are added before connect, so items and messages sent just after joining are
        // recorded.
        Wearable.DataApi.addListener(client, this);
        Wearable.MessageApi.addListener(client, this);
    }

    /** Joins the link; the phone's client is connected from then on. */
    public static WatchNode connect(Context context) {
        WatchNode watch = new WatchNode(context);
        watch.client.connect();
        // Idling 100 ms lets connection callbacks posted to the main looper run before the test
        // goes on.
        Host.idle(100);
        return watch;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            // Only the data map is kept, not the event's type or the item's path.
            items.add(DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        messages.add(messageEvent);
    }

    /** The text of the first message received on path, or null. */
    public String message(String path) {
        for (MessageEvent event : messages) {
            if (path.equals(event.getPath())) {
                // The earliest match wins, since messages are kept in order of arrival; the bytes
                // are decoded as UTF-8.
                return new String(event.getData(), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The bytes of an asset of a received item, as the watch reads them. */
    public byte[] asset(DataMap map, String key) throws IOException {
        // await blocks the calling thread until the file descriptor result is ready.
        InputStream in = Wearable.DataApi.getFdForAsset(client, map.getAsset(key)).await().getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop ends at the first read that returns 0 or less, end of stream (-1) included.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public void send(String path, String text) {
        // Sent from the watch's client, so on the phone it arrives as a message from the watch.
        Wearable.MessageApi.sendMessage(client, "default_node", path, text.getBytes(StandardCharsets.UTF_8));
    }
}
