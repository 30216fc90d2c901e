/*
 * Stand-in for android.support.wearable.watchface.WatchFaceStyle of the Wearable Support Library
 * (see CanvasWatchFaceService): the style a face asks the system UI for, with the members
 * DreamWatchFace calls. The stand-in host has no system UI, so the values are only kept.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {

    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    private final int mCardPeekMode;
    private final int mBackgroundVisibility;
    private final boolean mShowSystemUiTime;

    private WatchFaceStyle(Builder builder) {
        mCardPeekMode = builder.mCardPeekMode;
        mBackgroundVisibility = builder.mBackgroundVisibility;
        mShowSystemUiTime = builder.mShowSystemUiTime;
    }

    public static class Builder {

        private int mCardPeekMode = PEEK_MODE_SHORT;
        private int mBackgroundVisibility = BACKGROUND_VISIBILITY_INTERRUPTIVE;
        private boolean mShowSystemUiTime;

        /**
         * The service is ignored, whereas the library's builder keeps its component name in the
         * style.
         */
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int peekMode) {
            mCardPeekMode = peekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            mBackgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            mShowSystemUiTime = showSystemUiTime;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
