/*
 * Stand-in for the ad SDK's request (an ad service, not rebuilt here): it carries nothing, since
 * the stand-in views load no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    public static class Builder {
        /**
         * Ignored here, unlike the SDK's test-device list.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
