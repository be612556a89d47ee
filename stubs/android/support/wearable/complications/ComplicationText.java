package android.support.wearable.complications;

import android.content.Context;

/**
 * Stand-in for the Wear support library's ComplicationText (not served here): a plain text.
 */
public class ComplicationText {
    private final CharSequence mText;

    private ComplicationText(CharSequence text) {
        mText = text;
    }

    public static ComplicationText plainText(CharSequence text) {
        return new ComplicationText(text);
    }

    public CharSequence getText(Context context, long dateTimeMillis) {
        return mText;
    }
}
