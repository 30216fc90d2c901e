/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: a client
 * of the stand-in Wearable link (see com.google.android.gms.wearable.Wearable), built with the
 * Builder for Wearable.API. Connected means a link partner (another node) is there; the
 * callbacks run on the main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class GoogleApiClient {

    public abstract void connect();

    public abstract ConnectionResult blockingConnect(long timeout, TimeUnit unit);

    public abstract void disconnect();

    public abstract boolean isConnected();

    public interface ConnectionCallbacks {

        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context mContext;
        private Api mApi;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            // Only the last API passed is kept, whereas the real Builder keeps every API added.
            mApi = api;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (mApi == null) {
                // The real Builder's check throws IllegalArgumentException here, while this stub
                // throws IllegalStateException.
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return mApi.buildClient(mContext, mCallbacks, mFailedListeners);
        }
    }
}
