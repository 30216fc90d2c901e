/*
 * Stand-in for Google Play services' com.google.android.gms.wearable.DataItem: a data item of the
 * stand-in link, at wear://<source node>/<path>; its data is a DataMap's bytes (see DataMapItem).
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {

    Uri getUri();

    byte[] getData();
}
