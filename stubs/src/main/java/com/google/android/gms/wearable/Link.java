/*
 * Stand-in for Google Play services' Wearable data layer: the link between the nodes (see
 * Wearable for what it does). Holds this JVM's nodes and their listeners, the data items and
 * assets, delivers to listeners on the main looper, and shares items, assets, messages and node
 * presence with another JVM through the folder named by fantasy.wearable.dir.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

final class Link {

    private static final String TAG = "WearableLink";
    private static final String PROP_NODE = "fantasy.wearable.node";
    private static final String PROP_DIR = "fantasy.wearable.dir";
    private static final String DEFAULT_NODE =
            "node-" + UUID.randomUUID().toString().substring(0, 8);
    private static final int SUCCESS = 0;
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;
    private static final int ASSET_UNAVAILABLE = 4005;
    private static final long POLL_MS = 250;
    /** A node file not refreshed for this long is of a run that ended without leaving. */
    private static final long STALE_MS = 10000;

    static final Apis APIS = new Apis();

    // The link of this JVM, guarded by Link.class. It belongs to one Application.
    private static Object sApp;
    private static final List<Endpoint> sEndpoints = new ArrayList<>();
    private static final Map<String, Item> sItems = new LinkedHashMap<>();
    private static final Map<String, byte[]> sAssets = new HashMap<>();
    /** "node key" -> version of the item that node's listeners have had. */
    private static final Map<String, Long> sHad = new HashMap<>();
    private static Set<String> sRemoteNodes = new TreeSet<>();
    private static Set<String> sNodeFiles = new HashSet<>();
    private static long sLastVersion;
    private static int sRequestId;
    private static Thread sPoller;
    /** Items came in, or a client connected: deliver after the callbacks refresh posts. */
    private static boolean sItemsPending;

    private Link() {
    }

    /** One presence of a node on the link with its listeners: a client or a listener service. */
    static final class Endpoint {
        final String node;
        final Client client;
        final Set<DataApi.DataListener> dataListeners = new CopyOnWriteArraySet<>();
        final Set<MessageApi.MessageListener> messageListeners = new CopyOnWriteArraySet<>();
        final Set<NodeApi.NodeListener> nodeListeners = new CopyOnWriteArraySet<>();
        Set<String> peers = new TreeSet<>();

        Endpoint(String node, Client client) {
            this.node = node;
            this.client = client;
        }
    }

    static final class WearableApi extends Api {
        @Override
        protected GoogleApiClient buildClient(Context context,
                List<GoogleApiClient.ConnectionCallbacks> callbacks,
                List<GoogleApiClient.OnConnectionFailedListener> failedListeners) {
            return new Client(context, callbacks, failedListeners);
        }
    }

    static final class Client extends GoogleApiClient {
        final Context context;
        final Endpoint endpoint;
        final List<ConnectionCallbacks> callbacks;
        final List<OnConnectionFailedListener> failedListeners;
        boolean joined;
        boolean connected;

        Client(Context context, List<ConnectionCallbacks> callbacks,
                List<OnConnectionFailedListener> failedListeners) {
            this.context = context;
            this.endpoint = new Endpoint(System.getProperty(PROP_NODE, DEFAULT_NODE), this);
            this.callbacks = new ArrayList<>(callbacks);
            this.failedListeners = new ArrayList<>(failedListeners);
        }

        @Override
        public void connect() {
            synchronized (Link.class) {
                join(this);
                // In Play services a client connects once Play services is reachable, whether or
                // not a peer device is around; here a client counts as connected only while
                // another node is on the link, and connect() reports API_UNAVAILABLE to the failed
                // listeners at once when there is none.
                if (!connected) {
                    final ConnectionResult result =
                            new ConnectionResult(ConnectionResult.API_UNAVAILABLE);
                    for (final OnConnectionFailedListener listener : failedListeners) {
                        post(() -> listener.onConnectionFailed(result));
                    }
                }
            }
        }

        @Override
        public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
            // Play services throws IllegalStateException when blockingConnect is called on the
            // main thread; this stub has no such check and waits on any thread.
            synchronized (Link.class) {
                join(this);
                long end = System.currentTimeMillis() + unit.toMillis(timeout);
                try {
                    for (long left = end - System.currentTimeMillis(); !connected && left > 0;
                            left = end - System.currentTimeMillis()) {
                        Link.class.wait(left);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return new ConnectionResult(
                        connected ? ConnectionResult.SUCCESS : ConnectionResult.TIMEOUT);
            }
        }

        @Override
        public void disconnect() {
            synchronized (Link.class) {
                if (joined) {
                    sEndpoints.remove(endpoint);
                    joined = false;
                    connected = false;
                    pollFolder();
                    refresh();
                }
            }
        }

        @Override
        public boolean isConnected() {
            synchronized (Link.class) {
                return connected;
            }
        }
    }

    private static void join(Client client) {
        checkApp(client.context);
        if (!client.joined) {
            client.joined = true;
            sEndpoints.add(client.endpoint);
        }
        startPolling();
        pollFolder();
        refresh();
    }

    static void register(WearableListenerService service) {
        synchronized (Link.class) {
            checkApp(service);
            Endpoint endpoint = new Endpoint(System.getProperty(PROP_NODE, DEFAULT_NODE), null);
            endpoint.dataListeners.add(service);
            endpoint.messageListeners.add(service);
            endpoint.nodeListeners.add(service);
            service.mEndpoint = endpoint;
            sEndpoints.add(endpoint);
            startPolling();
            pollFolder();
            endpoint.peers = peersOf(endpoint.node);
            sItemsPending = true;
            refresh();
        }
    }

    static void unregister(WearableListenerService service) {
        synchronized (Link.class) {
            if (sEndpoints.remove(service.mEndpoint)) {
                pollFolder();
                refresh();
            }
        }
    }

    /** A new Application (a new Robolectric test) gets a fresh link. */
    private static void checkApp(Context context) {
        Context app = context.getApplicationContext();
        Object owner = app != null ? app : context;
        if (owner == sApp) {
            return;
        }
        sApp = owner;
        for (Endpoint endpoint : sEndpoints) {
            if (endpoint.client != null) {
                endpoint.client.joined = false;
                endpoint.client.connected = false;
            }
        }
        sEndpoints.clear();
        sItems.clear();
        sAssets.clear();
        sHad.clear();
        sRemoteNodes.clear();
    }

    private static Set<String> peersOf(String node) {
        Set<String> nodes = new TreeSet<>(sRemoteNodes);
        for (Endpoint endpoint : sEndpoints) {
            nodes.add(endpoint.node);
        }
        nodes.remove(node);
        return nodes;
    }

    /** Tells each endpoint the peers that came and went, and clients their connection. */
    private static void refresh() {
        for (final Endpoint endpoint : sEndpoints) {
            Set<String> peers = peersOf(endpoint.node);
            for (String id : peers) {
                if (!endpoint.peers.contains(id)) {
                    tellPeer(endpoint, id, true);
                }
            }
            for (String id : endpoint.peers) {
                if (!peers.contains(id)) {
                    tellPeer(endpoint, id, false);
                }
            }
            endpoint.peers = peers;
            final Client client = endpoint.client;
            // The connection follows peer presence: when the last peer leaves, the client is
            // suspended with CAUSE_NETWORK_LOST, and it connects again when a peer comes back.
            // Play services does not suspend the client when a wearable node goes away.
            if (client != null && client.connected == peers.isEmpty()) {
                final boolean connected = !peers.isEmpty();
                client.connected = connected;
                for (final GoogleApiClient.ConnectionCallbacks callbacks : client.callbacks) {
                    post(() -> {
                        if (client.isConnected() != connected) {
                            return;
                        }
                        if (connected) {
                            callbacks.onConnected((Bundle) null);
                        } else {
                            callbacks.onConnectionSuspended(
                                    GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST);
                        }
                    });
                }
                sItemsPending |= connected;
            }
        }
        if (sItemsPending) {
            // After onConnected, which adds the listeners.
            sItemsPending = false;
            post(Link::deliverItems);
        }
        Link.class.notifyAll();
    }

    private static void tellPeer(final Endpoint endpoint, String id, final boolean connected) {
        final Node node = new NodeImpl(id);
        for (final NodeApi.NodeListener listener : endpoint.nodeListeners) {
            post(() -> {
                if (endpoint.nodeListeners.contains(listener)) {
                    if (connected) {
                        listener.onPeerConnected(node);
                    } else {
                        listener.onPeerDisconnected(node);
                    }
                }
            });
        }
    }

    /**
     * Runs on the main looper: hands each node that has data listeners the other nodes' items it
     * has not had yet.
     */
    private static void deliverItems() {
        List<Runnable> calls = new ArrayList<>();
        synchronized (Link.class) {
            Set<String> nodes = new HashSet<>();
            for (Endpoint endpoint : sEndpoints) {
                if (!endpoint.dataListeners.isEmpty()) {
                    nodes.add(endpoint.node);
                }
            }
            for (String node : nodes) {
                final List<Item> changed = new ArrayList<>();
                for (Item item : sItems.values()) {
                    String had = node + " " + item.key;
                    if (!item.source.equals(node)
                            && (!sHad.containsKey(had) || sHad.get(had) < item.version)) {
                        changed.add(item);
                        sHad.put(had, item.version);
                    }
                }
                if (changed.isEmpty()) {
                    continue;
                }
                for (final Endpoint endpoint : sEndpoints) {
                    if (!endpoint.node.equals(node)) {
                        continue;
                    }
                    for (final DataApi.DataListener listener : endpoint.dataListeners) {
                        calls.add(() -> {
                            if (endpoint.dataListeners.contains(listener)) {
                                listener.onDataChanged(new DataEventBuffer(changed));
                            }
                        });
                    }
                }
            }
        }
        for (Runnable call : calls) {
            call.run();
        }
    }

    /** The message reaches the listeners the endpoint has when it arrives, a moment later. */
    private static void deliverMessage(final Endpoint endpoint, final MessageEvent event) {
        post(() -> {
            for (MessageApi.MessageListener listener : endpoint.messageListeners) {
                listener.onMessageReceived(event);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static long nextVersion() {
        sLastVersion = Math.max(System.currentTimeMillis(), sLastVersion + 1);
        return sLastVersion;
    }

    // The folder shared with another JVM.

    private static void startPolling() {
        if (sPoller != null || System.getProperty(PROP_DIR) == null) {
            return;
        }
        sPoller = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (Link.class) {
                    pollFolder();
                    refresh();
                }
            }
        }, "wearable-link");
        sPoller.setDaemon(true);
        sPoller.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            synchronized (Link.class) {
                sEndpoints.clear();
                pollFolder();
            }
        }));
    }

    private static File folder(String sub) {
        String dir = System.getProperty(PROP_DIR);
        if (dir == null) {
            return null;
        }
        File folder = new File(dir, sub);
        folder.mkdirs();
        return folder;
    }

    /** Announces this JVM's nodes, and picks up the other nodes, items and messages. */
    private static void pollFolder() {
        File nodes = folder("nodes");
        if (nodes == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Set<String> local = new HashSet<>();
        for (Endpoint endpoint : sEndpoints) {
            local.add(endpoint.node);
        }
        for (String id : local) {
            if (!sNodeFiles.contains(id)) {
                // A node that comes on empties its mailbox of an earlier run's messages first.
                for (File file : list(folder("messages/" + id))) {
                    file.delete();
                }
            }
            File file = new File(nodes, id);
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.w(TAG, "cannot announce node " + id, e);
            }
            file.setLastModified(now);
        }
        for (String id : sNodeFiles) {
            if (!local.contains(id)) {
                new File(nodes, id).delete();
            }
        }
        sNodeFiles = local;
        Set<String> remote = new TreeSet<>();
        for (File file : list(nodes)) {
            if (!local.contains(file.getName()) && now - file.lastModified() < STALE_MS) {
                remote.add(file.getName());
            }
        }
        sRemoteNodes = remote;

        for (File file : list(folder("items"))) {
            Item item = Item.fromBytes(read(file));
            Item known = item == null ? null : sItems.get(item.key);
            if (item != null && (known == null || known.version < item.version)) {
                sItems.put(item.key, item);
                sItemsPending = true;
            }
        }

        for (String id : local) {
            for (File file : list(folder("messages/" + id))) {
                Item event = Item.fromBytes(read(file));
                file.delete();
                if (event == null) {
                    continue;
                }
                for (Endpoint endpoint : sEndpoints) {
                    if (endpoint.node.equals(id)) {
                        deliverMessage(endpoint, event);
                    }
                }
            }
        }
    }

    private static List<File> list(File dir) {
        File[] all = dir == null ? null : dir.listFiles();
        List<File> files = new ArrayList<>();
        if (all != null) {
            Arrays.sort(all);
            for (File file : all) {
                if (!file.getName().startsWith(".")) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes under a hidden name, then renames, so the other side never reads half a file. */
    private static void write(String sub, String name, byte[] bytes) {
        File dir = folder(sub);
        if (dir == null) {
            return;
        }
        File tmp = new File(dir, "." + name);
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            if (!tmp.renameTo(new File(dir, name))) {
                throw new IOException("cannot rename " + tmp);
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + sub + "/" + name, e);
        }
    }

    // The APIs.

    static final class Apis implements DataApi, MessageApi, NodeApi {

        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client,
                PutDataRequest request) {
            // Play services throws IllegalStateException when an API is used through a client that
            // is not connected; this stub never checks the client's connection state, and neither
            // do the other API methods here.
            synchronized (Link.class) {
                Item item = new Item(((Client) client).endpoint.node, request.mPath,
                        request.mData, nextVersion());
                for (Asset asset : request.mAssets) {
                    if (asset.getData() != null) {
                        sAssets.put(asset.getDigest(), asset.getData());
                        write("assets", asset.getDigest(), asset.getData());
                    }
                }
                sItems.put(item.key, item);
                write("items", Asset.sha1(item.key.getBytes()), item.toBytes());
                post(Link::deliverItems);
                Res result = new Res(SUCCESS);
                result.item = item;
                return new Done<DataItemResult>(result);
            }
        }

        @Override
        public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client,
                Asset asset) {
            if (asset == null) {
                throw new IllegalArgumentException("asset is null");
            }
            byte[] bytes = asset.getData();
            synchronized (Link.class) {
                if (bytes == null) {
                    bytes = sAssets.get(asset.getDigest());
                }
                File dir = folder("assets");
                if (bytes == null && dir != null) {
                    bytes = read(new File(dir, asset.getDigest()));
                }
            }
            Res result = new Res(bytes != null ? SUCCESS : ASSET_UNAVAILABLE);
            result.asset = bytes;
            return new Done<GetFdForAssetResult>(result);
        }

        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client,
                String nodeId, String path, byte[] data) {
            synchronized (Link.class) {
                String source = ((Client) client).endpoint.node;
                Set<String> peers = peersOf(source);
                // An id that names no node ("default_node") means the paired device.
                Set<String> targets = peers.contains(nodeId)
                        ? Collections.singleton(nodeId) : peers;
                Item event = new Item(source, path, data, 0);
                for (String target : targets) {
                    boolean local = false;
                    for (Endpoint endpoint : sEndpoints) {
                        if (endpoint.node.equals(target)) {
                            local = true;
                            deliverMessage(endpoint, event);
                        }
                    }
                    if (!local) {
                        write("messages/" + target, String.format(Locale.US, "%019d-%s",
                                nextVersion(), source), event.toBytes());
                    }
                }
                Res result = new Res(targets.isEmpty() ? TARGET_NODE_NOT_CONNECTED : SUCCESS);
                result.requestId = targets.isEmpty() ? -1 : ++sRequestId;
                return new Done<SendMessageResult>(result);
            }
        }

        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            synchronized (Link.class) {
                Res result = new Res(SUCCESS);
                for (String id : peersOf(((Client) client).endpoint.node)) {
                    result.nodes.add(new NodeImpl(id));
                }
                return new Done<GetConnectedNodesResult>(result);
            }
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client,
                DataApi.DataListener listener) {
            ((Client) client).endpoint.dataListeners.add(listener);
            post(Link::deliverItems);
            return new Done<Status>(new Status(SUCCESS));
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client,
                DataApi.DataListener listener) {
            ((Client) client).endpoint.dataListeners.remove(listener);
            return new Done<Status>(new Status(SUCCESS));
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client,
                MessageApi.MessageListener listener) {
            ((Client) client).endpoint.messageListeners.add(listener);
            return new Done<Status>(new Status(SUCCESS));
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client,
                MessageApi.MessageListener listener) {
            ((Client) client).endpoint.messageListeners.remove(listener);
            return new Done<Status>(new Status(SUCCESS));
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client,
                NodeApi.NodeListener listener) {
            ((Client) client).endpoint.nodeListeners.add(listener);
            return new Done<Status>(new Status(SUCCESS));
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client,
                NodeApi.NodeListener listener) {
            ((Client) client).endpoint.nodeListeners.remove(listener);
            return new Done<Status>(new Status(SUCCESS));
        }
    }

    /** A result that is there at once. */
    private static final class Done<R extends Result> extends PendingResult<R> {
        private final R mResult;

        Done(R result) {
            mResult = result;
        }

        @Override
        public R await() {
            // Play services throws IllegalStateException when await is called on the main thread;
            // this stub returns the ready result on any thread.
            return mResult;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            post(() -> callback.onResult(mResult));
        }
    }

    private static final class Res implements DataApi.DataItemResult,
            DataApi.GetFdForAssetResult, MessageApi.SendMessageResult,
            NodeApi.GetConnectedNodesResult {
        final Status status;
        DataItem item;
        byte[] asset;
        int requestId;
        final List<Node> nodes = new ArrayList<>();

        Res(int statusCode) {
            status = new Status(statusCode);
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }

        @Override
        public InputStream getInputStream() {
            return asset == null ? null : new ByteArrayInputStream(asset);
        }

        @Override
        public int getRequestId() {
            return requestId;
        }

        @Override
        public List<Node> getNodes() {
            return nodes;
        }
    }

    /**
     * What a node sends: a data item at wear://source/path (a newer version replaces it), or a
     * message (version 0).
     */
    private static final class Item implements DataItem, MessageEvent {
        final String source;
        final String path;
        final byte[] data;
        final long version;
        final String key;

        Item(String source, String path, byte[] data, long version) {
            this.source = source;
            this.path = path;
            this.data = data;
            this.version = version;
            this.key = "wear://" + source + path;
        }

        @Override
        public Uri getUri() {
            return Uri.parse(key);
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getSourceNodeId() {
            return source;
        }

        byte[] toBytes() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(source);
                out.writeUTF(path);
                out.writeLong(version);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        static Item fromBytes(byte[] bytes) {
            if (bytes == null) {
                return null;
            }
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                String source = in.readUTF();
                String path = in.readUTF();
                long version = in.readLong();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return new Item(source, path, data, version);
            } catch (IOException e) {
                return null;
            }
        }
    }

    private static final class NodeImpl implements Node {
        private final String mId;

        NodeImpl(String id) {
            mId = id;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getDisplayName() {
            // The display name here is always the node id. Play services gives a human-readable
            // device name.
            return mId;
        }
    }
}
