/*
 * Stand-in for android.support.wearable.complications.ComplicationText of the Wearable Support
 * Library (see CanvasWatchFaceService): the text of a complication. Only plain text, which the
 * host makes with plainText, e.g. the step count.
 */
package android.support.wearable.complications;

import android.content.Context;

public class ComplicationText {

    private final CharSequence mText;

    private ComplicationText(CharSequence text) {
        mText = text;
    }

    public static ComplicationText plainText(CharSequence text) {
        return new ComplicationText(text);
    }

    /**
     * Plain text reads the same at any time.
     */
    public CharSequence getText(Context context, long dateTimeMillis) {
        return mText;
    }
}
