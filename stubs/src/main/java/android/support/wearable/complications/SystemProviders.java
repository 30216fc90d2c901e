/*
 * Stand-in for android.support.wearable.complications.SystemProviders of the Wearable Support
 * Library (see CanvasWatchFaceService): the system data source ids the watch face names.
 */
package android.support.wearable.complications;

public class SystemProviders {

    /** Steps walked today, as short text. */
    public static final int STEP_COUNT = 4;
}
