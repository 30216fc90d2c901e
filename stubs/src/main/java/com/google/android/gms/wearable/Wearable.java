/*
 * Stand-in for Google Play services' Wearable data layer (com.google.android.gms.wearable.Wearable
 * and the link between phone and watch that Play services keeps), with the members the phone app
 * and the watch program call.
 *
 * The link joins nodes. A node is on the link through each GoogleApiClient built for
 * Wearable.API from connect() to disconnect(), and each live WearableListenerService; its id is
 * the system property
 *     fantasy.wearable.node   (read when the client is built / the service is created;
 *                              default: one random id per JVM, "node-xxxxxxxx")
 * so a test can make "the other side" in the same JVM by building a second client (or creating a
 * service) while the property names another id. Nodes of another JVM on this machine (a phone
 * run and a watch run) are reached through the folder named by the system property
 *     fantasy.wearable.dir    (unset: the link stays within the JVM)
 * which holds nodes/<id> (presence, refreshed while the node is there), items/, assets/ and
 * messages/<id>/ files; a polling thread picks up the other side's files. A node that comes on
 * drops the messages an earlier run left for it.
 *
 * - A client is connected while another node is on the link. connect() with no partner reports
 *   onConnectionFailed(API_UNAVAILABLE) and isConnected() false; the client stays on the link
 *   and gets onConnected when a partner appears (onConnectionSuspended when the last one leaves).
 * - putDataItem stores the item and its assets (success even with no partner). Items are state:
 *   each node's DataListeners (and WearableListenerServices) get the items of other nodes that
 *   node has not had yet, as soon as that node has a listener.
 * - sendMessage goes to the named node (the apps send to each node getConnectedNodes gives); an
 *   id that is no node on the link, such as "default_node", goes to the paired device, i.e.
 *   every other node. No partner: status 4000 (TARGET_NODE_NOT_CONNECTED).
 * - Listener and result callbacks run on the main looper; await() returns at once.
 * - A new Application (a new Robolectric test) starts the JVM's link afresh.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {

    public static final Api API = new Link.WearableApi();
    public static final DataApi DataApi = Link.APIS;
    public static final MessageApi MessageApi = Link.APIS;
    public static final NodeApi NodeApi = Link.APIS;

    private Wearable() {
    }
}
