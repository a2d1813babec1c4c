/*
 * Static helpers that act on one Song through the MediaStore: one marks the song's MediaStore row
 * as a ringtone and makes it the system default ringtone, the other removes the song's MediaStore
 * row and then its file. Both identify the row by the song's id and use the song's stored path.
 */
package com.melsatro.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.melsatro.R;
import com.melsatro.model.Song;

import java.io.File;

public class SongUtils {

    public static void setAsRingtone(Context context, Song song) {
        // From API 23, setting the system ringtone requires the WRITE_SETTINGS grant; without it
        // the user is sent to the settings screen and the method returns without changing
        // anything, so the caller has to call it again once the grant is given.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(context)) {
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                permissionIntent.setData(Uri.parse("package:" + context.getPackageName()));
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(permissionIntent);
                return;
            }
        }

        File ringtoneFile = new File(song.getPath());

        Log.d("Utils", "Song path: " + ringtoneFile);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

        String id = String.valueOf(song.getSongId());
        // Only updates an existing row whose _ID matches the song id; if no row matches, nothing
        // is changed, but the default ringtone below is still pointed at that id.
        context.getContentResolver()
                .update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns._ID + " = ?", new String[]{id});
        Uri uri = Uri.parse(String.format("content://media/external/audio/media/%1$s", id));
        Log.d("Utils", "New uri: " + uri);
        RingtoneManager.setActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, uri);

        Toast.makeText(context, context.getString(R.string.set) + " " + song.getTitle() + " " + context.getString(R.string.as_your_ringtone), Toast.LENGTH_SHORT).show();
    }

    public static void deleteSong(Context context, Song song) {
        final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getSongId());

        String path = song.getPath();
        Log.d("Utils", "song path: " + path);

        // The MediaStore row is removed before the file; if the file delete then fails, the
        // failure is only logged and the method returns normally.
        context.getContentResolver().delete(uri, null, null);
        File f = new File(path);
        try {
            boolean deleted = f.delete();
            if (!deleted) Log.e("Utils", "Failed to delete file " + path);
        } catch (SecurityException e) {
            Log.e("Utils", e.toString());
        }
    }

}
