// Stand-in for the Facebook ad SDK (not available here): test-device settings are ignored.
package com.facebook.ads;

/**
 * Stand-in for the ad settings; no device list is kept since no ad is ever served.
 */
public class AdSettings {

    public static void addTestDevice(String deviceIdHash) {
        // Ignored.
    }
}
