// Stand-in for the Facebook SDK's app event logger (not available here): logs nothing.
package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for the app event logger; activating the app sends no event.
 */
public class AppEventsLogger {

    public static void activateApp(Context context) {
        // No event is sent.
    }
}
