/*
 * Stand-in for Android's media scanner (MediaScannerConnection.scanFile), which Robolectric only
 * records. The app never uses this class: the start and the tests register it as a Robolectric
 * shadow.
 */
package com.melsatro.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * scanFile re-reads the files' tags into MediaStoreProvider, then calls onScanCompleted for each
 * path with its audio uri (null for a file that is gone), as Android does. The scan and the calls
 * happen at once on the calling thread.
 */
@Implements(MediaScannerConnection.class)
public class ShadowScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        Uri[] uris = MediaStoreProvider.rescanFiles(paths);
        if (callback != null) {
            for (int i = 0; i < paths.length; i++) {
                callback.onScanCompleted(paths[i], uris[i]);
            }
        }
    }
}
