// Stand-in for the Facebook ad SDK (not available here): callbacks of an interstitial ad.
package com.facebook.ads;

/**
 * Callbacks of InterstitialAd. The stand-in only ever calls onError.
 */
public interface InterstitialAdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
