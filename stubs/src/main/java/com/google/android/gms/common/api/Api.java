/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api: an API a
 * GoogleApiClient is built for (here only Wearable.API). buildClient is the stand-in's plumbing:
 * the API makes the client that the Builder returns.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.List;

public abstract class Api {

    protected abstract GoogleApiClient buildClient(Context context,
            List<GoogleApiClient.ConnectionCallbacks> callbacks,
            List<GoogleApiClient.OnConnectionFailedListener> failedListeners);
}
