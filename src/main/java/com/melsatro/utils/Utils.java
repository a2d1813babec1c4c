package com.melsatro.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

/**
 * Small helpers for layout, theme colors, time text and fragment tags.
 */
public class Utils {

    /**
     * The height in pixels of the system status bar, or 0 when the system has no such dimension.
     */
    public static int getStatusBarHeight(Context context) {
        int height = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier gives 0 when the name is not found.
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /**
     * The color the context's theme gives attr, e.g. R.attr.colorAccent. attr must be a color.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * "m:ss" under an hour and "h:mm:ss" from an hour on, e.g. 65000 gives "1:05" and 3725000
     * gives "1:02:05". Milliseconds are truncated.
     */
    public static String milliSecondsToTimer(long milliSeconds) {
        long totalSeconds = milliSeconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        String secondsString = seconds < 10 ? "0" + seconds : "" + seconds;
        if (hours > 0) {
            String minutesString = minutes < 10 ? "0" + minutes : "" + minutes;
            return hours + ":" + minutesString + ":" + secondsString;
        }
        return minutes + ":" + secondsString;
    }

    /**
     * Logs the device model, Android version and screen metrics, for debugging.
     */
    public static void showDeviceDetail(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Log.d("Utils", "Device: " + Build.MANUFACTURER + " " + Build.MODEL);
        Log.d("Utils", "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        Log.d("Utils", "Screen: " + metrics.widthPixels + "x" + metrics.heightPixels
                + " px, density " + metrics.density + " (" + metrics.densityDpi + " dpi)");
    }

    /**
     * The tag FragmentPagerAdapter gives the fragment at position in the ViewPager viewId, so a
     * page's fragment can be found with findFragmentByTag.
     */
    public static String getFragmentTag(int viewId, int position) {
        return "android:switcher:" + viewId + ":" + position;
    }
}
