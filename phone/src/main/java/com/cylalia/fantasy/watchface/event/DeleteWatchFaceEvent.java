/*
 * Field-less marker event that @Keep holds intact during code shrinking.
 */
package com.cylalia.fantasy.watchface.event;

import androidx.annotation.Keep;

@Keep
public class DeleteWatchFaceEvent {
}
