/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the outcome
 * of connecting a GoogleApiClient to the stand-in Wearable link (see
 * com.google.android.gms.wearable.Wearable).
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int TIMEOUT = 14;
    /** No link partner (no other node) was there to connect to. */
    public static final int API_UNAVAILABLE = 16;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == SUCCESS;
    }

    public int getErrorCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mStatusCode + "}";
    }
}
