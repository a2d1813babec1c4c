/*
 * Checks the library data built from four songs (ids 1 Daylight, 2 Moonlight, 3 Starlight, 4
 * Sunrise): lists by album, artist, genre, folder and recently added, title sorting, playlist
 * edits through PlaylistUtils, round trips through Preferences, time formatting, title filtering
 * and a shuffle of an empty list. Every read goes through the shared ListHelper singleton with the
 * application context. The playlist assertions expect no user playlist to exist when a test
 * starts.
 */
package com.melsatro;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;
import android.support.v4.media.session.PlaybackStateCompat;

import com.melsatro.activity.MainActivity;
import com.melsatro.helper.ListHelper;
import com.melsatro.helper.ShuffleHelper;
import com.melsatro.model.Folder;
import com.melsatro.model.Genres;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.preferences.SortPreferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/**
 * The data layer over the media stand-in: ListHelper's lists, sorting, playlists, Preferences,
 * the utils and ShuffleHelper.
 */
public class LibraryTest extends AppTestBase {
    /**
     * Application context from Robolectric; every ListHelper, PlaylistUtils and Preferences call
     * in these tests takes it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Singleton shared by all tests; it only reads, so the results follow what MediaStore holds at
     * that moment.
     */
    private final ListHelper lists = ListHelper.getInstance();

    /**
     * Joins titles with bare commas and no spaces, in list order, e.g. [Daylight, Sunrise] gives
     * "Daylight,Sunrise"; the length check keeps a comma off the front.
     */
    private static String titles(ArrayList<Song> songs) {
        StringBuilder text = new StringBuilder();
        for (Song song : songs) {
            text.append(text.length() == 0 ? "" : ",").append(song.getTitle());
        }
        return text.toString();
    }

    @Test
    public void readsEachListOfTheLibrary() {
        // Album 1 and artist 1 hold the same two songs, both in title order.
        assertEquals("Daylight,Sunrise", titles(lists.getSongInAlbum(context, 1)));
        assertEquals("Daylight,Sunrise", titles(lists.getSongInArtist(context, 1)));
        // The genre id is read from the first entry rather than written out, so the test follows
        // whatever id MediaStore gave Jazz.
        Genres jazz = lists.getGenresList(context).get(0);
        assertEquals("Jazz", jazz.getGenresName());
        assertEquals("Moonlight,Starlight", titles(lists.getSongInGenres(context, jazz.getGenresId())));
        // Only the folder's own songs, not those of its subfolder "more".
        assertEquals("Daylight,Moonlight,Sunrise", titles(lists.getSongFromFolder(context, musicFolder.getAbsolutePath())));

        // Two folders come back, "more" before "music"; each root path is the folder's parent
        // directory plus a trailing separator.
        ArrayList<Folder> folders = lists.getFolderList(context);
        assertEquals(2, folders.size());
        assertEquals("more", folders.get(0).getFolderName());
        assertEquals(musicFolder.getAbsolutePath() + File.separator, folders.get(0).getRootPath());
        // Only Starlight sits in "more", so its count is 1 and the music folder counts the other
        // 3.
        assertEquals(1, folders.get(0).getNumberOfSong());
        assertEquals("music", folders.get(1).getFolderName());
        assertEquals(musicFolder.getParent() + File.separator, folders.get(1).getRootPath());
        assertEquals(3, folders.get(1).getNumberOfSong());

        // Recently added: the newest song by date added first.
        ContentValues values = new ContentValues();
        // DATE_ADDED is in seconds, so now plus 100 seconds makes Moonlight the newest song and
        // puts it first.
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000 + 100);
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media.TITLE + " = ?", new String[]{"Moonlight"});
        // Recently added is a built-in id, not a MediaStore playlist; it lists all four songs.
        ArrayList<Song> recent = lists.getSongInPlaylist(context, Constant.RECENTLY_ADDED_PLAYLIST_ID);
        assertEquals(4, recent.size());
        assertEquals("Moonlight", recent.get(0).getTitle());
    }

    @Test
    public void sortsSongsBothWays() {
        // By default songs come back in ascending title order; sort type 2 gives exactly the
        // reverse.
        assertEquals("Daylight,Moonlight,Starlight,Sunrise", titles(lists.getSongList(context)));
        SortPreferences.getInstance().setSongSortType(context, 2);
        assertEquals("Sunrise,Starlight,Moonlight,Daylight", titles(lists.getSongList(context)));
    }

    @Test
    public void playlistRoundTrip() {
        // The returned id is the handle for every later add, move, rename and delete.
        long id = PlaylistUtils.addNewPlaylist(context, "Mix");
        PlaylistUtils.addSongToPlaylist(context, 4, id);
        PlaylistUtils.addSongToPlaylist(context, 1, id);
        PlaylistUtils.addSongToPlaylist(context, 2, id);
        // Members keep insertion order (4, 1, 2), not title order.
        assertEquals("Sunrise,Daylight,Moonlight", titles(lists.getSongInPlaylist(context, id)));
        // Moving from 2 to 0 takes Moonlight off the end and shifts the rest down:
        // Sunrise,Daylight,Moonlight becomes Moonlight,Sunrise,Daylight.
        PlaylistUtils.moveSongInPlaylist(context, id, 2, 0);
        assertEquals("Moonlight,Sunrise,Daylight", titles(lists.getSongInPlaylist(context, id)));
        // Removal is by song id (4, Sunrise), not by position; song 3 is then appended at the end.
        PlaylistUtils.removeSongFromPlaylist(context, 4, id);
        PlaylistUtils.addSongToPlaylist(context, 3, id);
        assertEquals("Moonlight,Daylight,Starlight", titles(lists.getSongInPlaylist(context, id)));

        PlaylistUtils.renamePlaylist(context, id, "Road");
        // With false the list starts with the built-in Recently added entry; with true (after the
        // delete below) it is empty, so true leaves that entry out.
        ArrayList<Playlist> playlists = lists.getPlayList(context, false);
        assertEquals(2, playlists.size());
        assertEquals(Constant.RECENTLY_ADDED_PLAYLIST_ID, playlists.get(0).getPlaylistId());
        assertEquals("Recently added", playlists.get(0).getPlaylistName());
        assertEquals(id, playlists.get(1).getPlaylistId());
        assertEquals("Road", playlists.get(1).getPlaylistName());
        // The count is the three current members after the add, move and remove steps above.
        assertEquals(3, playlists.get(1).getNumberOfSong());

        PlaylistUtils.deletePlaylist(context, id);
        assertEquals(0, lists.getPlayList(context, true).size());
    }

    @Test
    public void preferencesKeepQueueAndCurrentSong() {
        // With nothing stored yet there is no current song and the id array is empty, not null.
        assertNull(Preferences.getInstance().loadSongObject(context));
        assertEquals(0, Preferences.getInstance().loadCurrentSongIdArray(context).length);

        ArrayList<Song> songs = lists.getSongList(context);
        Preferences.getInstance().storeCurrentList(context, songs);
        ArrayList<Song> queue = new ArrayList<>(songs);
        // The queue is stored reversed so it can be told apart from the current list.
        Collections.reverse(queue);
        Preferences.getInstance().storeQueue(context, queue);
        Preferences.getInstance().storeSongObject(context, songs.get(1));

        // A second instance, not the singleton, reads back what was stored.
        Preferences fresh = new Preferences();
        assertEquals(titles(songs), titles(fresh.loadCurrentList(context)));
        assertEquals(titles(queue), titles(fresh.loadQueue(context)));
        // The id array follows the stored queue (reversed, 4,3,2,1), not the current list.
        assertArrayEquals(new long[]{4, 3, 2, 1}, fresh.loadCurrentSongIdArray(context));
        Song song = fresh.loadSongObject(context);
        // songs.get(1) is Moonlight, id 2; its path must survive the round trip too.
        assertEquals(2, song.getSongId());
        assertEquals(songs.get(1).getPath(), song.getPath());
    }

    @Test
    public void formatsTimeAndFiltersByTitle() {
        // 65999 ms is 65 whole seconds, as the fraction is dropped: 1 minute 5 seconds, with
        // seconds padded to two digits.
        assertEquals("1:05", Utils.milliSecondsToTimer(65999));
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s; once hours show, minutes are padded to
        // "02".
        assertEquals("1:02:05", Utils.milliSecondsToTimer(3725000));
        // The match is case-insensitive and on part of the title, so "LiGHT" keeps the three
        // titles ending in "light" and drops Sunrise.
        assertEquals("Daylight,Moonlight,Starlight",
                titles(MusicPlayerUtils.filterSongList(lists.getSongList(context), "LiGHT")));
    }

    @Test
    public void shuffleOfEmptyListDoesNothing() {
        // Shuffle is started from a running MainActivity, as the UI does.
        MainActivity activity = startMain();
        ShuffleHelper.shuffleOnClick(activity, new ArrayList<Song>());
        settle();
        // An empty list leaves shuffle off, stores no current list and does not start playback.
        assertFalse(Preferences.getInstance().loadShuffle(context));
        assertEquals(0, Preferences.getInstance().loadCurrentList(context).size());
        assertNotEquals(PlaybackStateCompat.STATE_PLAYING, Preferences.getInstance().loadState(context));
    }
}
