// Stand-in for the Facebook ad SDK (Audience Network, not available here): the ad type listeners receive.
package com.facebook.ads;

/**
 * An ad that can be requested and released.
 */
public interface Ad {

    void loadAd();

    void destroy();
}
