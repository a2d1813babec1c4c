/*
 * Stores and returns two ints for each of seven lists, a sort type and a menu index, under keys
 * named after the list. Each setter writes one key with apply, and each loader reads it back with
 * a default of 1 for the type and 0 for the index, so a list never sorted reads as the first menu
 * item, ascending. The pairs share nothing but the file, so they may be called in any order.
 */
package com.melsatro.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the sort order of each list in the private "SortPreferences" file. For every list there
 * is a type (1 ascending, 2 descending) and a sort, the index of the chosen item in that list's
 * sort menu array (sort_song_menu, sort_album_menu or sort_artist_menu). Every method reloads the
 * preferences from the given context, as in TabPreferences.
 */
public class SortPreferences {
    /**
     * Kept apart from "Preferences"; renaming it would make every list read its defaults again, as
     * the old values stay under the old name.
     */
    private static final String PREFERENCE_NAME = "SortPreferences";
    /**
     * Overwritten at the start of each method and never read before that, so it carries nothing
     * from one call to the next.
     */
    private SharedPreferences pref;

    private static SortPreferences instance;

    /**
     * Lazily created and not synchronized. Because every method reloads the preferences, an extra
     * instance would hold nothing of its own.
     */
    public static SortPreferences getInstance() {
        if (instance == null) {
            instance = new SortPreferences();
        }
        return instance;
    }

    // The tracks tab
    public void setSongSortType(Context context, int type) {
        // getSharedPreferences gives the same object for the same name within a process, so
        // reloading here costs a lookup rather than a file read.
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The key must match the one read in loadSongSortType letter for letter; a mismatch would
        // return the default 1.
        editor.putInt("SongSortType", type);
        // apply updates the in-memory values at once and writes the file in the background, so a
        // load right after this returns the new value without waiting for the disk.
        editor.apply();
    }

    public int loadSongSortType(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Ascending until the user picks descending in the sort dialog.
        return pref.getInt("SongSortType", 1);
    }

    public void setSongSort(Context context, int sort) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Any int is stored as given and loadSongSort returns it unchanged, so keeping it inside
        // the menu's range is up to the caller.
        editor.putInt("SongSort", sort);
        editor.apply();
    }

    public int loadSongSort(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The first item of the sort menu, e.g. Title for songs.
        return pref.getInt("SongSort", 0);
    }

    // The songs of one album
    public void setSongInAlbumSortType(Context context, int type) {
        // Same pattern as the tracks tab under SongInAlbum keys; these are separate from SongSort,
        // so the tab and an album screen can keep different orders.
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("SongInAlbumSortType", type);
        editor.apply();
    }

    public int loadSongInAlbumSortType(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("SongInAlbumSortType", 1);
    }

    public void setSongInAlbumSort(Context context, int sort) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("SongInAlbumSort", sort);
        editor.apply();
    }

    public int loadSongInAlbumSort(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Default 0, the first menu item; nothing stored reads the same as choosing it.
        return pref.getInt("SongInAlbumSort", 0);
    }

    // The songs of one artist
    public void setSongInArtistSortType(Context context, int type) {
        // SongInArtist keys are apart from the SongInAlbum ones; a sort set for one artist's songs
        // applies to every artist, since the key carries no artist id.
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("SongInArtistSortType", type);
        editor.apply();
    }

    public int loadSongInArtistSortType(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("SongInArtistSortType", 1);
    }

    public void setSongInArtistSort(Context context, int sort) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("SongInArtistSort", sort);
        editor.apply();
    }

    public int loadSongInArtistSort(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("SongInArtistSort", 0);
    }

    // The songs of one genre
    public void setSongInGenresSortType(Context context, int type) {
        // Genres keys follow the same rule: one order shared by the songs of every genre.
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("SongInGenresSortType", type);
        editor.apply();
    }

    public int loadSongInGenresSortType(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("SongInGenresSortType", 1);
    }

    public void setSongInGenresSort(Context context, int sort) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Only the index is kept, not the item's text, so reordering the menu array changes which
        // sort an old value means.
        editor.putInt("SongInGenresSort", sort);
        editor.apply();
    }

    public int loadSongInGenresSort(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("SongInGenresSort", 0);
    }

    // The songs of one folder
    public void setSongInFolderSortType(Context context, int type) {
        // Folder keys: one order for the songs of any folder, since nothing in the key names the
        // folder.
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("SongInFolderSortType", type);
        editor.apply();
    }

    public int loadSongInFolderSortType(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("SongInFolderSortType", 1);
    }

    public void setSongInFolderSort(Context context, int sort) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("SongInFolderSort", sort);
        editor.apply();
    }

    public int loadSongInFolderSort(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("SongInFolderSort", 0);
    }

    // The albums tab
    public void setAlbumSortType(Context context, int type) {
        // The albums tab; its index points into sort_album_menu, so the same number can mean a
        // different field than in the song keys.
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("AlbumSortType", type);
        editor.apply();
    }

    public int loadAlbumSortType(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("AlbumSortType", 1);
    }

    public void setAlbumSort(Context context, int sort) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("AlbumSort", sort);
        editor.apply();
    }

    public int loadAlbumSort(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("AlbumSort", 0);
    }

    // The artists tab
    public void setArtistSortType(Context context, int type) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("ArtistSortType", type);
        editor.apply();
    }

    public int loadArtistSortType(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("ArtistSortType", 1);
    }

    public void setArtistSort(Context context, int sort) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Writes only ArtistSort; ArtistSortType is a separate key, so changing the item keeps the
        // stored direction.
        editor.putInt("ArtistSort", sort);
        editor.apply();
    }

    public int loadArtistSort(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Together the two artist keys give, for example, type 2 and sort 1 for the second menu
        // item, descending.
        return pref.getInt("ArtistSort", 0);
    }
}
