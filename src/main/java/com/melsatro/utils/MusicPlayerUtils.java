package com.melsatro.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaControllerCompat;

import com.melsatro.Constant;
import com.melsatro.model.Album;
import com.melsatro.model.Artist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;

import java.util.ArrayList;

/**
 * Album art URIs, the search filters of the lists, and playing a list.
 */
public class MusicPlayerUtils {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Stores the list as the current list, then asks the service to play it from the song at
     * index. With no songs the current list is left as it was. The activity's media controller
     * must be connected.
     */
    public static void playSongList(Activity activity, ArrayList<Song> songArrayList, int index) {
        if (songArrayList == null || songArrayList.size() == 0) {
            return;
        }
        Preferences.getInstance().storeCurrentList(activity, songArrayList);

        Bundle bundle = new Bundle();
        bundle.putBoolean(Constant.LIST_CHANGE_KEY, true);
        bundle.putInt(Constant.SONG_INDEX_KEY, index);
        MediaControllerCompat.getMediaController(activity).sendCommand(Constant.COMMAND_SONG_SELECTED, bundle, null);
    }

    /**
     * For example album 12 gives content://media/external/audio/albumart/12.
     */
    public static Uri getAlbumArtUriFromAlbumId(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }

    /**
     * The art of the song's album. A song MediaStore no longer holds gives album id -1, whose art
     * fails to load, so the caller's placeholder shows.
     */
    public static Uri getAlbumArtUriFromSongId(Context context, long songId) {
        long albumId = -1;
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(songId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                albumId = cursor.getLong(0);
            }
            cursor.close();
        }
        return getAlbumArtUriFromAlbumId(albumId);
    }

    /**
     * The songs whose title contains query, ignoring case, in list order. An empty query keeps
     * every song.
     */
    public static ArrayList<Song> filterSongList(ArrayList<Song> songArrayList, String query) {
        String lowerCaseQuery = query.toLowerCase();
        ArrayList<Song> filteredList = new ArrayList<>();
        for (int i = 0; i < songArrayList.size(); i++) {
            Song song = songArrayList.get(i);
            if (song.getTitle().toLowerCase().contains(lowerCaseQuery)) {
                filteredList.add(song);
            }
        }
        return filteredList;
    }

    /**
     * The albums whose name contains query, ignoring case.
     */
    public static ArrayList<Album> filterAlbumList(ArrayList<Album> albumArrayList, String query) {
        String lowerCaseQuery = query.toLowerCase();
        ArrayList<Album> filteredList = new ArrayList<>();
        for (int i = 0; i < albumArrayList.size(); i++) {
            Album album = albumArrayList.get(i);
            if (album.getAlbumName().toLowerCase().contains(lowerCaseQuery)) {
                filteredList.add(album);
            }
        }
        return filteredList;
    }

    /**
     * The artists whose name contains query, ignoring case.
     */
    public static ArrayList<Artist> filterArtistList(ArrayList<Artist> artistArrayList, String query) {
        String lowerCaseQuery = query.toLowerCase();
        ArrayList<Artist> filteredList = new ArrayList<>();
        for (int i = 0; i < artistArrayList.size(); i++) {
            Artist artist = artistArrayList.get(i);
            if (artist.getArtistName().toLowerCase().contains(lowerCaseQuery)) {
                filteredList.add(artist);
            }
        }
        return filteredList;
    }
}
