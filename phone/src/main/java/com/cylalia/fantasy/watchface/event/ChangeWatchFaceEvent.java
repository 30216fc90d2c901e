/*
 * Plain event whose type field takes one of five codes, 0 to 4; ChangeWatchRunnable posts it with
 * the error and timeout codes.
 */
package com.cylalia.fantasy.watchface.event;

public class ChangeWatchFaceEvent {

    public final static int TYPE_START = 0;
    public final static int TYPE_SUCCESS = 1;
    public final static int TYPE_ERROR = 2;
    public final static int TYPE_TERMINATE = 3;
    public final static int TYPE_TIMEOUT = 4;
    public int type;
}
