package com.melsatro.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.model.Album;
import com.melsatro.model.Artist;
import com.melsatro.model.Folder;
import com.melsatro.model.Genres;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.SortPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads every list of the library from MediaStore through the context's ContentResolver. The
 * song, album and artist lists are ordered by the database, with the ORDER BY built from
 * SortPreferences; the lists come back empty, never null.
 */
public class ListHelper {
    /**
     * How many of the newest songs the "Recently added" playlist holds.
     */
    private static final int RECENTLY_ADDED_LIMIT = 50;

    /**
     * Columns in the order of the sort_song_menu array: Title, Artist, Album, Duration.
     */
    private static final String[] SONG_SORT_COLUMNS = {
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION
    };

    /**
     * Columns in the order of the sort_album_menu array: Album, Number of songs.
     */
    private static final String[] ALBUM_SORT_COLUMNS = {
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.NUMBER_OF_SONGS
    };

    /**
     * Columns in the order of the sort_artist_menu array: Artist, Number of songs.
     */
    private static final String[] ARTIST_SORT_COLUMNS = {
            MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS
    };

    private static final String IS_MUSIC_SELECTION = MediaStore.Audio.Media.IS_MUSIC + " != 0";

    private static ListHelper instance;

    /**
     * Lazily created and not synchronized. The helper keeps no state, so an extra instance does no
     * harm.
     */
    public static ListHelper getInstance() {
        if (instance == null) {
            instance = new ListHelper();
        }
        return instance;
    }

    /**
     * All music of the device, ordered by the tracks tab's sort.
     */
    public ArrayList<Song> getSongList(Context context) {
        String sortOrder = getSortOrder(SONG_SORT_COLUMNS,
                SortPreferences.getInstance().loadSongSort(context),
                SortPreferences.getInstance().loadSongSortType(context));
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                getSongProjection(MediaStore.Audio.Media._ID), IS_MUSIC_SELECTION, null, sortOrder);
        return readSongList(cursor);
    }

    public ArrayList<Song> getSongInAlbum(Context context, long albumId) {
        String sortOrder = getSortOrder(SONG_SORT_COLUMNS,
                SortPreferences.getInstance().loadSongInAlbumSort(context),
                SortPreferences.getInstance().loadSongInAlbumSortType(context));
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                getSongProjection(MediaStore.Audio.Media._ID),
                IS_MUSIC_SELECTION + " AND " + MediaStore.Audio.Media.ALBUM_ID + " = ?",
                new String[]{String.valueOf(albumId)}, sortOrder);
        return readSongList(cursor);
    }

    public ArrayList<Song> getSongInArtist(Context context, long artistId) {
        String sortOrder = getSortOrder(SONG_SORT_COLUMNS,
                SortPreferences.getInstance().loadSongInArtistSort(context),
                SortPreferences.getInstance().loadSongInArtistSortType(context));
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                getSongProjection(MediaStore.Audio.Media._ID),
                IS_MUSIC_SELECTION + " AND " + MediaStore.Audio.Media.ARTIST_ID + " = ?",
                new String[]{String.valueOf(artistId)}, sortOrder);
        return readSongList(cursor);
    }

    /**
     * The members of a genre. Their song id is the member row's AUDIO_ID, not its _ID.
     */
    public ArrayList<Song> getSongInGenres(Context context, long genresId) {
        String sortOrder = getSortOrder(SONG_SORT_COLUMNS,
                SortPreferences.getInstance().loadSongInGenresSort(context),
                SortPreferences.getInstance().loadSongInGenresSortType(context));
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Genres.Members.getContentUri("external", genresId),
                getSongProjection(MediaStore.Audio.Genres.Members.AUDIO_ID), null, null, sortOrder);
        return readSongList(cursor);
    }

    /**
     * The members of a playlist in play order. Constant.RECENTLY_ADDED_PLAYLIST_ID is no stored
     * playlist: it gives the newest songs instead.
     */
    public ArrayList<Song> getSongInPlaylist(Context context, long playlistId) {
        if (playlistId == Constant.RECENTLY_ADDED_PLAYLIST_ID) {
            return getRecentlyAddedSongList(context);
        }

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                getSongProjection(MediaStore.Audio.Playlists.Members.AUDIO_ID), null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
        return readSongList(cursor);
    }

    /**
     * The songs lying directly in the folder fullPath (no trailing separator). LIKE also matches
     * the songs of its subfolders, so those are dropped here: a song is kept only when no
     * separator follows the folder's own one. For example, with "/music" the file
     * "/music/a.mp3" is kept and "/music/rock/b.mp3" is not.
     */
    public ArrayList<Song> getSongFromFolder(Context context, String fullPath) {
        String folderPrefix = fullPath + File.separator;
        String sortOrder = getSortOrder(SONG_SORT_COLUMNS,
                SortPreferences.getInstance().loadSongInFolderSort(context),
                SortPreferences.getInstance().loadSongInFolderSortType(context));
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                getSongProjection(MediaStore.Audio.Media._ID),
                IS_MUSIC_SELECTION + " AND " + MediaStore.Audio.Media.DATA + " LIKE ?",
                new String[]{folderPrefix + "%"}, sortOrder);
        ArrayList<Song> songArrayList = readSongList(cursor);

        ArrayList<Song> songInFolderList = new ArrayList<>();
        for (int i = 0; i < songArrayList.size(); i++) {
            String path = songArrayList.get(i).getPath();
            // LIKE ignores the case of ASCII letters and treats "_" as any character, so the prefix
            // is checked again here exactly.
            if (path.startsWith(folderPrefix) && path.indexOf(File.separator, folderPrefix.length()) == -1) {
                songInFolderList.add(songArrayList.get(i));
            }
        }
        return songInFolderList;
    }

    /**
     * The song stored under exactly this path, or null when MediaStore has none.
     */
    public Song getSongFromPath(Context context, String path) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                getSongProjection(MediaStore.Audio.Media._ID),
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
        ArrayList<Song> songArrayList = readSongList(cursor);
        return songArrayList.size() == 0 ? null : songArrayList.get(0);
    }

    public ArrayList<Album> getAlbumList(Context context) {
        String sortOrder = getSortOrder(ALBUM_SORT_COLUMNS,
                SortPreferences.getInstance().loadAlbumSort(context),
                SortPreferences.getInstance().loadAlbumSortType(context));
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                getAlbumProjection(), null, null, sortOrder);
        return readAlbumList(cursor);
    }

    /**
     * The albums holding songs of this artist, by album name.
     */
    public ArrayList<Album> getAlbumInArtist(Context context, long artistId) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Artists.Albums.getContentUri("external", artistId),
                getAlbumProjection(), null, null, MediaStore.Audio.Albums.ALBUM + " ASC");
        return readAlbumList(cursor);
    }

    public ArrayList<Artist> getArtistList(Context context) {
        String sortOrder = getSortOrder(ARTIST_SORT_COLUMNS,
                SortPreferences.getInstance().loadArtistSort(context),
                SortPreferences.getInstance().loadArtistSortType(context));
        String[] projection = {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                projection, null, null, sortOrder);

        ArrayList<Artist> artistArrayList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                artistArrayList.add(new Artist(cursor.getLong(0), cursor.getString(1),
                        cursor.getInt(2)));
            }
            cursor.close();
        }
        return artistArrayList;
    }

    /**
     * The genres by name, each with the number of its members.
     */
    public ArrayList<Genres> getGenresList(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
        Cursor cursor = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Genres.NAME + " ASC");

        ArrayList<Genres> genresArrayList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long genresId = cursor.getLong(0);
                int numberOfSong = countRows(resolver,
                        MediaStore.Audio.Genres.Members.getContentUri("external", genresId),
                        MediaStore.Audio.Genres.Members.AUDIO_ID);
                genresArrayList.add(new Genres(genresId, cursor.getString(1), numberOfSong));
            }
            cursor.close();
        }
        return genresArrayList;
    }

    /**
     * The user's playlists by name, each with the number of its members. Unless onlyUserPlaylist
     * is set, "Recently added" (id Constant.RECENTLY_ADDED_PLAYLIST_ID) comes first; the dialogs
     * that add songs ask for the user's playlists only, since "Recently added" takes no songs.
     */
    public ArrayList<Playlist> getPlayList(Context context, boolean onlyUserPlaylist) {
        ArrayList<Playlist> playlistArrayList = new ArrayList<>();
        if (!onlyUserPlaylist) {
            playlistArrayList.add(new Playlist(Constant.RECENTLY_ADDED_PLAYLIST_ID,
                    context.getString(R.string.recently_added), getRecentlyAddedSongList(context).size()));
        }

        ContentResolver resolver = context.getContentResolver();
        String[] projection = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Playlists.NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long playlistId = cursor.getLong(0);
                int numberOfSong = countRows(resolver,
                        MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                        MediaStore.Audio.Playlists.Members.AUDIO_ID);
                playlistArrayList.add(new Playlist(playlistId, cursor.getString(1), numberOfSong));
            }
            cursor.close();
        }
        return playlistArrayList;
    }

    /**
     * One Folder per directory that directly holds music, with the number of those songs, by
     * folder name. For "/storage/music/rock/a.mp3" the folder is rootPath "/storage/music/" and
     * folderName "rock".
     */
    public ArrayList<Folder> getFolderList(Context context) {
        String[] projection = {MediaStore.Audio.Media.DATA};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, IS_MUSIC_SELECTION, null, null);

        // Keyed by the folder's full path; the TreeMap gives folders of the same name a fixed
        // order (by path) before the stable sort by name below.
        TreeMap<String, Integer> countMap = new TreeMap<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String folderPath = new File(cursor.getString(0)).getParent();
                Integer count = countMap.get(folderPath);
                countMap.put(folderPath, count == null ? 1 : count + 1);
            }
            cursor.close();
        }

        ArrayList<Folder> folderArrayList = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            File folder = new File(entry.getKey());
            String rootPath = folder.getParent();
            // Only the file system root already ends with the separator.
            if (!rootPath.endsWith(File.separator)) {
                rootPath = rootPath + File.separator;
            }
            folderArrayList.add(new Folder(rootPath, folder.getName(), entry.getValue()));
        }

        Collections.sort(folderArrayList, new Comparator<Folder>() {
            @Override
            public int compare(Folder folder1, Folder folder2) {
                return folder1.getFolderName().compareToIgnoreCase(folder2.getFolderName());
            }
        });
        return folderArrayList;
    }

    /**
     * The newest music by DATE_ADDED, at most RECENTLY_ADDED_LIMIT songs.
     */
    private ArrayList<Song> getRecentlyAddedSongList(Context context) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                getSongProjection(MediaStore.Audio.Media._ID), IS_MUSIC_SELECTION, null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
        ArrayList<Song> songArrayList = readSongList(cursor);
        if (songArrayList.size() > RECENTLY_ADDED_LIMIT) {
            return new ArrayList<>(songArrayList.subList(0, RECENTLY_ADDED_LIMIT));
        }
        return songArrayList;
    }

    /**
     * sort is the index into the sort menu array and so into columns; type 2 is descending and
     * anything else ascending. For example index 1 of the song columns with type 2 gives
     * "artist DESC".
     */
    private String getSortOrder(String[] columns, int sort, int type) {
        return columns[sort] + (type == 2 ? " DESC" : " ASC");
    }

    /**
     * The columns readSongList reads, in its order. idColumn is _ID for the audio table and
     * AUDIO_ID for genre and playlist members.
     */
    private String[] getSongProjection(String idColumn) {
        return new String[]{
                idColumn,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION
        };
    }

    /**
     * Reads and closes a cursor made with getSongProjection; the song id is its first column.
     */
    private ArrayList<Song> readSongList(Cursor cursor) {
        ArrayList<Song> songArrayList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                songArrayList.add(new Song(
                        cursor.getLong(0),      // idColumn
                        cursor.getString(1),    // TITLE
                        cursor.getString(2),    // ARTIST
                        cursor.getLong(3),      // ARTIST_ID
                        cursor.getString(4),    // ALBUM
                        cursor.getLong(5),      // ALBUM_ID
                        cursor.getString(6),    // DATA
                        cursor.getLong(7)));    // DURATION
            }
            cursor.close();
        }
        return songArrayList;
    }

    private String[] getAlbumProjection() {
        return new String[]{
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };
    }

    /**
     * Reads and closes a cursor made with getAlbumProjection().
     */
    private ArrayList<Album> readAlbumList(Cursor cursor) {
        ArrayList<Album> albumArrayList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                albumArrayList.add(new Album(cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getInt(3)));
            }
            cursor.close();
        }
        return albumArrayList;
    }

    /**
     * The number of rows under uri, e.g. the members of one playlist.
     */
    private int countRows(ContentResolver resolver, Uri uri, String column) {
        Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
