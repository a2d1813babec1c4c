package com.melsatro.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melsatro.Constant;
import com.melsatro.model.Song;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Keeps the playback state in the private "Preferences" file: the list a screen chose, the play
 * queue, the current song and its index, the playback state, shuffle, repeat, the art modified
 * time, the sleep timer and the rate dialog state. Lists and the song are stored as Gson JSON.
 * Every method reloads the preferences from the given context, as in TabPreferences.
 */
public class Preferences {
    private static final String PREFERENCE_NAME = "Preferences";
    private SharedPreferences pref;

    private static Preferences instance;

    /**
     * Lazily created and not synchronized. Because every method reloads the preferences, an extra
     * instance would hold nothing of its own.
     */
    public static Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    /**
     * The list a screen chose, in list order. The service builds its queue from it when it gets
     * "command_song_selected".
     */
    public void storeCurrentList(Context context, ArrayList<Song> songArrayList) {
        storeSongList(context, "CurrentList", songArrayList);
    }

    /**
     * An empty list when nothing was stored yet.
     */
    public ArrayList<Song> loadCurrentList(Context context) {
        return loadSongList(context, "CurrentList");
    }

    /**
     * The play queue in play order, written by the service.
     */
    public void storeQueue(Context context, ArrayList<Song> songArrayList) {
        storeSongList(context, "Queue", songArrayList);
    }

    /**
     * An empty list when nothing was stored yet.
     */
    public ArrayList<Song> loadQueue(Context context) {
        return loadSongList(context, "Queue");
    }

    /**
     * The song ids of the queue in play order; an empty array when there is no queue.
     */
    public long[] loadCurrentSongIdArray(Context context) {
        ArrayList<Song> queue = loadQueue(context);
        long[] songIdArray = new long[queue.size()];
        for (int i = 0; i < queue.size(); i++) {
            songIdArray[i] = queue.get(i).getSongId();
        }
        return songIdArray;
    }

    public void storeSongIndex(Context context, int index) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("SongIndex", index);
        editor.apply();
    }

    /**
     * The current position in the queue, 0 until the service stores one.
     */
    public int loadSongIndex(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("SongIndex", 0);
    }

    /**
     * Storing null is kept as JSON "null", so loadSongObject gives null again.
     */
    public void storeSongObject(Context context, Song song) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        editor.putString("SongObject", gson.toJson(song));
        editor.apply();
    }

    /**
     * The current song, or null when none was stored.
     */
    public Song loadSongObject(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // Gson gives null for a null string, so a missing key reads as no song.
        return gson.fromJson(pref.getString("SongObject", null), Song.class);
    }

    /**
     * The PlaybackStateCompat state the service published last.
     */
    public void storeState(Context context, int state) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("State", state);
        editor.apply();
    }

    /**
     * PlaybackStateCompat.STATE_NONE until the service stores a state.
     */
    public int loadState(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("State", PlaybackStateCompat.STATE_NONE);
    }

    public void storeShuffle(Context context, boolean shuffle) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("Shuffle", shuffle);
        editor.apply();
    }

    public boolean loadShuffle(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("Shuffle", false);
    }

    /**
     * One of Constant.NO_REPEAT, REPEAT_ALL_SONG or REPEAT_THIS_SONG.
     */
    public void storeRepeat(Context context, int repeat) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("Repeat", repeat);
        editor.apply();
    }

    public int loadRepeat(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("Repeat", Constant.NO_REPEAT);
    }

    /**
     * The time album art last changed. Glide uses it in its cache signature, so a new value makes
     * every cover load again.
     */
    public void storeTimeModified(Context context, long time) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("TimeModified", time);
        editor.apply();
    }

    public long loadTimeModified(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getLong("TimeModified", 0);
    }

    /**
     * The time in milliseconds when the sleep timer ends; 0 means no timer is set.
     */
    public void storeSleepTimer(Context context, long endTime) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("SleepTimer", endTime);
        editor.apply();
    }

    public long loadSleepTimer(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getLong("SleepTimer", 0);
    }

    /**
     * The choice the sleep timer dialog offers first.
     */
    public void storeDefaultSleepTimer(Context context, int choice) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("DefaultSleepTimer", choice);
        editor.apply();
    }

    public int loadDefaultSleepTimer(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("DefaultSleepTimer", 10);
    }

    /**
     * 0 asks again later, 1 never asks again (rated or refused).
     */
    public void storeRateState(Context context, int state) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("RateState", state);
        editor.apply();
    }

    public int loadRateState(Context context) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return pref.getInt("RateState", 0);
    }

    private void storeSongList(Context context, String key, ArrayList<Song> songArrayList) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        editor.putString(key, gson.toJson(songArrayList));
        editor.apply();
    }

    private ArrayList<Song> loadSongList(Context context, String key) {
        pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String json = pref.getString(key, null);
        if (json == null) {
            return new ArrayList<>();
        }
        Gson gson = new Gson();
        // The TypeToken keeps the element type, so Gson builds Song objects instead of maps.
        Type type = new TypeToken<ArrayList<Song>>() {
        }.getType();
        return gson.fromJson(json, type);
    }
}
