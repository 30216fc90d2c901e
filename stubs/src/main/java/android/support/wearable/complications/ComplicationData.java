/*
 * Stand-in for android.support.wearable.complications.ComplicationData of the Wearable Support
 * Library (see CanvasWatchFaceService): the data a complication provider hands the watch face.
 * The host builds it, e.g. the step count:
 *   new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
 *           .setShortText(ComplicationText.plainText("1234")).build()
 * and passes it to Engine.onComplicationDataUpdate.
 */
package android.support.wearable.complications;

public class ComplicationData {

    public static final int TYPE_SHORT_TEXT = 3;

    private final int mType;
    private final ComplicationText mShortText;

    private ComplicationData(Builder builder) {
        mType = builder.mType;
        mShortText = builder.mShortText;
    }

    public ComplicationText getShortText() {
        return mShortText;
    }

    public static class Builder {

        private final int mType;
        private ComplicationText mShortText;

        public Builder(int type) {
            mType = type;
        }

        public Builder setShortText(ComplicationText shortText) {
            mShortText = shortText;
            return this;
        }

        /**
         * build never checks that the short text a short-text type needs was set, unlike the
         * Wearable Support Library, which throws IllegalStateException.
         */
        public ComplicationData build() {
            return new ComplicationData(this);
        }
    }
}
