/*
 * Holds one song's ids, names, path and duration, fixed by the constructor; only stableId can
 * change later.
 */
package com.melsatro.model;

/**
 * One audio row of MediaStore. Stored as Gson JSON in preferences and command extras, so it
 * stays a plain class.
 */
public class Song {
    /**
     * MusicService matches songs by this id when deleting and when finding the current song after
     * shuffle is turned off, and uses it as the session's media id.
     */
    private long songId;
    private String title;
    private String artistName;
    private long artistId;
    private String albumName;
    private long albumId;
    /**
     * Given to MediaPlayer.setDataSource when MusicService prepares the song.
     */
    private String path;
    private long duration;
    /**
     * Not set by the constructor, so it stays 0 until setStableId is called; Gson still writes it
     * into the stored JSON.
     */
    private long stableId;

    public Song(long songId, String title, String artistName, long artistId, String albumName,
                long albumId, String path, long duration) {
        this.songId = songId;
        this.title = title;
        this.artistName = artistName;
        this.artistId = artistId;
        this.albumName = albumName;
        this.albumId = albumId;
        this.path = path;
        this.duration = duration;
    }

    public long getSongId() {
        return songId;
    }

    public String getTitle() {
        return title;
    }

    public String getArtistName() {
        return artistName;
    }

    public long getArtistId() {
        return artistId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public long getStableId() {
        return stableId;
    }

    public void setStableId(long stableId) {
        this.stableId = stableId;
    }
}
