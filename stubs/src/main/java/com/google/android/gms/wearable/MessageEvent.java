/*
 * Stand-in for Google Play services' com.google.android.gms.wearable.MessageEvent: a message
 * received from another node of the stand-in link.
 */
package com.google.android.gms.wearable;

public interface MessageEvent {

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
