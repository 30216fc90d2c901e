/*
 * Stand-in for Google Play services' com.google.android.gms.common.data.Freezable: an entry of a
 * data buffer that can be copied out (frozen) so it stays readable after the buffer's release.
 */
package com.google.android.gms.common.data;

public interface Freezable<T> {

    T freeze();

    boolean isDataValid();
}
