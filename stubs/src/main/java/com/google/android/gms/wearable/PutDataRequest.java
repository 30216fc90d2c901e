/*
 * Stand-in for Google Play services' com.google.android.gms.wearable.PutDataRequest: a data item
 * to put on the link (path, data, assets), made by PutDataMapRequest.asPutDataRequest.
 */
package com.google.android.gms.wearable;

import java.util.List;

public class PutDataRequest {

    final String mPath;
    final byte[] mData;
    final List<Asset> mAssets;

    PutDataRequest(String path, byte[] data, List<Asset> assets) {
        mPath = path;
        mData = data;
        mAssets = assets;
    }
}
