/*
 * Stand-in for Google Play services' com.google.android.gms.wearable.DataApi: data items (state
 * shared by the nodes of the link) and their assets. See Wearable for how the link works.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;

public interface DataApi {

    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

    PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset);

    PendingResult<Status> addListener(GoogleApiClient client, DataListener listener);

    PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener);

    interface DataListener {

        void onDataChanged(DataEventBuffer dataEvents);
    }

    interface DataItemResult extends Result {

        DataItem getDataItem();
    }

    interface GetFdForAssetResult extends Result {

        /** The asset's bytes; null when the status is not success. */
        InputStream getInputStream();
    }
}
