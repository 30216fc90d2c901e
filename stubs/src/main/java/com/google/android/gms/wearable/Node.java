/*
 * Stand-in for Google Play services' com.google.android.gms.wearable.Node: a node (phone or
 * watch) on the stand-in link; its display name is its id.
 */
package com.google.android.gms.wearable;

public interface Node {

    String getId();

    String getDisplayName();
}
