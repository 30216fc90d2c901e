/*
 * Stand-in for Google Play services' com.google.android.gms.wearable.PutDataMapRequest: a DataMap
 * to put as the data item at a path.
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.List;

public class PutDataMapRequest {

    private final String mPath;
    private final DataMap mDataMap = new DataMap();

    private PutDataMapRequest(String path) {
        mPath = path;
    }

    public static PutDataMapRequest create(String path) {
        if (path == null || !path.startsWith("/") || path.startsWith("//")) {
            throw new IllegalArgumentException("An absolute path is required: " + path);
        }
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return mDataMap;
    }

    public PutDataRequest asPutDataRequest() {
        List<Asset> assets = new ArrayList<>();
        for (Object value : mDataMap.mMap.values()) {
            if (value instanceof Asset) {
                assets.add((Asset) value);
            }
        }
        return new PutDataRequest(mPath, mDataMap.toByteArray(), assets);
    }
}
