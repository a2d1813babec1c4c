/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric lacks.
 * The app never uses this class: the start and the tests' shared setup register it (Host.setUp)
 * and the app reaches it only through its ContentResolver calls on MediaStore URIs.
 */
package com.melsatro.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An in-memory SQLite database filled by reading the tags of audio files (jaudiotagger), with
 * MediaStore's URIs and column names. Queries run the app's own projection, selection, arguments
 * and sort order on tables and views:
 * <ul>
 * <li>audio/media, audio/media/# : table audio (one row per file; album_id, artist_id and genre_id
 * are stable ids by name, so a rescan after a rename moves the song);</li>
 * <li>audio/albums, audio/albums/# : view albums, derived from audio;</li>
 * <li>audio/artists, audio/artists/# : view artists; audio/artists/#/albums : view artist_albums;</li>
 * <li>audio/genres, audio/genres/# : view genres; audio/genres/#/members : view genre_members;</li>
 * <li>audio/playlists, audio/playlists/# : table playlists; audio/playlists/#/members and
 * members/# : view playlist_members over table playlists_map (insert, update, delete, and the
 * move that MediaStore.Audio.Playlists.Members.moveItem sends);</li>
 * <li>audio/albumart/# : the embedded picture of a song of that album (openFile), cached in a file
 * until deleted or rescanned;</li>
 * <li>images/media, images/media/# : pictures a test adds with addImage (the gallery).</li>
 * </ul>
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String TAG = "MediaStoreProvider";

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ALBUM_ID = 4;
    private static final int ARTISTS = 5;
    private static final int ARTIST_ID = 6;
    private static final int ARTIST_ALBUMS = 7;
    private static final int GENRES = 8;
    private static final int GENRE_ID = 9;
    private static final int GENRE_MEMBERS = 10;
    private static final int PLAYLISTS = 11;
    private static final int PLAYLIST_ID = 12;
    private static final int PLAYLIST_MEMBERS = 13;
    private static final int PLAYLIST_MEMBER_ID = 14;
    private static final int ALBUM_ART = 15;
    private static final int IMAGES = 16;
    private static final int IMAGE_ID = 17;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#", ARTIST_ID);
        MATCHER.addURI("media", "*/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#", GENRE_ID);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART);
        MATCHER.addURI("media", "*/images/media", IMAGES);
        MATCHER.addURI("media", "*/images/media/#", IMAGE_ID);
    }

    private static final Uri AUDIO_URI = Uri.parse("content://media/external/audio/media");
    private static final Uri IMAGES_URI = Uri.parse("content://media/external/images/media");

    /**
     * The audio columns besides _id, as MediaStore.Audio.Media names them; the member views carry
     * them too.
     */
    private static final String[] AUDIO_COLUMNS = {
            "_data TEXT UNIQUE", "_display_name TEXT", "_size INTEGER", "mime_type TEXT",
            "title TEXT", "title_key TEXT", "artist TEXT", "artist_id INTEGER", "artist_key TEXT",
            "album TEXT", "album_id INTEGER", "album_key TEXT", "album_artist TEXT", "composer TEXT",
            "genre TEXT", "genre_id INTEGER", "track INTEGER", "year INTEGER", "duration INTEGER",
            "bookmark INTEGER", "date_added INTEGER", "date_modified INTEGER",
            "is_music INTEGER DEFAULT 1", "is_ringtone INTEGER DEFAULT 0", "is_alarm INTEGER DEFAULT 0",
            "is_notification INTEGER DEFAULT 0", "is_podcast INTEGER DEFAULT 0"};

    /**
     * jaudiotagger logs every read at INFO; held so that the level set stays.
     */
    private static final Logger JAUDIOTAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".ogg", ".flac", ".wav"};

    /**
     * The provider the start or a test set up last (Robolectric.setupContentProvider).
     */
    private static MediaStoreProvider instance;

    private SQLiteDatabase db;

    /**
     * Album id to the file holding its picture, until deleted or rescanned.
     */
    private final Map<Long, File> artCache = new HashMap<>();

    @Override
    public boolean onCreate() {
        JAUDIOTAGGER_LOG.setLevel(Level.WARNING);

        // The provider of an earlier test is done with.
        if (instance != null) instance.db.close();
        db = SQLiteDatabase.create(null);
        StringBuilder audio = new StringBuilder("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        StringBuilder audioColumns = new StringBuilder();
        for (String column : AUDIO_COLUMNS) {
            String name = column.substring(0, column.indexOf(' '));
            audio.append(", ").append(column);
            audioColumns.append(", audio.").append(name).append(" AS ").append(name);
        }
        db.execSQL(audio.append(")").toString());
        db.execSQL("CREATE TABLE audio_art (audio_id INTEGER PRIMARY KEY, mime_type TEXT, data BLOB)");
        db.execSQL("CREATE TABLE album_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE artist_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE genre_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER,"
                + " playlist_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " mime_type TEXT, date_added INTEGER)");

        // An album's artist is the artist of its first song.
        db.execSQL("CREATE VIEW albums AS SELECT g.album_id AS _id, g.album_id AS album_id,"
                + " f.album AS album, f.album_key AS album_key, f.artist AS artist, f.artist_id AS artist_id,"
                + " f.artist_key AS artist_key, g.numsongs AS numsongs, g.minyear AS minyear, g.maxyear AS maxyear,"
                + " CASE WHEN g.art > 0 THEN 'content://media/external/audio/albumart/' || g.album_id END AS album_art"
                + " FROM (SELECT audio.album_id AS album_id, MIN(audio._id) AS first_id, COUNT(*) AS numsongs,"
                + " MIN(audio.year) AS minyear, MAX(audio.year) AS maxyear, COUNT(audio_art.audio_id) AS art"
                + " FROM audio LEFT JOIN audio_art ON audio_art.audio_id = audio._id GROUP BY audio.album_id) g"
                + " JOIN audio f ON f._id = g.first_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW artist_albums AS SELECT audio.album_id AS _id, audio.album_id AS album_id,"
                + " audio.album AS album, audio.album_key AS album_key, audio.artist AS artist,"
                + " audio.artist_id AS artist_id, audio.artist_key AS artist_key, COUNT(*) AS numsongs_by_artist,"
                + " albums.numsongs AS numsongs, albums.minyear AS minyear, albums.maxyear AS maxyear,"
                + " albums.album_art AS album_art"
                + " FROM audio JOIN albums ON albums._id = audio.album_id GROUP BY audio.artist_id, audio.album_id");
        db.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio"
                + " WHERE genre_id IS NOT NULL GROUP BY genre_id");
        db.execSQL("CREATE VIEW genre_members AS SELECT audio._id AS _id, audio._id AS audio_id" + audioColumns
                + " FROM audio WHERE audio.genre_id IS NOT NULL");
        db.execSQL("CREATE VIEW playlist_members AS SELECT playlists_map._id AS _id,"
                + " playlists_map.audio_id AS audio_id, playlists_map.playlist_id AS playlist_id,"
                + " playlists_map.play_order AS play_order" + audioColumns
                + " FROM playlists_map JOIN audio ON audio._id = playlists_map.audio_id");

        instance = this;
        return true;
    }

    // ---------------------------------------------------------------- filling it

    /**
     * Reads the tags of every audio file in the folder and its subfolders into the provider set up
     * last (keeping the _id of a file already there), and drops the rows whose file is gone.
     */
    public static void scan(File folder) {
        instance.scanFolder(folder);
    }

    /**
     * Re-reads those files' tags into the same rows (keeping _id; a new file gets a new row, a file
     * that is gone loses its row). Returns each file's audio uri, or null for a file that is gone.
     */
    public static Uri[] rescanFiles(String[] paths) {
        return instance.rescan(paths);
    }

    /**
     * Adds a picture as the gallery would hold it; its uri answers a query for _data (the path)
     * and openFile.
     */
    public static Uri addImage(File file) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        // Any name not ending in .png is typed image/jpeg here, whereas MediaProvider takes the
        // type from the file itself.
        values.put("mime_type", file.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg");
        values.put("date_added", System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(IMAGES_URI, instance.db.insert("images", null, values));
    }

    /**
     * The duration in ms of the audio a media player data source names (a path, a file:// uri or an
     * audio content uri), or -1 when the provider holds no such audio.
     */
    public static long durationOf(String dataSource) {
        Uri uri = Uri.parse(dataSource);
        String where;
        String arg;
        if ("content".equals(uri.getScheme())) {
            if (MATCHER.match(uri) != AUDIO_ID) return -1;
            where = "_id = ?";
            arg = uri.getLastPathSegment();
        } else {
            where = "_data = ?";
            arg = "file".equals(uri.getScheme()) ? new File(uri.getPath()).getAbsolutePath() : new File(dataSource).getAbsolutePath();
        }
        Cursor cursor = instance.db.query("audio", new String[]{"duration"}, where, new String[]{arg}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    private synchronized void scanFolder(File folder) {
        List<Long> gone = new ArrayList<>();
        Cursor cursor = db.query("audio", new String[]{"_id", "_data"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            if (!new File(cursor.getString(1)).exists()) gone.add(cursor.getLong(0));
        }
        cursor.close();
        for (long id : gone) {
            deleteAudio("_id = ?", new String[]{String.valueOf(id)});
        }

        List<File> files = new ArrayList<>();
        collect(folder, files);
        for (File file : files) {
            readFile(file);
        }
        for (long album : new ArrayList<>(artCache.keySet())) {
            dropArt(album);
        }
        getContext().getContentResolver().notifyChange(AUDIO_URI, null);
    }

    private static void collect(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else if (isAudio(child)) {
                files.add(child);
            }
        }
    }

    private static boolean isAudio(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : AUDIO_EXTENSIONS) {
            if (name.endsWith(extension)) return true;
        }
        return false;
    }

    private synchronized Uri[] rescan(String[] paths) {
        Uri[] uris = new Uri[paths.length];
        Set<Long> albums = new HashSet<>();
        for (int i = 0; i < paths.length; i++) {
            File file = new File(paths[i]);
            long oldAlbum = albumOf("_data = ?", file.getAbsolutePath());
            if (oldAlbum >= 0) albums.add(oldAlbum);
            long id = file.isFile() && isAudio(file) ? readFile(file) : -1;
            if (id >= 0) {
                uris[i] = ContentUris.withAppendedId(AUDIO_URI, id);
                albums.add(albumOf("_id = ?", String.valueOf(id)));
            } else {
                deleteAudio("_data = ?", new String[]{file.getAbsolutePath()});
            }
        }
        // The pictures of the albums these files left or joined are read again when asked for.
        for (long album : albums) {
            dropArt(album);
        }
        getContext().getContentResolver().notifyChange(AUDIO_URI, null);
        return uris;
    }

    private long albumOf(String where, String arg) {
        Cursor cursor = db.query("audio", new String[]{"album_id"}, where, new String[]{arg}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads one file's tags into its row (inserted or updated by _data). Returns its _id, or -1
     * when jaudiotagger cannot read it.
     */
    private long readFile(File file) {
        String path = file.getAbsolutePath();
        AudioFile audioFile;
        try {
            audioFile = AudioFileIO.read(file);
        } catch (Exception e) {
            Log.w(TAG, "Cannot read " + path + ": " + e);
            return -1;
        }
        Tag tag = audioFile.getTag();
        String name = file.getName();
        String title = text(tag, FieldKey.TITLE, name.substring(0, name.lastIndexOf('.')));
        String artist = text(tag, FieldKey.ARTIST, "<unknown>");
        String album = text(tag, FieldKey.ALBUM, file.getParentFile().getName());
        String genre = text(tag, FieldKey.GENRE, null);

        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("mime_type", mimeType(name));
        values.put("title", title);
        // Keys here are the plain lowercased name, while MediaStore builds title_key, artist_key
        // and album_key with its own key function, so sorting or matching on these keys can differ
        // from a device.
        values.put("title_key", title.toLowerCase(Locale.ROOT));
        values.put("artist", artist);
        values.put("artist_id", idFor("artist_ids", artist));
        values.put("artist_key", artist.toLowerCase(Locale.ROOT));
        values.put("album", album);
        values.put("album_id", idFor("album_ids", album));
        values.put("album_key", album.toLowerCase(Locale.ROOT));
        values.put("genre", genre);
        if (genre == null) {
            values.putNull("genre_id");
        } else {
            values.put("genre_id", idFor("genre_ids", genre));
        }
        // Only the leading number of the tag goes into track, so "2/12" gives 2; MediaStore's
        // track column also carries the disc number in its thousands place, which is never set
        // here.
        values.put("track", number(text(tag, FieldKey.TRACK, null)));
        values.put("year", number(text(tag, FieldKey.YEAR, null)));
        values.put("duration", Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000));
        values.put("date_modified", file.lastModified() / 1000);

        long id;
        Cursor cursor = db.query("audio", new String[]{"_id"}, "_data = ?", new String[]{path}, null, null, null);
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
            db.update("audio", values, "_id = ?", new String[]{String.valueOf(id)});
        } else {
            values.put("date_added", System.currentTimeMillis() / 1000);
            id = db.insert("audio", null, values);
        }
        cursor.close();

        db.delete("audio_art", "audio_id = ?", new String[]{String.valueOf(id)});
        Artwork artwork = tag == null ? null : tag.getFirstArtwork();
        if (artwork != null && artwork.getBinaryData() != null) {
            ContentValues art = new ContentValues();
            art.put("audio_id", id);
            art.put("mime_type", artwork.getMimeType());
            art.put("data", artwork.getBinaryData());
            db.insert("audio_art", null, art);
        }
        return id;
    }

    private static String text(Tag tag, FieldKey key, String fallback) {
        String value = tag == null ? null : tag.getFirst(key);
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * The leading number of a tag value ("3", "3/12", "2020-05-01"), 0 when there is none.
     */
    private static int number(String value) {
        if (value == null) return 0;
        Matcher matcher = Pattern.compile("^\\s*(\\d+)").matcher(value);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".m4a")) return "audio/mp4";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".flac")) return "audio/flac";
        return "audio/x-wav";
    }

    /**
     * The stable id of an album, artist or genre name: the same name always gets the same id.
     */
    private long idFor(String table, String name) {
        Cursor cursor = db.query(table, new String[]{"_id"}, "name = ?", new String[]{name}, null, null, null);
        try {
            if (cursor.moveToFirst()) return cursor.getLong(0);
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        return db.insert(table, null, values);
    }

    // ---------------------------------------------------------------- ContentProvider

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String view;
        String where = null;
        String arg = null;
        List<String> segments = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case AUDIO: view = "audio"; break;
            case AUDIO_ID: view = "audio"; where = "_id = ?"; arg = segments.get(3); break;
            case ALBUMS: view = "albums"; break;
            case ALBUM_ID: view = "albums"; where = "_id = ?"; arg = segments.get(3); break;
            case ARTISTS: view = "artists"; break;
            case ARTIST_ID: view = "artists"; where = "_id = ?"; arg = segments.get(3); break;
            case ARTIST_ALBUMS: view = "artist_albums"; where = "artist_id = ?"; arg = segments.get(3); break;
            case GENRES: view = "genres"; break;
            case GENRE_ID: view = "genres"; where = "_id = ?"; arg = segments.get(3); break;
            case GENRE_MEMBERS: view = "genre_members"; where = "genre_id = ?"; arg = segments.get(3); break;
            case PLAYLISTS: view = "playlists"; break;
            case PLAYLIST_ID: view = "playlists"; where = "_id = ?"; arg = segments.get(3); break;
            case PLAYLIST_MEMBERS: view = "playlist_members"; where = "playlist_id = ?"; arg = segments.get(3); break;
            case PLAYLIST_MEMBER_ID:
                view = "playlist_members";
                where = "playlist_id = ? AND _id = ?";
                arg = segments.get(3);
                selectionArgs = join(new String[]{segments.get(5)}, selectionArgs);
                break;
            case IMAGES: view = "images"; break;
            case IMAGE_ID: view = "images"; where = "_id = ?"; arg = segments.get(3); break;
            default:
                // Not held here (video, image thumbnails, files): no cursor.
                return null;
        }
        Cursor cursor = db.query(view, projection, and(where, selection),
                arg == null ? selectionArgs : join(new String[]{arg}, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case AUDIO_ID:
                return mimeTypeOf("audio", uri.getLastPathSegment());
            case IMAGE_ID:
                return mimeTypeOf("images", uri.getLastPathSegment());
            case ALBUM_ART:
                return "image/*";
            // Directory uris such as audio/media and the album, artist, genre and playlist uris
            // give null here, where MediaProvider answers them with a vnd.android.cursor.dir type.
            default:
                return null;
        }
    }

    private String mimeTypeOf(String table, String id) {
        Cursor cursor = db.query(table, new String[]{"mime_type"}, "_id = ?", new String[]{id}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        Uri result;
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                if (!row.containsKey("date_added")) row.put("date_added", now);
                row.put("date_modified", now);
                result = ContentUris.withAppendedId(uri, db.insert("playlists", null, row));
                break;
            case PLAYLIST_MEMBERS:
                String playlistId = uri.getPathSegments().get(3);
                row.put("playlist_id", Long.parseLong(playlistId));
                if (!row.containsKey("play_order")) {
                    // Appended after the last member.
                    Cursor cursor = db.rawQuery("SELECT COALESCE(MAX(play_order) + 1, 0) FROM playlists_map WHERE playlist_id = ?",
                            new String[]{playlistId});
                    cursor.moveToFirst();
                    row.put("play_order", cursor.getInt(0));
                    cursor.close();
                }
                result = ContentUris.withAppendedId(uri, db.insert("playlists_map", null, row));
                break;
            // Inserting into audio/media or images/media gives null here, while MediaProvider adds
            // a row for such an item and returns its uri.
            default:
                return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        int count;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                count = db.update("audio", values, selection, selectionArgs);
                break;
            case AUDIO_ID:
                count = db.update("audio", values, and("_id = ?", selection), join(new String[]{segments.get(3)}, selectionArgs));
                break;
            case PLAYLISTS:
                count = db.update("playlists", values, selection, selectionArgs);
                break;
            case PLAYLIST_ID:
                count = db.update("playlists", values, and("_id = ?", selection), join(new String[]{segments.get(3)}, selectionArgs));
                break;
            case PLAYLIST_MEMBERS:
                count = db.update("playlists_map", values, and("playlist_id = ?", selection),
                        join(new String[]{segments.get(3)}, selectionArgs));
                break;
            case PLAYLIST_MEMBER_ID:
                if ("true".equals(uri.getQueryParameter("move"))) {
                    // MediaStore.Audio.Playlists.Members.moveItem(resolver, playlistId, from, to):
                    // members/<from>?move=true with play_order = to, both positions in play order.
                    count = move(Long.parseLong(segments.get(3)), Integer.parseInt(segments.get(5)), values.getAsInteger("play_order"));
                } else {
                    count = db.update("playlists_map", values, and("playlist_id = ? AND _id = ?", selection),
                            join(new String[]{segments.get(3), segments.get(5)}, selectionArgs));
                }
                break;
            default:
                return 0;
        }
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Moves the member at position from (in play order) to position to; the members' play_order
     * becomes their position, 0 first. Returns the number of members that changed position.
     */
    private int move(long playlistId, int from, int to) {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = db.query("playlists_map", new String[]{"_id"}, "playlist_id = ?",
                new String[]{String.valueOf(playlistId)}, null, null, "play_order, _id");
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        if (from == to || from < 0 || to < 0 || from >= ids.size() || to >= ids.size()) return 0;
        ids.add(to, ids.remove(from));
        for (int i = 0; i < ids.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("play_order", i);
            db.update("playlists_map", values, "_id = ?", new String[]{String.valueOf(ids.get(i))});
        }
        return Math.abs(to - from) + 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        int count;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                count = deleteAudio(selection, selectionArgs);
                break;
            case AUDIO_ID:
                count = deleteAudio(and("_id = ?", selection), join(new String[]{segments.get(3)}, selectionArgs));
                break;
            case PLAYLISTS:
                count = deletePlaylists(selection, selectionArgs);
                break;
            case PLAYLIST_ID:
                count = deletePlaylists(and("_id = ?", selection), join(new String[]{segments.get(3)}, selectionArgs));
                break;
            case PLAYLIST_MEMBERS:
                count = db.delete("playlists_map", and("playlist_id = ?", selection), join(new String[]{segments.get(3)}, selectionArgs));
                break;
            case PLAYLIST_MEMBER_ID:
                count = db.delete("playlists_map", and("playlist_id = ? AND _id = ?", selection),
                        join(new String[]{segments.get(3), segments.get(5)}, selectionArgs));
                break;
            case ALBUM_ART:
                // Drops the cached picture; the next openFile reads it from the files again.
                count = dropArt(Long.parseLong(segments.get(3))) ? 1 : 0;
                break;
            default:
                return 0;
        }
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Deletes audio rows and their places in playlists and their pictures.
     */
    private int deleteAudio(String selection, String[] selectionArgs) {
        List<String> ids = ids("audio", selection, selectionArgs);
        for (String id : ids) {
            db.delete("playlists_map", "audio_id = ?", new String[]{id});
            db.delete("audio_art", "audio_id = ?", new String[]{id});
            // Only the database rows go; the audio file stays on disk, whereas MediaProvider
            // deletes an item's file together with its row.
            db.delete("audio", "_id = ?", new String[]{id});
        }
        return ids.size();
    }

    private int deletePlaylists(String selection, String[] selectionArgs) {
        List<String> ids = ids("playlists", selection, selectionArgs);
        for (String id : ids) {
            db.delete("playlists_map", "playlist_id = ?", new String[]{id});
            db.delete("playlists", "_id = ?", new String[]{id});
        }
        return ids.size();
    }

    private List<String> ids(String table, String selection, String[] selectionArgs) {
        List<String> ids = new ArrayList<>();
        Cursor cursor = db.query(table, new String[]{"_id"}, selection, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        switch (MATCHER.match(uri)) {
            case ALBUM_ART:
                file = albumArt(Long.parseLong(uri.getLastPathSegment()));
                break;
            case AUDIO_ID:
                file = fileOf("audio", uri.getLastPathSegment());
                break;
            case IMAGE_ID:
                file = fileOf("images", uri.getLastPathSegment());
                break;
            default:
                file = null;
        }
        if (file == null || !file.exists()) throw new FileNotFoundException("Nothing for " + uri);
        // The file is opened read-only whatever mode is asked for; MediaProvider also opens media
        // files for writing when the mode asks for it.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private File fileOf(String table, String id) {
        Cursor cursor = db.query(table, new String[]{"_data"}, "_id = ?", new String[]{id}, null, null, null);
        try {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The embedded picture of the album's first song that has one, written to a cache file; null
     * when none of its songs has a picture.
     */
    private synchronized File albumArt(long albumId) {
        File cached = artCache.get(albumId);
        if (cached != null && cached.exists()) return cached;
        Cursor cursor = db.rawQuery("SELECT audio_art.data FROM audio JOIN audio_art ON audio_art.audio_id = audio._id"
                + " WHERE audio.album_id = ? ORDER BY audio._id LIMIT 1", new String[]{String.valueOf(albumId)});
        byte[] data = cursor.moveToFirst() ? cursor.getBlob(0) : null;
        cursor.close();
        if (data == null) return null;
        try {
            File file = File.createTempFile("albumart" + albumId + "-", ".img", getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            artCache.put(albumId, file);
            return file;
        } catch (IOException e) {
            Log.w(TAG, "Cannot write album art: " + e);
            return null;
        }
    }

    private synchronized boolean dropArt(long albumId) {
        File cached = artCache.remove(albumId);
        return cached != null && cached.delete();
    }

    // ---------------------------------------------------------------- selections

    private static String and(String where, String selection) {
        if (TextUtils.isEmpty(selection)) return where;
        if (where == null) return selection;
        return where + " AND (" + selection + ")";
    }

    private static String[] join(String[] first, String[] then) {
        if (then == null) return first;
        String[] all = Arrays.copyOf(first, first.length + then.length);
        System.arraycopy(then, 0, all, first.length, then.length);
        return all;
    }
}
