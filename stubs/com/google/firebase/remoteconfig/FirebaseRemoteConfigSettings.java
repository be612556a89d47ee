package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's settings (firebase-config is not served here): holds the
 * fetch interval and timeout that ConfigHelper sets.
 */
public class FirebaseRemoteConfigSettings {

    private final long mMinimumFetchIntervalInSeconds;
    private final long mFetchTimeoutInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        mMinimumFetchIntervalInSeconds = builder.mMinimumFetchIntervalInSeconds;
        mFetchTimeoutInSeconds = builder.mFetchTimeoutInSeconds;
    }

    public static class Builder {
        private long mMinimumFetchIntervalInSeconds = 43200;
        private long mFetchTimeoutInSeconds = 60;

        /**
         * Neither setter checks its argument, whereas the Firebase builder throws
         * IllegalArgumentException for negative seconds.
         */
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            mMinimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public Builder setFetchTimeoutInSeconds(long seconds) {
            mFetchTimeoutInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
