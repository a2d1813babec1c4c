// Stand-in for the Facebook SDK (not available here): initialising does nothing.
package com.facebook;

import android.content.Context;

/**
 * Stand-in for the SDK entry point; MainActivity initialises it before its ad calls.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        // Nothing to set up: no network is reached.
    }
}
