// Stand-in for the Facebook ad SDK (not available here): the error an ad listener gets.
package com.facebook.ads;

/**
 * Error passed to InterstitialAdListener.onError. The stand-in network only ever reports NO_FILL.
 */
public class AdError {

    public static final AdError NO_FILL = new AdError();
}
