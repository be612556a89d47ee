package com.google.android.libraries.ads.mobile.sdk.initialization;

/**
 * Stand-in for the mobile ads SDK's initialization settings (not served here): the app id.
 */
public class InitializationConfig {

    private final String mApplicationId;

    private InitializationConfig(String applicationId) {
        mApplicationId = applicationId;
    }

    public static class Builder {
        private final String mApplicationId;

        public Builder(String applicationId) {
            mApplicationId = applicationId;
        }

        public InitializationConfig build() {
            return new InitializationConfig(mApplicationId);
        }
    }
}
