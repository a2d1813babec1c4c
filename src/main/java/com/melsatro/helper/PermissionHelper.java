package com.melsatro.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public class PermissionHelper {

    /**
     * Whether the app may read the music on external storage. Before API 23 the install-time
     * grant counts, so this is true there.
     */
    public static boolean isHasReadExternalStorage(Context context) {
        // android.Manifest is named in full because com.melsatro.Manifest holds the app's own
        // permissions.
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
