/*
 * Stand-in for Google Play services' com.google.android.gms.wearable.DataEvent: a change of a data
 * item, read from a DataEventBuffer (freeze it to keep it past the buffer's release).
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.Freezable;

public interface DataEvent extends Freezable<DataEvent> {

    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}
