// Stand-in for the Google Mobile Ads SDK (not available here): an ad request; its test devices are ignored.
package com.google.android.gms.ads;

/**
 * Request passed to AdView.loadAd.
 */
public class AdRequest {

    /**
     * The code AdView reports: the stand-in network has no ad to serve.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
