package android.support.wearable.watchface;

import android.content.Context;

/**
 * Stand-in for the Wear support library's WatchFaceStyle (not served here): the options a watch
 * face gives the system, which has nothing to do with them here.
 */
public class WatchFaceStyle {
    public static final int PEEK_MODE_VARIABLE = 1;
    public static final int PEEK_MODE_SHORT = 2;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PEEK_OPACITY_MODE_OPAQUE = 0;
    public static final int PEEK_OPACITY_MODE_TRANSLUCENT = 1;
    public static final int AMBIENT_PEEK_MODE_VISIBLE = 0;
    public static final int AMBIENT_PEEK_MODE_HIDDEN = 1;

    public static class Builder {
        private final WatchFaceStyle mStyle = new WatchFaceStyle();

        public Builder(Context context) {
        }

        public Builder setCardPeekMode(int mode) {
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            return this;
        }

        public Builder setPeekOpacityMode(int mode) {
            return this;
        }

        public Builder setAmbientPeekMode(int mode) {
            return this;
        }

        public Builder setAcceptsTapEvents(boolean accepts) {
            return this;
        }

        /**
         * Every setter ignores its argument, and build gives this one empty style, unlike the
         * library, whose style keeps the values set.
         */
        public WatchFaceStyle build() {
            return mStyle;
        }
    }
}
