/*
 * Stores per-tab settings for a music library screen in one private SharedPreferences file named
 * "TabPreference": whether each of six tabs (track, album, artist, genre, playlist, folder) is
 * shown, and each tab's position index. Callers get the lazily created shared instance and pass a
 * Context to every getter and setter, because the instance keeps no Context of its own. Every
 * method reopens the preferences file and reads or writes a single key, so the methods do not
 * depend on each other and can be called in any order.
 */
package com.melsatro.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class TabPreferences {
    private static final String PREFERENCE_NAME = "TabPreference";
    /**
     * Overwritten at the start of every method with the SharedPreferences looked up from the
     * Context passed in, so it only ever holds the handle from the most recent call and carries no
     * state between calls.
     */
    private SharedPreferences pref;

    private static TabPreferences instance;

    /**
     * Created on the first call and reused afterwards; because no Context is captured, the same
     * instance works with any Context the caller passes.
     */
    public static TabPreferences getInstance() {
        if (instance == null) {
            instance = new TabPreferences();
        }
        return instance;
    }

    public boolean isTrackOpen(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            // Defaults to shown when the key has never been written; album, artist, playlist and
            // folder use the same default.
            return pref.getBoolean("TrackOpen", true);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after this call in the same process already sees the new value.
     */
    public void setTrackOpen(Context context, boolean open){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("TrackOpen", open);
        editor.apply();
    }

    public boolean isAlbumOpen(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("AlbumOpen", true);
    }

    public void setAlbumOpen(Context context, boolean open){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("AlbumOpen", open);
        editor.apply();
    }

    public boolean isArtistOpen(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("ArtistOpen", true);
    }

    public void setArtistOpen(Context context, boolean open){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ArtistOpen", open);
        editor.apply();
    }

    public boolean isGenreOpen(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Genre is the one tab that defaults to hidden, so a fresh install shows five of the six
        // tabs.
        return pref.getBoolean("GenreOpen", false);
    }

    public void setGenreOpen(Context context, boolean open){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("GenreOpen", open);
        editor.apply();
    }

    public boolean isPlaylistOpen(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("PlaylistOpen", true);
    }

    public void setPlaylistOpen(Context context, boolean open){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("PlaylistOpen", open);
        editor.apply();
    }

    public boolean isFolderOpen(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("FolderOpen", true);
    }

    public void setFolderOpen(Context context, boolean open){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("FolderOpen", open);
        editor.apply();
    }

    public int loadTrackIndex(Context context){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Default indexes run 0 to 5 in the order track, album, artist, genre, playlist, folder;
        // they only stay distinct while callers store distinct values, because the setters do no
        // checking.
        return pref.getInt("TrackIndex", 0);
    }

    /**
     * Stores any int unchanged; nothing here checks the range or looks for collisions with the
     * other tabs' indexes.
     */
    public void setTrackIndex(Context context, int index){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("TrackIndex", index);
        editor.apply();
    }

    public int loadAlbumIndex(Context context){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("AlbumIndex", 1);
    }

    public void setAlbumIndex(Context context, int index){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("AlbumIndex", index);
        editor.apply();
    }

    public int loadArtistIndex(Context context){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("ArtistIndex", 2);
    }

    public void setArtistIndex(Context context, int index){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("ArtistIndex", index);
        editor.apply();
    }

    public int loadGenreIndex(Context context){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("GenreIndex", 3);
    }

    public void setGenreIndex(Context context, int index){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("GenreIndex", index);
        editor.apply();
    }

    public int loadPlaylistIndex(Context context){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("PlaylistIndex", 4);
    }

    public void setPlaylistIndex(Context context, int index){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("PlaylistIndex", index);
        editor.apply();
    }

    public int loadFolderIndex(Context context){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Folder takes the last default slot, 5, which gives six positions from 0 for the six
        // tabs.
        return pref.getInt("FolderIndex", 5);
    }

    public void setFolderIndex(Context context, int index){
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("FolderIndex", index);
        editor.apply();
    }
}
