/*
 * Stand-in for the Wear OS watch host: android.support.wearable.watchface.CanvasWatchFaceService
 * of the Wearable Support Library, with only what DreamWatchFace calls. On a watch the system binds
 * the service as a wallpaper and drives its Engine; here the host is a launcher or a test, which
 * makes every call the system would make, by hand:
 *
 *   DreamWatchFace service = Robolectric.buildService(DreamWatchFace.class).create().get();
 *   CanvasWatchFaceService.Engine engine = service.onCreateEngine();
 *   engine.onCreate(null);                 // no surface here, the holder may be null
 *   engine.onPropertiesChanged(bundle);    // optional: PROPERTY_LOW_BIT_AMBIENT
 *   engine.onVisibilityChanged(true);      // shown: the engine's own timer starts
 *   engine.onAmbientModeChanged(false);    // interactive (true: ambient)
 *   engine.onTimeTick();                   // once a minute in ambient mode
 *   engine.drawFrame(canvas, bounds);      // draws one frame on the host's canvas
 *   engine.isFrameDue();                   // true after invalidate()/postInvalidate()
 *   engine.onDestroy();
 *
 * The base callbacks record what they are told (visible, ambient), so isVisible() and
 * isInAmbientMode() answer as on a watch once the subclass has called super, as it must with the
 * real library too. invalidate() and postInvalidate() only mark a frame as due: the host decides
 * when to draw it with drawFrame. Complication data (e.g. the step count) is handed in by the host
 * through onComplicationDataUpdate.
 */
package android.support.wearable.watchface;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.support.wearable.complications.ComplicationData;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends Service {

    /** Boolean in the bundle of onPropertiesChanged: the screen has few bits in ambient mode. */
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    /** Interruption filters, as android.app.NotificationManager numbers them. */
    public static final int INTERRUPTION_FILTER_ALL = NotificationManager.INTERRUPTION_FILTER_ALL;
    public static final int INTERRUPTION_FILTER_NONE = NotificationManager.INTERRUPTION_FILTER_NONE;

    /**
     * Called by the host once per face shown.
     */
    public abstract Engine onCreateEngine();

    /**
     * No binder: the host takes the engine from onCreateEngine.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, whereas the library's service, a wallpaper service, returns the binder the
        // system uses to drive its engines.
        return null;
    }

    public class Engine {

        private boolean mVisible;
        private boolean mInAmbientMode;
        private volatile boolean mFrameDue;

        public void onCreate(SurfaceHolder holder) {
        }

        public void onDestroy() {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mInAmbientMode = inAmbientMode;
        }

        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
        }

        public void onComplicationDataUpdate(int complicationId, ComplicationData complicationData) {
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        /**
         * Draws the face; the host calls it through drawFrame.
         */
        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public boolean isVisible() {
            return mVisible;
        }

        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        /**
         * Marks a frame as due. Main thread.
         */
        public void invalidate() {
            mFrameDue = true;
        }

        /**
         * Marks a frame as due. Any thread.
         */
        public void postInvalidate() {
            mFrameDue = true;
        }

        /**
         * No system UI here to style.
         */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }

        /**
         * No complication providers here; the host delivers the data itself.
         */
        public void setDefaultSystemComplicationProvider(int watchFaceComplicationId,
                int systemProvider, int type) {
        }

        /**
         * The ids are ignored, whereas the library tells the system which complications to request
         * data for.
         */
        public void setActiveComplications(int... watchFaceComplicationIds) {
        }

        /**
         * Host call: draws one frame on the host's canvas and clears the due mark.
         */
        public void drawFrame(Canvas canvas, Rect bounds) {
            mFrameDue = false;
            onDraw(canvas, bounds);
        }

        /**
         * Host call: whether invalidate() or postInvalidate() was called since the last drawFrame.
         */
        public boolean isFrameDue() {
            return mFrameDue;
        }
    }
}
