/*
 * Stand-in for Google Play services' com.google.android.gms.wearable.DataEventBuffer: the data
 * item changes handed to a DataListener. Its events are readable until release(); frozen copies
 * (FreezableUtils.freezeIterable) stay readable.
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {

    private final List<DataEvent> mEvents = new ArrayList<>();
    private boolean mReleased;

    DataEventBuffer(List<? extends DataItem> changedItems) {
        for (DataItem item : changedItems) {
            mEvents.add(new Event(item, this));
        }
    }

    public int getCount() {
        return mEvents.size();
    }

    public DataEvent get(int position) {
        return mEvents.get(position);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }

    public void release() {
        mReleased = true;
    }

    private static final class Event implements DataEvent {

        private final DataItem mItem;
        /** The buffer this event is read from; null once frozen. */
        private final DataEventBuffer mOwner;

        Event(DataItem item, DataEventBuffer owner) {
            mItem = item;
            mOwner = owner;
        }

        @Override
        public int getType() {
            // Every event is reported as a change, so this stub never gives TYPE_DELETED, which
            // the real buffer uses for items that were removed.
            return TYPE_CHANGED;
        }

        @Override
        public DataItem getDataItem() {
            if (!isDataValid()) {
                throw new IllegalStateException("DataEventBuffer already released");
            }
            return mItem;
        }

        @Override
        public DataEvent freeze() {
            return new Event(getDataItem(), null);
        }

        @Override
        public boolean isDataValid() {
            return mOwner == null || !mOwner.mReleased;
        }
    }
}
