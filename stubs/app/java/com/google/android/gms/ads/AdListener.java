// Stand-in for the Google Mobile Ads SDK (not available here): banner callbacks, empty by default.
package com.google.android.gms.ads;

/**
 * Callbacks of AdView. The stand-in only ever calls onAdFailedToLoad.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
