/*
 * Process-wide static flags that activities set and read to signal pending refreshes and dialogs.
 */
package com.melsatro;

public class GlobalVariable {

    public static boolean shouldShowRateDialog = false;
    public static boolean isShouldRefreshPlaylist = false;
    public static boolean isShouldRefreshAllList = false;
    public static boolean isChangeTabOnSetting = false;
}
