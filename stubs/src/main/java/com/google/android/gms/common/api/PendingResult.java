/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: the result
 * of a call to the stand-in Wearable link. await() returns it to the calling thread;
 * setResultCallback hands it to the callback on the main looper.
 */
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    public abstract R await();

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
