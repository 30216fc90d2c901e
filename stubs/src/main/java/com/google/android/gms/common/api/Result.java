/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Result: an API call's
 * result, with its Status.
 */
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
